/*
 * Checks the first start without a server: the terms query has one button, and accepting it
 * records acceptance and shows the two-button start screen.
 */
package com.valvobex;

import com.valvobex.communication.QueryTypeId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DarkfireClientApplicationTest {

	@BeforeEach
	void cleanWorkingDirectory() {
		ClientHarness.deleteLocalFiles();
	}

	@Test
	void firstStartShowsTermsAndAcceptingLeadsToStartScreen() {
		try (ClientHarness client = new ClientHarness()) {
			client.awaitQuery(QueryTypeId.NOT_CONNECTED_TERMS);
			// The count is the number of distinct buttons found by the window scan.
			assertEquals(1, client.queryButtons().size());

			client.tapQueryButton(0);

			client.awaitQuery(QueryTypeId.NOT_CONNECTED_START_SCREEN);
			assertTrue(client.state().getUserAccountSettings().isTermsAccepted());
			assertEquals(2, client.queryButtons().size());
		}
	}
}
