package com.valvobex.communication;

/**
 * A class that indicates whether or not the communication is running.
 * This is used to implement a sub set of the methods of the {@link com.valvobex.communication.DarkfireCommunicationRunnable} class.
 *
 */
public interface CommunicationRunningIndicator {

    /**
     * Check if running.
     * @return true if running, false otherwise.
     */
    public boolean isRunning();
}
