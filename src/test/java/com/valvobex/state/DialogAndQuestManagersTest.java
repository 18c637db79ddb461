/*
 * Feeds hand-built DIALOG_START, DIALOG_CLOSE and QUEST payloads to the dialog and quest-log
 * managers and checks the state they build. Payloads are written with DataOutputStream, so ints
 * and shorts are big-endian and the strings are null-terminated. A later dialog replaces the lists
 * of the one before it.
 */
package com.valvobex.state;

import com.valvobex.HeadlessGdx;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DialogAndQuestManagersTest {

	@BeforeAll
	static void logging() {
		HeadlessGdx.installImmediateApp();
	}

	/**
	 * A flag byte, three numeric fields the tests never check, and two strings. The flags choose
	 * which sections follow: 0x01 keywords, 0x02 a quest id and 0x10 rewards, read in that order.
	 */
	private static void dialogHead(DataOutputStream out, int flags) throws IOException {
		out.writeByte(flags);
		out.writeInt(77);
		out.writeByte(3);
		out.writeInt(6);
		out.write("Mara\0Hello\0".getBytes());
	}

	private static void start(DialogManagerImpl manager, HeadlessGdx.Writer writer) {
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.DIALOG_START, HeadlessGdx.payload(writer)));
	}

	@Test
	void dialogListsEndAfterTheEntriesSentAndCloseEndsTheDialog() {
		DialogManagerImpl manager = new DialogManagerImpl();
		start(manager, out -> {
			dialogHead(out, 0x01 | 0x02 | 0x10);
			out.writeByte(2);
			// Each keyword is a flag byte followed by its text: here flag 0 with "a", then flag 0
			// with "b".
			out.write("\0a\0\0b\0".getBytes());
			out.writeInt(12); // quest to start
			out.writeByte(1);
			// One reward: face 5, the int 10 and the text "coins".
			out.writeInt(5);
			out.writeInt(10);
			out.write("coins\0".getBytes());
		});
		DialogState state = manager.getState();
		assertTrue(state.isActive());
		assertEquals(2, state.getDialogStateKeywordOptionsSize());
		// One option more than the two keywords; the later dialog, with no quest and no rewards,
		// has exactly as many options as keywords.
		assertEquals(3, state.getNrofOptions());
		assertEquals(1, state.getDialogStateQuestRewardsSize());
		assertEquals(5, state.getDialogStateQuestReward(0).getFace());

		// a later dialog with one keyword and no quest shortens both lists
		start(manager, out -> {
			dialogHead(out, 0x01);
			out.writeByte(1);
			out.write(0);
			out.write("c\0".getBytes());
		});
		assertEquals(1, manager.getState().getDialogStateKeywordOptionsSize());
		assertEquals(0, manager.getState().getDialogStateQuestRewardsSize());
		assertEquals(1, manager.getState().getNrofOptions());

		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.DIALOG_CLOSE, null));
		assertFalse(manager.getState().isActive());
	}

	@Test
	void tooManyRewardsLeaveNone() {
		DialogManagerImpl manager = new DialogManagerImpl();
		start(manager, out -> {
			dialogHead(out, 0x10);
			// A count above MAX_NROF_QUEST_REWARDS leaves no rewards at all, not a shortened list.
			out.writeByte(DialogManagerImpl.MAX_NROF_QUEST_REWARDS + 1);
		});
		assertEquals(0, manager.getState().getDialogStateQuestRewardsSize());
	}

	@Test
	void keywordsBeyondTheTableAreReadPastToTheQuest() {
		DialogManagerImpl manager = new DialogManagerImpl();
		start(manager, out -> {
			dialogHead(out, 0x01 | 0x02);
			out.writeByte(DialogManagerImpl.MAX_NROF_KEYWORD_OPTIONS + 2);
			for (int i = 0; i < DialogManagerImpl.MAX_NROF_KEYWORD_OPTIONS + 2; i++) {
				// Flag 0x01 means an int comes before the keyword text.
				out.writeByte(0x01); // each with a payment icon
				out.writeInt(30);
				out.write("k\0".getBytes());
			}
			out.writeInt(12); // quest to start
		});
		// Only MAX_NROF_KEYWORD_OPTIONS are kept, yet the quest id after the two extra entries is
		// still read, so those entries are consumed rather than left in the stream.
		assertEquals(DialogManagerImpl.MAX_NROF_KEYWORD_OPTIONS, manager.getState().getDialogStateKeywordOptionsSize());
		assertEquals(12, manager.getState().getQuestId());
	}

	@Test
	void questsAreAddedUpdatedAndDeleted() {
		QuestLogManagerImpl manager = new QuestLogManagerImpl();
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.QUEST, HeadlessGdx.payload(out -> {
			out.writeInt(1);
			out.writeByte(0x02 | 0x04 | 0x10);
			out.writeShort(4);
			out.write("Ring\0".getBytes());
			out.writeShort(9);
			out.write("Find it\0".getBytes());
			out.writeInt(2);
			out.writeByte(0x08);
			out.writeInt(3);
		})));
		QuestState ring = manager.getState().getQuestStates().get(0);
		assertEquals(2, manager.getState().getQuestStates().size());
		assertEquals("Find it", ring.getTaskDescription());
		assertEquals(0x10009, ring.getTaskFace());

		// Quest 1 is sent again with flag 0x01 and is removed. That leaves the quest written with
		// flag 0x08, whose task count 3 is the int after that flag.
		manager.receivedUpdateCommand(new CommandFromServer(null, CommandFromServerId.QUEST, new byte[] {0, 0, 0, 1, 0x01}));
		assertEquals(1, manager.getState().getQuestStates().size());
		assertEquals(3, manager.getState().getQuestStates().get(0).getTaskCount());
	}
}
