package com.valvobex.communication;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Specialized {@link DataInputStream} for parsing a command from server.
 */
public class CommandDataInputStream extends DataInputStream {

	/**
	 * Opens an input stream for reading a {@link CommandFromServer}.
	 * @param command The command
	 */
	public CommandDataInputStream(CommandFromServer command) {
		// The command must carry data: commands with length 0 hold null, and ByteArrayInputStream
		// throws NullPointerException on null.
		super(new ByteArrayInputStream(command.getData()));
	}

	/**
	 * Read string from stream, specialized version that
	 * can handle 0-terminated strings.
	 *  
	 * @param maxLength Maximum length of the string including the string terminator.
	 */
	public String readString(int maxLength) throws IOException {
		return CommandUtils.readString(this, maxLength);
	}

	/**
	 * Read string from stream consisting of exactly 'exactLength' characters.
	 * These chars may contain a string terminator but don't need to have one
	 * (in case the whole char region is used).
	 *  
	 * @param exactLength Length of the string region including string terminator. 
	 */
	public String readStringWithoutTerminator(int exactLength) throws IOException {
		return CommandUtils.readStringWithoutTerminator(this, exactLength);
	}

	/**
	 * Reads an unsigned byte (8 bits) from the stream.
	 * @throws IOException 
	 */
	public int readUChar() throws IOException {
		return CommandUtils.readUChar(this);
	}

	/**
	 * Reads an unsigned short (16 bits) from the stream.
	 * @throws IOException 
	 */
	public int readUShort() throws IOException {
		return CommandUtils.readUShort(this);
	}

	/**
	 * Reads an unsigned int (32 bits) from the stream. Result
	 * needs to be a positive long value.
	 * @throws IOException 
	 */
	public long readUInt() throws IOException {
		// Returned as long because unsigned 32-bit values exceed int range, e.g. 0xFFFFFFFF reads
		// as 4294967295.
		return CommandUtils.readUInt(this);
	}

}
