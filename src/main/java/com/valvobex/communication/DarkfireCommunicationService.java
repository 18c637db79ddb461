/*
 * Operations the client uses on the server connection: starting and stopping the communication
 * thread, sending commands, and reading the managers and the game-state snapshot.
 */
package com.valvobex.communication;

import com.valvobex.faces.FacesManagerImpl;
import com.valvobex.faces.SystemImageManager;

public interface DarkfireCommunicationService {

    FacesManagerImpl getFacesManager();

    SystemImageManager getSystemImageManager();

    ServerGameState getServerGameState();

    void startCommunicationThreadIfNotRunning();

    boolean isCommunicationThreadRunning();

    void shutdownCommunicationAndClearState();

    void enqueueCommandToSend(CommandToServer command);

    void forceCloseQuery();
}
