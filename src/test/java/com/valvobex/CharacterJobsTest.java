/*
 * End-to-end tests of character creation and selection that drive the headless client against a
 * StandIn server. The first test cancels the name query, comes back through the empty character
 * list, then drags on the creation query to browse to the next template and creates a character
 * from it. The second creates a character, logs in with it from the profile list in a new client
 * run, then deletes it in delete mode, which sends the client to creation again. The selected
 * template is read from the query painter's private fields by reflection on the render thread.
 */
package com.valvobex;

import com.valvobex.communication.QueryTypeId;
import com.valvobex.utils.Point;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Create a character, choose a character. */
class CharacterJobsTest {
	@TempDir
	Path serverData;

	@BeforeEach
	void cleanWorkingDirectory() {
		ClientHarness.deleteLocalFiles();
	}

	/**
	 * The read runs on the render thread, where input is handled, so it never sees the painter
	 * halfway through an update.
	 */
	private static int selectedTemplate(ClientHarness client) {
		return client.gdx.onRenderThread(() -> ClientHarness.<Integer>field(
				ClientHarness.field(client.queryPainter(), "componentTemplateSelect"), "selectedTemplate"));
	}

	@Test
	void characterIsCreatedFromTheBrowsedTemplateAndCancelGoesBackToTheList() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = new ClientHarness()) {
			client.startNewAccount(server);
			client.awaitQuery(QueryTypeId.CREATE_CHAR);
			// Button 2 of the creation query leads on to the name query.
			client.tapQueryButton(2);
			client.awaitQuery(QueryTypeId.CREATE_CHAR_NAME);
			// Cancel sends an empty reply; the stand-in answers with the (empty) character list
			client.tapQueryButton(1);
			server.awaitLine("recv REPLY empty \\(character creation cancelled\\)");
			client.awaitQuery(QueryTypeId.CHOOSE_PLAYER_TO_LOGIN);
			// The list is empty, so its button 0 creates a new character: JOIN_GAME goes out
			// without a name, and the creation query shows again.
			client.tapQueryButton(0);
			server.awaitLine("recv JOIN_GAME");

			client.awaitQuery(QueryTypeId.CREATE_CHAR);
			int template = selectedTemplate(client);
			// dragging to the left shows the next template
			client.drag(400, 150, 150, 150);
			// With template 2 selected, (2 + 1) % 3 gives 0, so browsing past the last of the
			// three templates wraps to the first.
			assertEquals((template + 1) % 3, selectedTemplate(client));
			client.tapQueryButton(2);
			client.awaitQuery(QueryTypeId.CREATE_CHAR_NAME);
			String name = client.state().getQueryState().getQueryCharCreationInfo().getSuggestedName();
			// Enter keeps the suggested name, and the server line is expected to carry that name
			// and the wrapped template index.
			client.key(com.badlogic.gdx.Input.Keys.ENTER);

			server.awaitLine("recv REPLY create character " + name + " template " + (template + 1) % 3);
			client.awaitInWorld();
		}
	}

	@Test
	void characterIsChosenFromTheListAndDeletedInDeleteMode() {
		String name;
		try (StandIn server = new StandIn(serverData); ClientHarness client = new ClientHarness()) {
			client.startNewAccount(server);
			name = client.createCharacter(server);
		}
		// The new harness reads the acc file, so the profile list comes from the server with the
		// single character at index 0.
		try (StandIn server = new StandIn(serverData); ClientHarness client = new ClientHarness()) {
			client.awaitQuery(QueryTypeId.CHOOSE_PLAYER_TO_LOGIN);
			assertEquals(name, client.state().getUserAccountSettings().getProfileList().get(0).getName());
			client.tapQueryButton(0);
			server.awaitLine("recv JOIN_GAME " + name);
			client.awaitInWorld();
		}
		try (StandIn server = new StandIn(serverData); ClientHarness client = new ClientHarness()) {
			client.awaitQuery(QueryTypeId.CHOOSE_PLAYER_TO_LOGIN);
			// profile, then "Create New Character" and "Delete"
			List<Point> buttons = client.queryButtons();
			// Tapping Delete turns on delete mode for the list.
			client.tap(buttons.get(2).x, buttons.get(2).y);
			// delete mode adds a delete button right of the profile
			client.tapQueryButton(1);
			server.awaitLine("recv PROFILE_DELETE " + name);
			// The removal reaches the client's profile list some time after the server logs the
			// delete, so the emptiness is polled and not asserted once.
			HeadlessGdx.awaitTrue("profile removed", () -> client.state().getUserAccountSettings().getProfileList().isEmpty());
			client.awaitQuery(QueryTypeId.CHOOSE_PLAYER_TO_LOGIN);
			// Once the list is empty, button 0 is the create entry again, so JOIN_GAME goes out
			// without a name and creation follows.
			client.tapQueryButton(0);
			server.awaitLine("recv JOIN_GAME");
			client.awaitQuery(QueryTypeId.CREATE_CHAR);
		}
	}
}
