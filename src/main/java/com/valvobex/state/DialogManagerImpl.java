/*
 * Turns DIALOG_START and DIALOG_CLOSE server commands into dialog data held in this manager's
 * fields, then calls updateState; _updateState copies those fields into a DialogState. Parsing,
 * resetting and publishing all run under one mutex, so a snapshot never mixes values from two
 * commands. The keyword option and quest reward tables are allocated once and overwritten in
 * place. A cleared entry after the last one received marks where each list ends for
 * DialogState.update.
 */
package com.valvobex.state;

import com.valvobex.communication.CommandDataInputStream;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.io.IOException;

/**
 * State manager for the dialog state.
 * <p>
 * All modifications of the dialog data are synchronized on a dedicated mutex - See methods
 * {@link #updateStateByExecutingDialogStartCommand(CommandFromServer)} and {@link #updateStateByCloseDialog()}.
 */
public class DialogManagerImpl extends StateManager<DialogState> {

	private static final Logger LOG = LoggerFactory.getLogger(DialogManagerImpl.class);

	/**
	 * Both limits also size DialogState's tables, so the two sides stay the same length for the
	 * element-wise copy.
	 */
	public static final int MAX_NROF_KEYWORD_OPTIONS = 6;
	public static final int MAX_NROF_QUEST_REWARDS = 4;

	/**
	 * Guards every field write and every updateState call, so a parse, a close and a clear never
	 * interleave.
	 */
	private final Object modifyDataMutex = new Object();

	private long targetId;
	private byte targetDirection = 9;
	private int targetFaceId;
	private String targetName;
	private String message;

	/**
	 * Reused across commands; entries past the cleared terminator keep old data but are never
	 * read, because copying stops at the first null keyword.
	 */
	private final DialogStateKeywordOption[] dialogStateKeywordOptions = new DialogStateKeywordOption[MAX_NROF_KEYWORD_OPTIONS];

	private QuestAction questAction;
	private int questId;
	private boolean questRewardChooseOne;
	private final DialogStateQuestReward[] dialogStateQuestRewards;

	public DialogManagerImpl() {
		super(DialogState.class);

		for (int i = 0; i < dialogStateKeywordOptions.length; i++) {
			dialogStateKeywordOptions[i] = new DialogStateKeywordOption();
		}
		this.dialogStateQuestRewards = new DialogStateQuestReward[MAX_NROF_QUEST_REWARDS];
		for (int i = 0; i < dialogStateQuestRewards.length; i++) {
			dialogStateQuestRewards[i] = new DialogStateQuestReward();
		}
	}

	@Override
	public void clear() {
		synchronized (modifyDataMutex) {
			super.clear();

			targetId = 0;
			targetDirection = 9;
			targetFaceId = 0;
			targetName = null;
			message = null;
		}
	}

	@Override
	public boolean receivedUpdateCommand(CommandFromServer command) {
		// Any other id returns false; both dialog ids return true even when parsing was skipped or
		// failed.
		if (CommandFromServerId.DIALOG_START != command.getId() && CommandFromServerId.DIALOG_CLOSE != command.getId()) {
			return false;
		}

		// A start command with 2 or fewer data bytes is logged and dropped without touching any
		// state; close commands have no length check.
		if (CommandFromServerId.DIALOG_START == command.getId() && command.getDataLength() <= 2) {
			LOG.error("Empty or too short dialog command - ignored.");
		} else {
			try {
				if (CommandFromServerId.DIALOG_START == command.getId()) {
					updateStateByExecutingDialogStartCommand(command);
				} else {
					updateStateByCloseDialog();
				}
			} catch (IOException e) {
				// Fields written before the stream failed keep their new values, but updateState
				// is not reached.
				LOG.error("IOException while parsing stats command: {}", e.getMessage(), e);
			}
		}

		return true;
	}

	private void updateStateByExecutingDialogStartCommand(CommandFromServer command) throws IOException {
		// The stream is closed even on failure, and the lock spans both parsing and publishing.
		try (CommandDataInputStream dataStream = command.getCommandDataInputStream()) {
			synchronized (modifyDataMutex) {
				parseDialogStartCommandData(dataStream);
				updateState();
			}
		}
	}

	/**
	 * Only the target and message are reset; keyword and quest data stay, and DialogState.isActive
	 * reports false because targetId is 0.
	 */
	private void updateStateByCloseDialog() {
		synchronized (modifyDataMutex) {
			targetId = 0;
			targetDirection = 9;
			targetFaceId = 0;
			targetName = null;
			message = null;
			updateState();
		}
	}

	@Override
	protected void _updateState(DialogState newState) {
		// Passes the live arrays; DialogState.update copies them entry by entry, and every caller
		// holds modifyDataMutex while this runs.
		newState.update(targetId, targetDirection, targetFaceId, targetName, message, dialogStateKeywordOptions, questAction,
				questId, questRewardChooseOne, dialogStateQuestRewards);
	}

	private void parseDialogStartCommandData(CommandDataInputStream dataStream) throws IOException {
		// Flag bits: 0x01 keyword options follow, 0x02 start quest, 0x04 complete quest (checked
		// only when 0x02 is clear), 0x08 rewards are choose-one, 0x10 rewards follow; the optional
		// blocks come in that order after the message.
		int flags = dataStream.readUChar();

		targetId = dataStream.readUInt();
		targetDirection = dataStream.readByte();
		targetFaceId = dataStream.readInt();
		targetName = dataStream.readString(1000);
		message = dataStream.readString(2000);

		// Parse keyword options
		if ((flags & 0x01) != 0) {
			final int nrofKeywordTriggersReceived = dataStream.readUChar();
			int nrofKeywordTriggers = nrofKeywordTriggersReceived;
			// Example: 8 triggers received means 6 are stored, an error is logged, 2 are read and
			// dropped, and no terminator is written because the table is full.
			if (nrofKeywordTriggers > dialogStateKeywordOptions.length) {
				LOG.error("More than {} dialog keyword triggers received.", dialogStateKeywordOptions.length);
				nrofKeywordTriggers = dialogStateKeywordOptions.length; // avoid index out of bounds
			}
			for (int i = 0; i < nrofKeywordTriggers; i++) {
				int infoFlags = dataStream.readUChar();
				// Bit 0x01 means a payment icon int follows and absence stores icon 0; bit 0x02
				// sets paymentRequired.
				if ((infoFlags & 0x01) != 0) {
					dialogStateKeywordOptions[i].setPaymentIcon(dataStream.readInt());
				} else {
					dialogStateKeywordOptions[i].setPaymentIcon(0);
				}
				dialogStateKeywordOptions[i].setPaymentRequired((infoFlags & 0x02) != 0);
				dialogStateKeywordOptions[i].setKeyword(dataStream.readString(2000));
			}
			// The triggers beyond the table are read and dropped, so the quest fields follow them.
			for (int i = nrofKeywordTriggers; i < nrofKeywordTriggersReceived; i++) {
				if ((dataStream.readUChar() & 0x01) != 0) {
					dataStream.readInt();
				}
				dataStream.readString(2000);
			}

			// Example: 3 triggers fill entries 0 to 2 and clear entry 3, so DialogState counts 3
			// options.
			if (nrofKeywordTriggers < dialogStateKeywordOptions.length) { // clear state of following entry to indicate that we
																			// have only received a subset
				dialogStateKeywordOptions[nrofKeywordTriggers].clear();
			}
		} else {
			// Clearing entry 0 alone is enough, since the copy in DialogState stops at the first
			// null keyword.
			dialogStateKeywordOptions[0].clear(); // no keyword options received
		}

		// quest action?
		if ((flags & 0x02) != 0) { // start quest
			questAction = QuestAction.START;
			questId = dataStream.readInt();
		} else if ((flags & 0x04) != 0) { // complete quest
			questAction = QuestAction.COMPLETE;
			questId = dataStream.readInt();
		} else {
			questAction = null;
			questId = 0;
		}
		questRewardChooseOne = (flags & 0x08) != 0;

		// quest reward?
		if ((flags & 0x10) != 0) {
			int nrofQuestRewards = dataStream.readUChar();
			// With more than 4 rewards none are read and entry 0 is cleared; nothing is parsed
			// after the reward block.
			if (nrofQuestRewards > dialogStateQuestRewards.length) {
				LOG.error("Number of quest rewards is too large: {}", nrofQuestRewards);
				dialogStateQuestRewards[0].clear();
			} else {
				for (int i = 0; i < nrofQuestRewards; i++) {
					dialogStateQuestRewards[i].setFace(dataStream.readInt());
					dialogStateQuestRewards[i].setAmount(dataStream.readInt());
					dialogStateQuestRewards[i].setName(dataStream.readString(1000));
				}

				// Example: 2 rewards fill entries 0 and 1 and clear entry 2; exactly 4 fill the
				// table and clear nothing.
				if (nrofQuestRewards < dialogStateQuestRewards.length) { // clear state of following entry to indicate that we
																			// have only received a subset
					dialogStateQuestRewards[nrofQuestRewards].clear();
				}
			}
		} else {
			dialogStateQuestRewards[0].clear();
		}
	}

}
