package com.valvobex.communication;

import com.valvobex.faces.FacesManagerImpl;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.UserAccountSettings;

/**
 * A command sent from the server.
 */
public class CommandFromServer implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(CommandFromServer.class);
	
	private DarkfireCommunicationService darkfireCommunicationService;
	private CommandFromServerId id;
	private byte[] data;

	public CommandFromServer(DarkfireCommunicationService darkfireCommunicationService, CommandFromServerId id, byte[] data) {
		this.darkfireCommunicationService = darkfireCommunicationService;
		// Id is required, also because the error log in run() uses id.name().
		if (id == null) {
			throw new NullPointerException("Id parameter is null.");
		}
		this.id = id;
		this.data = data;
	}

	public CommandFromServerId getId() {
		return id;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public int getDataLength() {
		// Commands without payload hold null data and report length 0.
		return data == null ? 0 : data.length;
	}

	/**
	 * @return Creates a new input stream for parsing data of this
	 * command.
	 */
	public CommandDataInputStream getCommandDataInputStream() {
		return new CommandDataInputStream(this);
	}
	
	/**
	 * Exceptions are caught and logged, so a failing command never propagates to the thread that
	 * runs it.
	 */
	@Override
	public void run() {
		try {
			if (id == CommandFromServerId.AUTH_CHALLENGE) {
				LOG.info("Authentication challenge received, sending login account command.");
				FacesManagerImpl facesManager = darkfireCommunicationService.getFacesManager();
				
				// The checksum depends on the faces file, so the file is loaded first.
				facesManager.loadFacesFile();
				byte[] facesChecksum = facesManager.getFacesChecksum();
				UserAccountSettings userAccountSettings = darkfireCommunicationService.getServerGameState().getUserAccountSettings();
				// The challenge is stored before the login command is created from the same
				// settings.
				userAccountSettings.setAuthChallenge(data);
				CommandToServer loginAccountCommand = userAccountSettings.createLoginAccountCommand(facesChecksum);
				darkfireCommunicationService.enqueueCommandToSend(loginAccountCommand);
				
			} else if (id == CommandFromServerId.FACES_UPDATE) {
				// parse received faces update
				ServerGameState serverGameState = darkfireCommunicationService.getServerGameState();
				if (serverGameState != null) {
					UserAccountSettings userAccountSettings = serverGameState.getUserAccountSettings();
					if (userAccountSettings != null) {
						// User is logged-in, write to disk and produce profile selection query.
						if (userAccountSettings.isCreatedNotPersistedOnServer()) {
							// First login after account creation, store user account on filesystem.
							userAccountSettings.writeToDisk();
						}
						// Order matters: the profile list is read first, and the remaining
						// available() bytes are passed on as the faces part.
						try (CommandDataInputStream commandDataInputStream = this.getCommandDataInputStream()) {
					    // read profile list (might result in empty list when not yet used)
							int nrofPlayerProfiles = userAccountSettings.parsePlayerProfileList(commandDataInputStream);
							// read faces listed in this faces update
							darkfireCommunicationService.getFacesManager().processFacesUpdate(this, commandDataInputStream.available());
							// With no profiles, no selection query is started.
							if (nrofPlayerProfiles > 0) {
								// in case user is already existing, set player profile selection attribute
								serverGameState.getQueryState().startQueryChoosePlayerToLogin(userAccountSettings.getProfileList());
							}						
				    }
					}
				}
			} else if (id == CommandFromServerId.SENDING_IMAGE) {
				darkfireCommunicationService.getFacesManager().receiveImageData(this);
				
			} else if (id == CommandFromServerId.PROFILE_SELECT) {
				ServerGameState serverGameState = darkfireCommunicationService.getServerGameState();
				if (serverGameState != null) {
					UserAccountSettings userAccountSettings = serverGameState.getUserAccountSettings();
					if (userAccountSettings != null) {
						// Profile deletion is parsed only when more than one byte is present and
						// the first byte is 0; otherwise the query is just restarted.
						if (getDataLength() > 1 && data[0] == 0) {
							try (CommandDataInputStream commandDataInputStream = this.getCommandDataInputStream()) {
						    userAccountSettings.notifyPlayerProfileDeleted(commandDataInputStream);
						  }
						}
						// (re-)start query choose profile, possibly after deleting a profile
						serverGameState.getQueryState().startQueryChoosePlayerToLogin(userAccountSettings.getProfileList());
					}
				}
			}
		} catch (Exception e) {
			LOG.error("Unexpected error while executing command {}: {}", id.name(), e.getMessage(), e);
		}
	}

}
