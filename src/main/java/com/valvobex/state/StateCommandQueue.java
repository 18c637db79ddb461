/*
 * Contract for handlers offered each server command; returning true claims it.
 */
package com.valvobex.state;

import com.valvobex.communication.CommandFromServer;

public interface StateCommandQueue {

    public boolean receivedUpdateCommand(CommandFromServer command);
}
