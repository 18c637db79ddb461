/*
 * End-to-end account tests that run the real headless client against a StandIn server whose
 * accounts live in a per-test temporary directory. Each test drives the client through
 * ClientHarness taps and typing, then waits for the server's logged lines, which are matched as
 * patterns. The account reaches later harnesses through the acc and faces files in the working
 * directory, so each test deletes those first. The paths covered are a new account, an automatic
 * login and reconnect with that account, a login to a seeded account, a wrong password, and an
 * account the server does not know.
 */
package com.valvobex;

import com.badlogic.gdx.Input;
import com.valvobex.communication.QueryTypeId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** New account, existing account, login to another account, account trouble. */
class AccountJobsTest {
	/**
	 * The same directory is handed to every server of a test, so a later server knows the accounts
	 * that an earlier one created.
	 */
	@TempDir
	Path serverData;

	@BeforeEach
	void cleanWorkingDirectory() {
		// Deleting the files makes every test start the client as on a first run, with the terms
		// query.
		ClientHarness.deleteLocalFiles();
	}

	@Test
	void newAccountIsCreatedOnTheServerAndWritten() {
		try (StandIn server = new StandIn(serverData); ClientHarness client = new ClientHarness()) {
			client.startNewAccount(server);

			// The creation query shows only after the login, by which point the acc file and a
			// faces file of more than 16 bytes are expected to exist.
			client.awaitQuery(QueryTypeId.CREATE_CHAR);
			assertTrue(new File("acc").isFile());
			assertTrue(new File("faces").length() > 16);
		}
	}

	@Test
	void existingAccountLogsInAtStartAndReconnectsWhenTheServerIsBack() {
		long accountId;
		try (StandIn server = new StandIn(serverData); ClientHarness client = new ClientHarness()) {
			client.startNewAccount(server);
			accountId = client.accountId();
		}
		String loggedIn = "recv LOGIN_ACCOUNT mode 1 account " + Long.toHexString(accountId) + " ok";
		// No taps are made here: the acc file written by the first run makes the client log in on
		// its own, in mode 1 with the same id in hex.
		try (StandIn server = new StandIn(serverData); ClientHarness client = new ClientHarness()) {
			server.awaitLine(loggedIn);
		}
		// No server is running yet, so the client offers to reconnect, and its button 0 is tapped
		// only after a new server is up.
		try (ClientHarness client = new ClientHarness()) {
			client.awaitQuery(QueryTypeId.NOT_CONNECTED_ASK_RECONNECT);
			try (StandIn server = new StandIn(serverData)) {
				client.tapQueryButton(0);
				server.awaitLine(loggedIn);
			}
		}
	}

	/** From the start screen: the login-existing query with the account id and password typed. */
	private static void loginExisting(ClientHarness client, long accountId, String password) {
		client.awaitQuery(QueryTypeId.NOT_CONNECTED_START_SCREEN);
		client.tapQueryButton(1);
		client.awaitQuery(QueryTypeId.LOGIN_EXISTING_ACCOUNT);
		client.type(Long.toHexString(accountId));
		client.key(Input.Keys.ENTER);
		client.type(password);
		client.tapQueryButton(0);
	}

	@Test
	void loginToAnotherAccountRewritesTheAccountFile() {
		// Seeding the account on the server side lets a mode 1 login succeed for an account that
		// this client never created.
		StandIn.seedAccount(serverData, 0x5eed1L, "secret1");
		try (StandIn server = new StandIn(serverData); ClientHarness client = new ClientHarness()) {
			client.acceptTerms();
			// Cancel closes the query
			client.tapQueryButton(1);
			// Button 1 of the start screen opened the login query, and that query's button 1
			// cancels back to the start screen.
			client.awaitQuery(QueryTypeId.LOGIN_EXISTING_ACCOUNT);
			client.tapQueryButton(1);
			client.awaitQuery(QueryTypeId.NOT_CONNECTED_START_SCREEN);

			// Long.toHexString turns 0x5eed1L into "5eed1", the form that is typed into the id
			// field and that appears in the server line.
			loginExisting(client, 0x5eed1L, "secret1");

			server.awaitLine("recv LOGIN_ACCOUNT mode 1 account 5eed1 ok");
			assertEquals(0x5eed1L, client.accountId());
			assertTrue(new File("acc").isFile());
		}
	}

	@Test
	void wrongPasswordIsAskedAgainAndUnknownAccountIsCreatedAnew() {
		StandIn.seedAccount(serverData, 0x5eed2L, "secret2");
		try (StandIn server = new StandIn(serverData); ClientHarness client = new ClientHarness()) {
			client.acceptTerms();
			loginExisting(client, 0x5eed2L, "wrong");
			server.awaitLine("recv LOGIN_ACCOUNT mode 1 account 5eed2 wrong password");
			// The server rejects the password, and the client asks again with WRONG_PWD, where
			// only the password is typed anew.
			client.awaitQuery(QueryTypeId.WRONG_PWD);
			client.type("secret2");
			client.tapQueryButton(0);
			server.awaitLine("recv LOGIN_ACCOUNT mode 1 account 5eed2 ok");
			assertEquals("secret2", client.state().getUserAccountSettings().getAccountPassword());
		}
		// A server over an empty subdirectory does not know the stored account, so the client
		// offers a new one; yes logs in with mode 0 and a different id.
		try (StandIn server = new StandIn(serverData.resolve("other")); ClientHarness client = new ClientHarness()) {
			client.awaitQuery(QueryTypeId.YES_NO_NEW_ACCOUNT);
			client.tapQueryButton(0);
			server.awaitLine("recv LOGIN_ACCOUNT mode 0 account [0-9a-f]+ created");
			assertNotEquals(0x5eed2L, client.accountId());
			client.awaitQuery(QueryTypeId.CREATE_CHAR);
		}
	}
}
