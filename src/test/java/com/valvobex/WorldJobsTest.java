/*
 * Drives a client that is in the world against a running StandIn process. Input goes through the
 * client's input handler on the render thread, and each outcome is checked in two ways: by polling
 * for the "recv ..." lines the process prints, and by polling client state. Each test gets its own
 * server data folder. The screen-mode test starts a second server and client session on the same
 * folder, so the character from the first session can log in again, including after a server
 * restart.
 */
package com.valvobex;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.valvobex.communication.QueryTypeId;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.FaceObject;
import com.valvobex.state.Message;
import com.valvobex.state.MessageState;
import com.valvobex.utils.Point;
import com.valvobex.view.MenuButtonAction;
import com.valvobex.view.events.state.ChatButtonState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Map view, move, messages and chat, stats, skills and screen modes: the player in the stand-in's world. */
class WorldJobsTest {
	@TempDir
	Path serverData;

	@BeforeEach
	void cleanWorkingDirectory() {
		// serverData is a fresh temp folder for each test, but the client's local files are not,
		// so they are deleted first.
		ClientHarness.deleteLocalFiles();
	}

	/**
	 * Scans every stored message for an exact text and colour match; colours are compared as raw
	 * ints.
	 */
	private static boolean hasMessage(ClientHarness client, String text, int color) {
		MessageState messages = client.state().getMessageState();
		for (int i = 0; i < messages.getNrofMessages(); i++) {
			Message message = messages.getMessage(i);
			if (text.equals(message.getText()) && message.getColor() == color) {
				return true;
			}
		}
		return false;
	}

	private static boolean isLoaded(ClientHarness client, int face) {
		// The same fresh AnimationTime picks the face's current frame and is used to ask whether
		// that frame has loaded.
		AnimationTime time = new AnimationTime();
		FaceObject faceObject = client.state().getFacesManager().getImage(face, time);
		return faceObject != null && faceObject.isStateLoaded(time);
	}

	@Test
	void mapShowsFacesFetchedOnDemandAnimationsAndDarkness() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {
			// face 1, the floor, is requested, sent, cached and loaded
			server.awaitLine("recv REQUEST_IMAGE 1");
			// Each poll queries the faces manager on the render thread.
			HeadlessGdx.awaitTrue("floor image loaded", () -> client.gdx.onRenderThread(() -> isLoaded(client, 1)));
			// The fetched image is written under face/, relative to the working directory.
			assertTrue(new File("face/floor.png").isFile());

			int[][][] faces = client.state().getMapState().getFaceArray();
			// Flattens the three-dimensional face array to search every cell.
			assertTrue(Arrays.stream(faces).flatMap(Arrays::stream).flatMapToInt(Arrays::stream).anyMatch(face -> face == 0x10001),
					"the torch animation is on the map");
			byte[][] darkness = client.state().getMapState().getEnvironment();
			// Each environment row is turned into a String only to stream its values; any value
			// above zero counts.
			assertTrue(Arrays.stream(darkness).anyMatch(row -> new String(row).chars().anyMatch(value -> value > 0)),
					"the dark corner is on the map");
		}
	}

	@Test
	void keysClicksHoldsAndDragsMoveThePlayer() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {
			// A single key press sends MOVE_ONCE with direction 3, and the map's scroll direction
			// takes the same number.
			client.key(Input.Keys.RIGHT);
			server.awaitLine("recv MOVE_ONCE 3");
			HeadlessGdx.awaitTrue("map scrolled right", () -> client.state().getMapState().getMapScrollDirection() == 3);

			client.gdx.onRenderThread(() -> client.input().keyDown(Input.Keys.LEFT));
			// Held for 700 ms, the key sends MOVE_START 7 while held and MOVE_STOP on release, not
			// a MOVE_ONCE.
			HeadlessGdx.sleep(700);
			client.gdx.onRenderThread(() -> client.input().keyUp(Input.Keys.LEFT));
			server.awaitLine("recv MOVE_START 7");
			server.awaitLine("recv MOVE_STOP");

			// mapPoint takes the same direction numbers the server receives, so a tap on point 5
			// sends MOVE_ONCE 5.
			Point down = client.mapPoint(5);
			client.tap(down.x, down.y);
			server.awaitLine("recv MOVE_ONCE 5");

			Point up = client.mapPoint(1);
			Point left = client.mapPoint(7);
			client.gdx.onRenderThread(() -> client.input().touchDown(up.x, up.y, 0, 0));
			HeadlessGdx.sleep(700);
			server.awaitLine("recv MOVE_START 1");
			// Dragging onto another direction while the touch is held sends a new MOVE_START for
			// that direction.
			client.gdx.onRenderThread(() -> client.input().touchDragged(left.x, left.y, 0));
			server.awaitLine("recv MOVE_START 7");
			client.gdx.onRenderThread(() -> client.input().touchUp(left.x, left.y, 0, 0));
			// Two MOVE_STOP lines in all: one from the key release earlier and one from this
			// touchUp.
			HeadlessGdx.awaitTrue("stopped twice", () -> server.count("recv MOVE_STOP") == 2);

			// SPACE and a tap on point 0, the player's own square, each send APPLY_ANY_EXIT_LEVER,
			// hence the count of two.
			client.key(Input.Keys.SPACE);
			Point self = client.mapPoint(0);
			client.tap(self.x, self.y);
			HeadlessGdx.awaitTrue("lever applied twice", () -> server.count("recv APPLY_ANY_EXIT_LEVER") == 2);
		}
	}

	@Test
	void sayAndShoutAreSentAndTheirAnswersShown() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {
			client.tapMenu(MenuButtonAction.TOGGLE_CHAT_OPEN);
			Point[] buttons = chatButtons(client);
			// The first button is say: the text goes out as USERCOMMAND unchanged and comes back
			// as "<name> says: ...".
			client.tap(buttons[0].x, buttons[0].y);
			client.type("hello");
			client.key(Input.Keys.ENTER);
			server.awaitLine("recv USERCOMMAND hello");
			// The echoed line starts with the player's name, so it is read from state to build the
			// expected text.
			String name = client.state().getPlayerAttributesState().getName();
			HeadlessGdx.awaitTrue("said", () -> hasMessage(client, name + " says: hello", 4));

			// The second button is shout: the same kind of input goes out with the /x prefix and
			// comes back as "shouts".
			client.tap(buttons[1].x, buttons[1].y);
			client.type("help");
			// This time the text is sent with the chat's submit button instead of ENTER.
			Point submit = client.find((x, y) -> {
				ChatButtonState.ChatButtonAction action = client.gamePainter().getChatButtonActionAtCoordinate(x, y);
				return action != null && action.isChatSubmit();
			});
			client.tap(submit.x, submit.y);
			server.awaitLine("recv USERCOMMAND /x help");
			HeadlessGdx.awaitTrue("shouted", () -> hasMessage(client, name + " shouts: help", 6));
		}
	}

	/** The chat's say and shout buttons, left to right in its top row. */
	private static Point[] chatButtons(ClientHarness client) {
		// Runs on the render thread; the array lets the lambda pass the points back out.
		Point[] found = new Point[2];
		client.gdx.onRenderThread(() -> {
			Object previous = null;
			int index = 0;
			// Scans columns from left to right and each column from top to bottom, taking the
			// first non-submit chat button hit in that column and stopping after two.
			for (int x = 1; x < HeadlessGdx.WIDTH && index < 2; x++) {
				for (int y = 1; y < HeadlessGdx.HEIGHT; y++) {
					Object action = client.gamePainter().getChatButtonActionAtCoordinate(x, y);
					if (action != null && !((ChatButtonState.ChatButtonAction) action).isChatSubmit()) {
						// Compares by identity, so a wide button found in many columns is recorded
						// only once.
						if (action != previous) {
							// Moved 5 pixels inward so the tap lands inside the button, not on its
							// top-left edge.
							found[index++] = new Point(x + 5, y + 5);
							previous = action;
						}
						break;
					}
				}
			}
		});
		// Entries stay null if fewer than two buttons were found.
		return found;
	}

	@Test
	void statsAreShownAndAStatPointIsAllocated() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {
			// Polls until the stats have arrived before checking the 5 free points.
			HeadlessGdx.awaitTrue("stats", () -> client.state().getPlayerAttributesState().getMaxHp() == 50);
			assertEquals(5, client.state().getPlayerAttributesState().getStatFreePoints());

			client.tapMenu(MenuButtonAction.TOGGLE_STATS_OPEN);
			// The vitality button is recognised by its private statType field, read by reflection.
			Point vitality = client.find((x, y) -> {
				Object button = client.gamePainter().getStatsDialogButtonAtCoordinate(x, y);
				return button != null && ClientHarness.field(button, "statType") != null
						&& ClientHarness.field(button, "statType").toString().equals("VITALITY");
			});
			client.tap(vitality.x, vitality.y);

			server.awaitLine("recv ALLOCATE_STATS 1 1");
			// Once the server has answered, vitality reads 4 and the free points drop from 5 to 4.
			HeadlessGdx.awaitTrue("vitality raised", () -> client.state().getPlayerAttributesState().getStatVitality() == 4);
			assertEquals(4, client.state().getPlayerAttributesState().getStatFreePoints());
		}
	}

	@Test
	void skillsAreInvokedByTapHoldAndDragFromSelf() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {
			// Waits for all three skills before searching the toolbar for the button of skill 2.
			HeadlessGdx.awaitTrue("skills", () -> client.state().getPlayerSkillState().getSkills().size() == 3);
			Point skill = client.find((x, y) -> {
				Object touched = client.gamePainter().getSkillButtonToolbarComponent().convertTouchCoordsToSkill(x, y);
				return touched != null && ((com.valvobex.state.PlayerSkill) touched).getSkillId() == 2;
			});
			// A tap invokes the skill once with target 0, and the mana falls to 35.
			client.tap(skill.x, skill.y);
			server.awaitLine("recv INVOKE_ONCE 2 0");
			HeadlessGdx.awaitTrue("mana used", () -> client.state().getPlayerAttributesState().getMana() == 35);

			// A 700 ms hold turns the same button into INVOKE_START with target 0, followed by
			// INVOKE_STOP on release.
			client.hold(skill.x, skill.y, 700);
			server.awaitLine("recv INVOKE_START 2 0");
			server.awaitLine("recv INVOKE_STOP");

			Point self = client.mapPoint(0);
			Point right = client.mapPoint(3);
			// A drag from the player's square toward map point 3 invokes with target 3, the same
			// number used for moving right.
			client.drag(self.x, self.y, right.x, right.y);
			server.awaitLine("recv INVOKE_START 2 3");
			// One INVOKE_STOP from the hold and one from the end of this drag.
			HeadlessGdx.awaitTrue("stopped twice", () -> server.count("recv INVOKE_STOP") == 2);
		}
	}

	private static boolean isDesktopMode(ClientHarness client) {
		// The desktopMode field is private, so it is read by reflection on the render thread.
		return client.gdx.onRenderThread(() -> ClientHarness.<Boolean>field(client.gamePainter(), "desktopMode"));
	}

	private static boolean isActive(ClientHarness client, String component) {
		// Looks up a screen component by its field name and asks whether it is active.
		return client.gdx.onRenderThread(() -> ClientHarness.<com.valvobex.view.screencomponents.GameScreenComponent>field(
				client.gamePainter(), component).isActive());
	}

	@Test
	void screenModesToggleAndFollowResizePauseAndResume() {
		String name;
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {
			client.tapMenu(MenuButtonAction.TOGGE_INVENTORY_OPEN);
			assertTrue(isActive(client, "inventoryComponent"));
			// a held menu button is drawn darker, and what is drawn after it is not
			Point stats = client.shownMenuButton(MenuButtonAction.TOGGLE_STATS_OPEN);
			// Touch down only; the two frames below are rendered while the menu button is still
			// held.
			client.gdx.onRenderThread(() -> client.input().touchDown(stats.x, stats.y, 0, 0));
			client.gdx.frames(2);
			// After a full frame with the held button, the sprite batch colour is back to white.
			assertEquals(Color.WHITE, client.gdx.onRenderThread(() -> ClientHarness.<SpriteBatch>field(client.gamePainter(), "spriteBatch").getColor()));
			client.gdx.onRenderThread(() -> client.input().touchUp(stats.x, stats.y, 0, 0));
			client.gdx.frames(2);
			// The stats dialog opens on release, not on touch down.
			assertTrue(isActive(client, "statsDialogComponent"));
			client.tapMenu(MenuButtonAction.TOGGLE_QUESTLOG_OPEN);
			assertTrue(client.gamePainter().isQuestLogOpen());
			// Opening the quest log closed the stats dialog, and opening the chat below closes the
			// quest log.
			assertFalse(isActive(client, "statsDialogComponent"));
			client.tapMenu(MenuButtonAction.TOGGLE_CHAT_OPEN);
			assertTrue(isActive(client, "chatComponent"));
			assertFalse(client.gamePainter().isQuestLogOpen());

			client.tapMenu(MenuButtonAction.TOGGLE_DESKTOP_MODE);
			assertTrue(isDesktopMode(client));
			// In desktop mode the skill bar width follows the window size, so the resize to
			// 1000x416 must change it; the size is restored before desktop mode is turned off.
			int skillBarWidth = client.gamePainter().getSkillButtonToolbarComponent().getComponentBounds().getWidth();
			client.gdx.onRenderThread(() -> client.application.resize(1000, 416));
			assertNotEquals(skillBarWidth, client.gamePainter().getSkillButtonToolbarComponent().getComponentBounds().getWidth());
			client.gdx.onRenderThread(() -> client.application.resize(HeadlessGdx.WIDTH, HeadlessGdx.HEIGHT));
			client.tapMenu(MenuButtonAction.TOGGLE_DESKTOP_MODE);
			assertFalse(isDesktopMode(client));
			// Kept so the second session can check that the same character enters the world.
			name = client.state().getPlayerAttributesState().getName();
		}
		// Reuses serverData, so the character from the first session is offered in the player
		// list; this client is not put in the world automatically.
		try (StandIn server = new StandIn(serverData); ClientHarness client = new ClientHarness()) {
			client.awaitQuery(QueryTypeId.CHOOSE_PLAYER_TO_LOGIN);
			client.tapQueryButton(0);
			client.awaitInWorld();
			// Stopping the server while the client is in the world makes the client ask to
			// reconnect.
			server.close();
			client.awaitQuery(QueryTypeId.NOT_CONNECTED_ASK_RECONNECT);
			try (StandIn restarted = new StandIn(serverData)) {
				// Pause and resume are called on the render thread, and the test then expects a
				// reconnect and an account login to the restarted server.
				client.gdx.onRenderThread(() -> {
					client.application.pause();
					client.application.resume();
				});
				// Any hex account id is accepted.
				restarted.awaitLine("recv LOGIN_ACCOUNT mode 1 account [0-9a-f]+ ok");
				client.awaitQuery(QueryTypeId.CHOOSE_PLAYER_TO_LOGIN);
				client.tapQueryButton(0);
				restarted.awaitLine("enter world " + name);
				client.awaitInWorld();
				// After the reconnect, face 1 is loaded again.
				HeadlessGdx.awaitTrue("floor image reloaded", () -> client.gdx.onRenderThread(() -> isLoaded(client, 1)));
			}
		}
	}
}
