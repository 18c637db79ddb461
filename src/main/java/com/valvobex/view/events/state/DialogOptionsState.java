package com.valvobex.view.events.state;

import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.CommandToServerId;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.DialogState;
import com.valvobex.state.QuestAction;
import com.valvobex.utils.Rect;

/**
 * A state for a series of dialog options, which are used to choose the appropriate
 * option to send to the server. This class is utilized to keep information on what
 * is selected and process the corresponding event.
 * @see DialogOption
 */
public class DialogOptionsState extends AbstractClickableAreaState<DialogOptionsState.DialogOption> {
	
	/**
	 * Implementation specific options for each of the possible options in the
	 * dialog. Will send the appropriate command to the server for sending the
	 * keyword to advance the dialog.
	 */
	public static class DialogOption {
		/**
		 * True only for the single close box instance. Pooled entries are always created as
		 * regular options.
		 */
		private final boolean closeBox;
		private long objectId;
		private String keyword;
		private int questId;
		private QuestAction questAction;

		private Rect menuEntryBounds;
		
		/**
		 * This is the public no-argument constructor required by the reflective pool construction
		 * in the superclass.
		 */
		public DialogOption() {
			this(false);
		}
		
		private DialogOption(boolean closeBox) {
			this.closeBox=closeBox;
			this.menuEntryBounds = new Rect();
		}

		/**
		 * Sends the appropriate command the way it is set up. In case of a
		 * regular option, the keyword is sent with the appropriate parameters to the
		 * server, in the case of the close box, it will inform the dialog state
		 * about the manually closed dialog.
		 * @param communicationService The communication service to send the message with.
		 */
		public void sendDialogKeywordCommand(DarkfireCommunicationService communicationService) {
			if (this.closeBox) {
				DialogState dialogState = communicationService.getServerGameState().getDialogState();
				// The dialog state can be null. In that case closing has no effect.
				if (dialogState!=null) {
					dialogState.notifyDialogClosed();
				}
			} else {
				CommandToServerBuilder builder = null;
				try {
					builder = new CommandToServerBuilder(CommandToServerId.DIALOG_SELECT, 50);
					byte flags;
					// Quest start sends 2, quest complete sends 1 << 2 = 4, and any other option,
					// including keyword options, sends 1.
					if (this.questAction == QuestAction.START) flags = 2;
					else if (this.questAction == QuestAction.COMPLETE)  flags = 4;
					else flags = 1;
					builder.writeByte(flags);
					// Only the low 32 bits of the long objectId are written.
					builder.writeInt((int) objectId);
					// Quest options send the quest id in place of the keyword, so the payload
					// layout depends on questAction.
					if (this.questAction!=null) {
						builder.writeInt(this.questId);
					}else {
						builder.writeString(keyword,true);
					}

					communicationService.enqueueCommandToSend(builder.build());
				} finally {
					if (builder != null) {
						builder.close();
					}
				}
			}
		}
	}
	
	public static final Logger LOG = LoggerFactory.getLogger(DialogOptionsState.class);
	private final DialogOption closeBoxOption;

	/**
	 * Constructs the dialog state, enabling the buttons.
	 */
	public DialogOptionsState() {
		super(DialogOption.class,6);
		this.closeBoxOption=new DialogOption(true);
	}

	/**
	 * Adds a new option to the list. Will do nothing if the maximum number
	 * of select options is exceeded. Otherwise it will set DialogOption values properly and register
	 * the dialog specific information.
	 * @param objectId objectId of the object to send with
	 * @param keyword keyword to send with
	 * @param menuEntryBounds bounds of the dialog option to display on the screen.
	 * @see DialogOption
	 */
	public void registerOption(long objectId, String keyword, Rect menuEntryBounds) {
		DialogOption entry = addNewEntry();
		if (entry!=null) {
			entry.objectId=objectId;
			entry.keyword=keyword;
			entry.menuEntryBounds.set(menuEntryBounds);
			// Quest fields are reset because entries are reused. A leftover questAction would send
			// a quest id instead of the keyword.
			entry.questId=0;
			entry.questAction=null;
		}else {
			LOG.error("Too many menu options: {}",getNrofEntries()+1);
		}
	}


	/**
	 * Adds a new option to the list. Will do nothing if the maximum number
	 * of select options is exceeded. Otherwise it will set DialogOption values properly and register
	 * the dialog specific information.
	 * @param objectId objectId of the object to send with
	 * @param questId questId to send with
	 * @param questAction questActionId to send with
	 * @param menuEntryBounds bounds of the dialog option to display on the screen.
	 * @see DialogOption
	 */
	public void registerOption(long objectId, int questId, QuestAction questAction, Rect menuEntryBounds) {
		DialogOption entry = addNewEntry();
		if (entry!=null) {
			entry.objectId=objectId;
			entry.questId=questId;
			entry.questAction=questAction;
			entry.menuEntryBounds.set(menuEntryBounds);
			// The keyword is cleared for the same reuse reason as the quest fields in the keyword
			// overload.
			entry.keyword=null;
		}else {
			LOG.error("Too many menu options: {}",getNrofEntries()+1);
		}
	}

	/**
	 * Adds the close box button of the dialog to the set. In contrast to the
	 * other input options, there should be at maximum one close box for the dialog.
	 * @param closeBoxBounds bounds of the close box option to display on the screen
	 */
	public void registerCloseBox(Rect closeBoxBounds) {
		this.closeBoxOption.menuEntryBounds.set(closeBoxBounds);
	}
	
	@Override
	public void clear() {
		super.clear();
		// The close box is outside the pool, so its bounds have to be reset here in addition to
		// the inherited counter reset.
		this.closeBoxOption.menuEntryBounds.set(0, 0, 0, 0);
	}

	/**
	 * This method finds the dialog option at the position given and
	 * returns the appropriate DialogOption it is registered to.
	 * @param x the position on the screen where the click occurred.
	 * @param y the position on the screen where the click occurred.
	 * @return The DialogOption for the button found, if any, null otherwise.
	 */
	public DialogOption getOptionAtCoordinate(int x, int y) {
		// Regular options are tested before the close box, so an overlapping option wins.
		for (int i=0;i<getNrofEntries();i++) {
			if (getEntry(i).menuEntryBounds.isPointInside(x, y)) {
				return getEntry(i);
			}
		}
		if (this.closeBoxOption.menuEntryBounds.isPointInside(x, y)) {
			return this.closeBoxOption;
		}
		return null;
	}

	
}
