package com.valvobex.communication;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * A command to be sent to the server.
 */
public interface CommandToServer {
	/**
	 * Writes id, length and data; throws BufferOverflowException when the buffer lacks room.
	 */
	public void printCommandTo(ByteBuffer buffer) throws BufferOverflowException; 
	public CommandToServerId getId();
}
