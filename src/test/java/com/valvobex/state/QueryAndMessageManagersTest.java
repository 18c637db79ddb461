/*
 * Feeds QUERY and MESSAGE commands to QueryManagerImpl and MessageStateManagerImpl and checks the
 * parsed character templates, how a pending server query holds off a local one, and the message
 * ring.
 */
package com.valvobex.state;

import com.valvobex.HeadlessGdx;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.communication.QueryTypeId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryAndMessageManagersTest {

	@BeforeAll
	static void logging() {
		HeadlessGdx.installImmediateApp();
	}

	@Test
	void characterCreationQueryKeepsItsTemplatesUpToTheFirstUndefined() {
		QueryManagerImpl manager = new QueryManagerImpl();
		// A CREATE_CHAR payload is the query type, the suggested name, the template count 2, then
		// per template an int face and a zero-terminated title and description; the template
		// array's third slot stays undefined.
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.QUERY, HeadlessGdx.payload(out -> {
			out.writeByte(QueryTypeId.CREATE_CHAR.getId());
			out.write("ann\0".getBytes());
			out.writeInt(2);
			out.writeInt(0x20003); // the synchronized flag is dropped
			out.write("Warrior\0Strong\0".getBytes());
			out.writeInt(4);
			out.write("Mage\0Wise\0".getBytes());
		})));
		assertTrue(manager.isQueryPending());
		QueryCharCreationTemplate[] templates = manager.getQueryCharCreationInfo().getCharCreationTemplates();
		assertEquals("ann", manager.getQueryCharCreationInfo().getSuggestedName());
		assertEquals(3, templates[0].getFaceId());
		assertEquals("Mage", templates[1].getTitle());
		assertTrue(templates[2].isUndefined());
	}

	@Test
	void aPendingServerQueryIsNotReplacedByALocalOneAndAReplyClosesIt() {
		QueryManagerImpl manager = new QueryManagerImpl();
		// Type 3 with the unterminated text Ok? makes a YES_NO query pending, so the local login
		// query started next is ignored.
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.QUERY, new byte[] {3, 'O', 'k', '?'}));
		manager.startQueryChoosePlayerToLogin(Collections.emptyList());
		assertEquals(QueryTypeId.YES_NO, manager.getQueryTypeId());
		assertEquals("Ok?", manager.getQueryText());

		// Once the reply is sent the query is no longer pending, and the same local start now
		// takes effect with its text for an empty player list.
		manager.notifyReplySent();
		assertFalse(manager.isQueryPending());
		manager.startQueryChoosePlayerToLogin(Collections.emptyList());
		assertEquals(QueryTypeId.CHOOSE_PLAYER_TO_LOGIN, manager.getQueryTypeId());
		assertEquals("Please create a new character:", manager.getQueryText());
	}

	@Test
	void messagesKeepTheirColourDropControlCharactersAndWrapAround() {
		MessageStateManagerImpl manager = new MessageStateManagerImpl();
		// Colour byte 4 comes first, then the text; the control byte 7 is dropped while the
		// newline stays.
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.MESSAGE, new byte[] {4, 'a', 7, '\n', 'b'}));
		assertEquals("a\nb", manager.getState().getMessage(0).getText());
		assertEquals(4, manager.getState().getMessage(0).getColor());

		// Sending MESSAGE_BUFFER_SIZE more messages pushes the first one out: index 0 holds the
		// newest, digit (SIZE - 1) % 10, which the test expects to be 9, and the last index the
		// oldest kept, digit 0.
		for (int i = 0; i < MessageState.MESSAGE_BUFFER_SIZE; i++) {
			manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.MESSAGE, new byte[] {0, (byte) ('0' + i % 10)}));
		}
		assertEquals(MessageState.MESSAGE_BUFFER_SIZE, manager.getState().getNrofMessages());
		assertEquals("9", manager.getState().getMessage(0).getText());
		assertEquals("0", manager.getState().getMessage(MessageState.MESSAGE_BUFFER_SIZE - 1).getText());
	}
}
