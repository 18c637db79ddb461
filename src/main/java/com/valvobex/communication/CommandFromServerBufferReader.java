package com.valvobex.communication;

import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads commands from server asynchronously, commands will be
 * decoded from the stream and executed. Sometimes they need to be
 * executed asynchronously, without keeping the communication thread
 * waiting.
 */
public class CommandFromServerBufferReader {
	private static final Logger LOG = LoggerFactory.getLogger(CommandFromServerBufferReader.class);
	private final DarkfireCommunicationService darkfireCommunicationService;
	private final CommandFromServerExecutor commandFromServerExecutor;
	/** Buffer be able to do non-blocking reads */
	private final ByteBuffer readDataBuffer;
	/** First header byte (length or length marker) of the command read from stream, set to 0 when command was decoded. */
	private int readCommandIdFirstByte;
	/** Id of the command read from stream, set to 0 when command was decoded. */
	private int readCommandId;
	/** Expected length of the command read from stream, set to 0 when command was decoded. */
	private int readCommandLength;
	
	protected CommandFromServerBufferReader(DarkfireCommunicationService darkfireCommunicationService, CommandFromServerExecutor commandFromServerExecutor) {
		this.darkfireCommunicationService = darkfireCommunicationService;
		this.commandFromServerExecutor = commandFromServerExecutor;
		// Fixed 1,000,000-byte buffer; commands longer than its capacity are rejected below.
		this.readDataBuffer = ByteBuffer.allocateDirect(1000000);
	}

	/**
	 * Reads data from channel to the internal byteBuffer if data is available. 
	 * Parses data and executes a command when data read from channel is complete.
	 * 
	 * @param socketChannel The channel to read from
	 * @return the number of bytes read from the channel or negative if the channel
	 * is closed.  
	 * @see {@link java.nio.channels.ReadableByteChannel#read(ByteBuffer)}  
	 * @throws IOException when socket is closed prematurely or is in an invalid state.
	 */
	protected int readDataFromSocketAndExecuteCommandsWhenComplete(SocketChannelWrapper socketChannel) throws IOException {
		int nrofBytesRead;
		int nrofBytesReadTotal = 0;
	
		// Reads until read() returns 0 (no data available right now) or -1 (channel closed).
		while ((nrofBytesRead = socketChannel.read(readDataBuffer)) > 0) {
			nrofBytesReadTotal += nrofBytesRead;
			boolean commandCompleted;
			// One read can hold several commands, so decoding repeats as long as a command
			// completes.
			do {
				commandCompleted = false;
				// The buffer is kept in write mode, with position equal to bytes held; each
				// flip/compact pair consumes bytes and returns to write mode.
				if (readCommandIdFirstByte == 0 && readDataBuffer.position() > 0) {
					readDataBuffer.flip();				
					readCommandIdFirstByte = getUnsignedCharFrom(readDataBuffer);
					readDataBuffer.compact();
				}
				// The header size depends on the first byte: 1, 3 or 5 bytes.
				if (readCommandIdFirstByte != 0 && readCommandId == 0 && readDataBuffer.position() >= getScCommandHeaderSize(readCommandIdFirstByte)) {
					readDataBuffer.flip();
					// Read length
					if (readCommandIdFirstByte <= 250) {
						readCommandLength = readCommandIdFirstByte - 1;
					} else if (readCommandIdFirstByte == 251) { // Command length 251..65535
						readCommandLength = getUnsignedShortFrom(readDataBuffer) - 1;
					} else if (readCommandIdFirstByte == 252) { // Command length 65536..4294967295
						// Lengths above Integer.MAX_VALUE read as negative and fail the check
						// below.
						readCommandLength = getUnsignedIntFrom(readDataBuffer) - 1;
					}
					// Read commandId
					readCommandId = getUnsignedCharFrom(readDataBuffer);
					readDataBuffer.compact();
					if (readCommandLength < 0 || readCommandLength > readDataBuffer.capacity()) {
						throw new IOException("Invalid length " + readCommandLength + " of command with id " + readCommandId + " received.");
					}
				}
				if (readCommandId != 0 && readDataBuffer.position() >= readCommandLength) {
					byte[] data = null; 
					// A zero length yields a command with null data.
					if (readCommandLength > 0) {
						data = new byte[readCommandLength];
						readDataBuffer.flip();
						readDataBuffer.get(data);
						readDataBuffer.compact();
					}
					CommandFromServerId id = CommandFromServerId.getInstanceById(readCommandId);
					if (id != null) {
						CommandFromServer command = new CommandFromServer(darkfireCommunicationService, id, data);
						commandFromServerExecutor.executeCommandFromServer(id, command);
					} else {
						LOG.error("Received command of unknown id {}. Ignored.", readCommandId);
					}
					// Resetting the state makes the next loop pass start on a new header.
					readCommandIdFirstByte = 0;
					readCommandId = 0;
					readCommandLength = 0;
					commandCompleted = true;
				}	
			} while (commandCompleted);
		}
		// Returns -1 once the channel is closed, even if bytes were read earlier in this call.
		return nrofBytesRead < 0 ? nrofBytesRead : nrofBytesReadTotal;
	}

	/**
	 * @return length of the header in the input data stream. 
	 */
	private static int getScCommandHeaderSize(int readCommandIdFirstByte) {
		int headerSize = 1;
		// 251 is followed by a 2-byte length and 252 by a 4-byte length, hence 3 and 5 header
		// bytes.
		if (readCommandIdFirstByte == 251) { // Command length 251..65535
			headerSize = 3;
		} else if (readCommandIdFirstByte == 252) { // Command length 65536..4294967295
			headerSize = 5;
		}
		return headerSize;
	}

	private static int getUnsignedCharFrom(ByteBuffer buffer) {
    byte byteVal = buffer.get();
		return byteVal & 0xFF;
	}

	private static int getUnsignedShortFrom(ByteBuffer buffer) {
    int shortVal = buffer.getShort();
		// Maps the signed value back to unsigned, e.g. -1 becomes 65535.
		return shortVal < 0 ? 0x10000 + shortVal : shortVal;
	}

	private static int getUnsignedIntFrom(ByteBuffer buffer) {
    int intVal = buffer.getInt();
    // we cannot do anything with values of the length beyond signed int
		return intVal;
	}

	/**
	 * The executor decides whether a command runs on the communication thread or asynchronously.
	 */
	public interface CommandFromServerExecutor {
		void executeCommandFromServer(CommandFromServerId id, CommandFromServer commandFromServer);
	}

}
