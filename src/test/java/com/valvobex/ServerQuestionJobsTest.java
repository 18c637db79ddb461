package com.valvobex;

import com.badlogic.gdx.Input;
import com.valvobex.communication.CommandUtils;
import com.valvobex.communication.QueryTypeId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/** Server questions: each is answered with a REPLY and closes. */
class ServerQuestionJobsTest {
	@TempDir
	Path serverData;

	@BeforeEach
	void cleanWorkingDirectory() {
		ClientHarness.deleteLocalFiles();
	}

	/** The stand-in asks its questions on these chat words. */
	private static void ask(ClientHarness client, String word, QueryTypeId expected) {
		client.gdx.onRenderThread(() -> client.service().enqueueCommandToSend(CommandUtils.createUserCommand(word, false)));
		client.awaitQuery(expected);
	}

	/** Asks, taps the answer button and waits for the stand-in to receive the reply and the query to close. */
	private static void answer(ClientHarness client, StandIn server, String word, QueryTypeId expected, int button, String reply) {
		ask(client, word, expected);
		client.tapQueryButton(button);
		server.awaitLine(reply);
		client.awaitInWorld();
	}

	@Test
	void eachQuestionSendsItsAnswerAndCloses() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = ClientHarness.inWorld(server)) {

			ask(client, "/text", QueryTypeId.TEXT_INPUT_ONLY);
			client.type("blue");
			client.key(Input.Keys.ENTER);
			server.awaitLine("recv REPLY text blue");
			client.awaitInWorld();

			answer(client, server, "/yesno", QueryTypeId.YES_NO, 0, "recv REPLY /yesno 1");
			answer(client, server, "/yesno", QueryTypeId.YES_NO, 1, "recv REPLY /yesno 2");
			answer(client, server, "/confirm", QueryTypeId.CONFIRM, 0, "recv REPLY /confirm 1");

			ask(client, "/login", QueryTypeId.LOGIN);
			client.type("bob");
			client.tapQueryButton(1);
			server.awaitLine("recv REPLY login lbob");
			client.awaitInWorld();
			ask(client, "/login", QueryTypeId.LOGIN);
			client.type("ann");
			client.tapQueryButton(0);
			server.awaitLine("recv REPLY login cann");
			client.awaitInWorld();
		}
	}
}
