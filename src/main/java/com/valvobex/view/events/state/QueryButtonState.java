/*
 * Resolves clicks on query dialog buttons and carries out the chosen button's action. Two button
 * slots are created once and refilled by registerButton after each clear, and one outside button
 * may also be registered. getButtonAtCoordinate tests the filled slots in order and then the
 * outside button. executeButton picks its behaviour from the query type and the button's action
 * id: it may reconnect, close the query, update account settings or queue a reply or login
 * command.
 */
package com.valvobex.view.events.state;

import com.valvobex.communication.CommandToServer;
import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.CommandToServerId;
import com.valvobex.communication.CommandUtils;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.QueryTypeId;
import com.valvobex.communication.ServerGameState;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.UserAccountSettings;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.QueryButton;
import com.valvobex.view.query.QueryScreenComponentChoosePlayer;
import com.valvobex.view.query.QueryScreenComponentTextField;
import com.valvobex.view.query.QueryScreenPainter;
import com.valvobex.view.query.TextInputProvider;

import java.util.List;

public class QueryButtonState {
	public static final Logger LOG = LoggerFactory
		.getLogger (QueryButtonState.class);

	/**
	 * At most two buttons (OK and Cancel) can be registered at a time.
	 */
	private final QueryButtonImpl[] queryButtons = new QueryButtonState.QueryButtonImpl[2];
	
	/**
	 * Optional custom button, null if none is registered.
	 */
	private QueryButton customButtonReference;
	
	/**
	 * Number of slots filled since the last clear; later slots keep older data but are not
	 * hit-tested.
	 */
	private int registeredQueryButtons;
	
	public QueryButtonState(
			final QueryScreenComponentChoosePlayer queryScreenComponentChoosePlayer,
			final QueryScreenPainter queryScreenPainter) {
		for (int i=0; i<queryButtons.length; i++) {
			queryButtons[i] = new QueryButtonImpl(queryScreenComponentChoosePlayer, queryScreenPainter);
		}
	}

	public void registerButton(
			final QueryTypeId queryTypeId,
			final List<TextInputProvider> textInputProviderList,
			final int actionId,
			final Rect buttonBounds) {
		if (registeredQueryButtons < QueryButtonState.this.queryButtons.length) {
			// Slots fill in order 0 then 1; a third registration before clear is logged and
			// dropped.
			QueryButtonImpl entry = QueryButtonState.this.queryButtons[registeredQueryButtons++];
			entry.queryTypeId = queryTypeId;
			entry.actionId = actionId;
			entry.textInputProviderList = textInputProviderList;
			entry.buttonBounds.set(buttonBounds);
		} else {
			LOG.error("Too many buttons: {}", registeredQueryButtons);
		}
	}
	
	public void registerCustomButton(
			final QueryButton customButtonReference) {
		this.customButtonReference = customButtonReference;
	}
	
	public void clear() {
		// Only the counter resets; slot contents are overwritten by the next registrations.
		registeredQueryButtons = 0;
		customButtonReference = null;
	}
	
	public QueryButton getButtonAtCoordinate(final int x, final int y) {
		for (int i=0; i<registeredQueryButtons; i++) {
			if (queryButtons[i].buttonBounds.isPointInside(x, y)) {
				return queryButtons[i];
			}
		}
		if (customButtonReference != null && customButtonReference.getButtonBounds().isPointInside(x, y)) {
			return customButtonReference;
		}
		return null;
	}
	
	public Rect getRectOfQueryButton(int index) {
		// With an outside button, index 0 is that button and index 1 maps to slot 0; without one,
		// indexes 0 and 1 map straight to the slots.
		if (index < 0 || index > 1) {
			return null;
		}
		if (customButtonReference != null) {
			if (index == 0) {
				return customButtonReference.getButtonBounds();
			} else {
				return queryButtons[index - 1].buttonBounds;
			}
		} else {
			return queryButtons[index].buttonBounds;
		}
	}
	
	public static class QueryButtonImpl implements QueryButton {
		private QueryTypeId queryTypeId;
		private int actionId;
		private List<TextInputProvider> textInputProviderList;
		private QueryScreenComponentChoosePlayer queryScreenComponentChoosePlayer;
		private QueryScreenPainter queryScreenPainter;
		private Rect buttonBounds;
		
		private QueryButtonImpl(
				final QueryScreenComponentChoosePlayer queryScreenComponentChoosePlayer,
				final QueryScreenPainter queryScreenPainter) {
			this.queryScreenComponentChoosePlayer = queryScreenComponentChoosePlayer;
			this.queryScreenPainter = queryScreenPainter;
			this.buttonBounds = new Rect();
		}
		
		@Override
		public Rect getButtonBounds() {
			return buttonBounds;
		}

		@Override
		public void executeButton(final DarkfireCommunicationService communicationService) {
			// The query type alone picks a branch, so a known type with a different action id does
			// nothing, except YES_NO_NEW_ACCOUNT, whose other action ids fall through to the
			// generic reply below.
			if (QueryTypeId.NOT_CONNECTED_ASK_RECONNECT == queryTypeId) {
				communicationService.startCommunicationThreadIfNotRunning();
			} else if (QueryTypeId.CHOOSE_SKILL_FOR_RUNE == queryTypeId) {
				if (actionId == 0) {
					// Cancel -> close the query
					communicationService.forceCloseQuery();
					queryScreenPainter.notifyQueryInactive();
				}
			} else if (QueryTypeId.NOT_CONNECTED_TERMS == queryTypeId) {
				// Only action id 1 accepts the terms, and only while game state exists.
				if (actionId == 1 && communicationService.getServerGameState() != null) {
					UserAccountSettings userAccountSettings = communicationService.getServerGameState().getUserAccountSettings();
					userAccountSettings.setTermsAcceptedTrue();
					// No command is sent here; the query is only closed.
					communicationService.forceCloseQuery();
					queryScreenPainter.notifyQueryInactive();
				}
			} else if (QueryTypeId.LOGIN == queryTypeId) {
				if (textInputProviderList != null && textInputProviderList.size() > 0) {
					String charName = textInputProviderList.get(0).getTextInput();
					// Action id 1 is passed as the boolean flag of the login reply.
					CommandToServer commandToServer = CommandUtils.createReplyLoginCommand(charName, actionId == 1);
					communicationService.enqueueCommandToSend(commandToServer);
				} else {
					LOG.error("No textInputProvider for login query.");
				}
			} else if (QueryTypeId.LOGIN_EXISTING_ACCOUNT == queryTypeId) {
				// Exactly two providers are required: account id first, password second.
				if (actionId == 1 && textInputProviderList != null && textInputProviderList.size() == 2) {
					String accountIdStr = textInputProviderList.get(0).getTextInput();
					String password = textInputProviderList.get(1).getTextInput();
					doLoginExistingAccount(communicationService, accountIdStr, password);
				}
				// Close the query, whether or not the login was attempted
				communicationService.forceCloseQuery();
				queryScreenPainter.notifyQueryInactive();
			} else if (QueryTypeId.WRONG_PWD == queryTypeId) {
				if (textInputProviderList != null && textInputProviderList.size() > 0) {
					String password = textInputProviderList.get(0).getTextInput();
					QueryScreenComponentTextField.updatePasswordAndRetryLogin(communicationService, password);
					communicationService.forceCloseQuery();
					queryScreenPainter.notifyQueryInactive();
				} else {
					LOG.error("No textInputProvider for password query.");
				}
			} else if (QueryTypeId.CREATE_CHAR_NAME == queryTypeId) {
				if (actionId == 0) {
					// Sending an empty reply here is intended as cancel:
					CommandToServer commandEmptyReply = CommandToServerBuilder.createCommandWithoutData(CommandToServerId.REPLY);
					communicationService.enqueueCommandToSend(commandEmptyReply);
				}
			} else if (QueryTypeId.CHOOSE_PLAYER_TO_LOGIN == queryTypeId) {
				if (actionId == 1) {
					// Closed before sending: the server answers with a new query that must not be cleared.
					communicationService.getServerGameState().getQueryState().notifyReplySent();
					communicationService.enqueueCommandToSend(CommandUtils.createJoinGameCommand(null));
				} else if (actionId == 2 && queryScreenComponentChoosePlayer != null) {
					// Action id 2 flips delete mode on the player chooser instead of replying.
					queryScreenComponentChoosePlayer.setDeleteMode(!queryScreenComponentChoosePlayer.isDeleteMode());
				}
			} else if (QueryTypeId.YES_NO_NEW_ACCOUNT == queryTypeId && actionId == 1) {
				LOG.info("Deleting old account file and creating a new one.");
				// The checksum is read before the account file is deleted and recreated, then used
				// for the new login command.
				byte[] facesChecksum = communicationService.getFacesManager().getFacesChecksum();
				UserAccountSettings userAccountSettings = communicationService.getServerGameState().getUserAccountSettings();
				userAccountSettings.deleteAccountFile();
				// Create an empty accountSettings object and store that in the file
				userAccountSettings.loadFromFileOrCreateNew();
				
				try {
					CommandToServer loginAccountCommand = userAccountSettings.createLoginAccountCommand(facesChecksum);
					communicationService.enqueueCommandToSend(loginAccountCommand);
				} catch (Exception e) {
					// A failure building the login command is logged, so the button press does not
					// throw.
					LOG.error("Failed to create login account command: {}", e.getMessage(), e);
				}
			} else {
				CommandToServerBuilder builder = null;
				try {
					// TEXT_INPUT_ONLY replies with the first provider's text; all other types
					// reply with the action id as one byte, so only its low 8 bits are sent.
					builder = new CommandToServerBuilder(CommandToServerId.REPLY, 20);
					if (QueryTypeId.TEXT_INPUT_ONLY == queryTypeId) {
						builder.writeString(textInputProviderList.get(0).getTextInput(), false);
					} else {
						builder.writeByte((byte)actionId);
					}
					communicationService.enqueueCommandToSend(builder.build());
				} finally {
					if (builder != null) {
						builder.close();
					}
				}
			}
		}
		
		private void doLoginExistingAccount(
				final DarkfireCommunicationService communicationService,
				final String accountIdStr,
				final String password) {
			long accountId = 0L;
			try {
				// The id is read as hex, so "1a" gives 26; text that does not parse leaves 0 and
				// no login is tried.
				accountId = Long.parseLong(accountIdStr, 16);
			} catch (NumberFormatException e) {
				LOG.info("Account id '{}' is not a hex string.", accountIdStr);
			}
			// Zero or negative ids, such as "-5", and empty passwords are rejected.
			if (accountId > 0L && password != null && password.length() > 0) {
				ServerGameState serverGameState = communicationService.getServerGameState();
				if (serverGameState != null) {
					UserAccountSettings userAccountSettings = serverGameState.getUserAccountSettings();
					if (userAccountSettings != null) {
						// The query is closed before the account file is written and the
						// connection is started.
						communicationService.forceCloseQuery();
						// Writes the file and updates the userAccountSettings
						userAccountSettings.updateWithExistingAccountDataAndWriteFile(accountId, password);
						communicationService.startCommunicationThreadIfNotRunning();
					}
				}
			}
		}
	}
}
