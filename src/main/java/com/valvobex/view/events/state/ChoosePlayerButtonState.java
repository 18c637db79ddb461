package com.valvobex.view.events.state;

import com.valvobex.communication.CommandToServer;
import com.valvobex.communication.CommandUtils;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.QueryButton;

/**
 * This state keeps the player selection and player deletion buttons and
 * executes the matching action when a button has been pressed.
 */
public class ChoosePlayerButtonState extends AbstractClickableAreaState<ChoosePlayerButtonState.ChoosePlayerButtonAction> {
	public static final Logger LOG = LoggerFactory.getLogger(ChoosePlayerButtonState.class);

	/**
	 * Constructs the player button state.
	 */
	public ChoosePlayerButtonState() {
		// Selection and deletion buttons share one pool of 30.
		super(ChoosePlayerButtonAction.class, 30);
	}


	/**
	 * Register a new profile selection button, associating a name with it.
	 * @param buttonBounds The bounds of the button.
	 * @param name The name of the profile to display for this button.
	 */
	public void registerProfileSelectionButton(Rect buttonBounds, String name) {
		ChoosePlayerButtonAction entry = addNewEntry();
		if (entry != null) {
			// The flag must be reset explicitly because a reused entry may previously have been a
			// deletion button.
			entry.delete = false;
			entry.name=name;
			entry.buttonBounds.set(buttonBounds);
		} else {
			// Logs the count the rejected button would have had.
			LOG.error("Too many profile selection buttons: {}", getNrofEntries() + 1);
		}
	}


	/**
	 * Register a new profile delete button, associating a name with it.
	 * @param buttonBounds The bounds of the button.
	 * @param name The name of the profile to delete.
	 */
	public void registerProfileDeletionButton(Rect buttonBounds, String name) {
		ChoosePlayerButtonAction entry = addNewEntry();
		if (entry != null) {
			// Name and bounds are overwritten, so nothing from a previous use of the pooled entry
			// survives.
			entry.delete = true;
			entry.name = name;
			entry.buttonBounds.set(buttonBounds);
		} else {
			LOG.error("Too many profile deletion buttons: {}", getNrofEntries() + 1);
		}
	}


	/**
	 * This method finds the profile selection or profile deletion button at the position given and
	 * returns the appropriate QueryButton.
	 * @param x the position on the screen where the click occurred.
	 * @param y the position on the screen where the click occurred.
	 * @return The QueryButton for the button found, if any, null otherwise.
	 */
	public QueryButton getButtonAtCoordinate(int x, int y) {
		// Where bounds overlap, the earliest registered button wins.
		for (int i=0;i<getNrofEntries();i++) {
			if (getEntry(i).buttonBounds.isPointInside(x, y)) {
				return getEntry(i);
			}
		}
		return null;
	}


	/**
	 * Being static and public, the class gets a public implicit no-argument constructor, which the
	 * reflective pool needs.
	 */
	public static class ChoosePlayerButtonAction implements QueryButton {
		private final Rect buttonBounds = new Rect();
		private String name;
		private boolean delete;

		@Override
		public Rect getButtonBounds() {
			return buttonBounds;
		}

		/**
		 * Choose the player. Either selects the player and sends player selection command
		 * to server or sends delete profile command to server.
		 * @param darkfireCommunicationService the communication service to send the commands to the server.
		 */
		@Override
		public void executeButton(DarkfireCommunicationService darkfireCommunicationService) {
			// Both branches tell the query state that a reply was sent, but only after the command
			// is enqueued.
			if (delete) {
				LOG.info("deleting player profile: {}", name);
				CommandToServer commandToServer = CommandUtils.createDeleteProfileCommand(name);
				darkfireCommunicationService.enqueueCommandToSend(commandToServer);
				darkfireCommunicationService.getServerGameState().getQueryState().notifyReplySent();
			} else {
				LOG.info("selected player profile: {}", name);
				CommandToServer commandToServer = CommandUtils.createJoinGameCommand(name);
				darkfireCommunicationService.enqueueCommandToSend(commandToServer);
				darkfireCommunicationService.getServerGameState().getQueryState().notifyReplySent();
			}
		}
	}
}
