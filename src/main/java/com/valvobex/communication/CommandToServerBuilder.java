/*
 * Collects a command's payload through a DataOutputStream over an in-memory byte array, then build
 * pairs those bytes with the id in a CommandToServerImpl that writes id, length and data into a
 * ByteBuffer. Write methods log and swallow IOExceptions instead of throwing. build closes the
 * builder, so each builder yields exactly one command and a second build throws
 * IllegalStateException. The static factories cover commands with no payload or a single byte.
 */
package com.valvobex.communication;

import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Class for creating a {@link CommandToServer}.
 */
public class CommandToServerBuilder implements Closeable {
	private static final Logger LOG = LoggerFactory.getLogger(CommandToServerBuilder.class);
	private CommandToServerId id;
	private ByteArrayOutputStream byteArrayOutputStream;
	private DataOutputStream dataOutputStream;

	/**
	 * The size only sets the starting capacity; the byte array grows as more is written.
	 */
	public CommandToServerBuilder(CommandToServerId id, int initialBufferSize) {
		this.id = id;
		byteArrayOutputStream = new ByteArrayOutputStream(initialBufferSize);
		dataOutputStream = new DataOutputStream(byteArrayOutputStream);
	}

	/**
	 * Writes must come before build, because build nulls the streams and any later write would
	 * fail outside the catch.
	 */
	public void writeBytes(byte[] value) { 
		try {
			dataOutputStream.write(value);
		} catch (IOException e) {
			LOG.error("Could not write byte[] value {}: {}", value, e.getMessage());
		}
	}

	public void writeString(String value, boolean appendTerminator) {
		try {
			CommandUtils.writeString(dataOutputStream, value, appendTerminator);
		} catch (IOException e) {
			LOG.error("Could not write byte[] value {}: {}", value, e.getMessage());
		}
	}
	
  /**
   * Keeps the low 8 bits, so 300 is written as 44 (300 - 256).
   */
  public void writeByte(int value) {
  	try {
			dataOutputStream.writeByte((byte) (value & 0xFF));
		} catch (IOException e) {
			LOG.error("Could not write byte value {}: {}", value, e.getMessage());
		}
  }

  /**
   * Keeps the low 16 bits and writes them big-endian, so 70000 becomes 4464 (70000 - 65536).
   */
  public void writeShort(int value) {
  	try {
			dataOutputStream.writeShort((short) (value & 0xFFFF));
		} catch (IOException e) {
			LOG.error("Could not write short value {}: {}", value, e.getMessage());
		}
  }

  /**
   * Four bytes, big-endian, as DataOutputStream always writes.
   */
  public void writeInt(int value) {
  	try {
			dataOutputStream.writeInt(value);
		} catch (IOException e) {
			LOG.error("Could not write int value {}: {}", value, e.getMessage());
		}
  }

  public void writeLong(long value) {
  	try {
			dataOutputStream.writeLong(value);
		} catch (IOException e) {
			LOG.error("Could not write long value {}: {}", value, e.getMessage());
		}
  }

	public CommandToServer build() {
		if (byteArrayOutputStream == null) {
			throw new IllegalStateException("CommandBuilder has already closed.");
		}
		byte[] data = null;
		// An empty payload gives null data, which printCommandTo treats like an empty array and
		// writes as length 0.
		if (byteArrayOutputStream.size() > 0) {
			data = byteArrayOutputStream.toByteArray();
		}
		// Closing nulls both streams, which is what makes this builder single-use.
		this.close(); // reset streams;
		return new CommandToServerImpl(id, data);
	}

	@Override
	public void close() {
		try {
			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
			dataOutputStream = null;
			byteArrayOutputStream = null;
		} catch (IOException e) {
			LOG.error("Could not close streams: {}", e.getMessage(), e);
		}
	}

	//------------------------------------------------------------------
	// Factory to create commands without builder
	//------------------------------------------------------------------
	
  public static CommandToServer createCommandWithoutData(CommandToServerId id) {
  	CommandToServerBuilder commandBuilder = null;
  	try {
  		commandBuilder = new CommandToServerBuilder(id, 0);
  		return commandBuilder.build();
  	} finally {
  		// Closing again after build is harmless because close skips the streams it has already
  		// nulled.
  		if (commandBuilder != null) {
  			commandBuilder.close();
  		}
  	}
  }
  
  public static CommandToServer createCommandWithSingleByteData(CommandToServerId id, byte data) {
  	CommandToServerBuilder commandBuilder = null;
  	try {
  		commandBuilder = new CommandToServerBuilder(id, 1);
  		// The byte widens to an int with sign extension and is masked back, so -1 is still written
  		// as 0xFF.
  		commandBuilder.writeByte(data);
  		return commandBuilder.build();
  	} finally {
  		if (commandBuilder != null) {
  			commandBuilder.close();
  		}
  	}
  }
  
	//------------------------------------------------------------------
	// Implementation
	//------------------------------------------------------------------
	
	private static class CommandToServerImpl implements CommandToServer {
		private CommandToServerId id;
		private byte[] data;

		private CommandToServerImpl(CommandToServerId id, byte[] data) {
			this.id = id;
			this.data = data;
		}
		
		/** Print the command to given buffer */
		@Override
		public void printCommandTo(ByteBuffer buffer) throws BufferOverflowException {
			// write command id, data length and data
			buffer.putShort((short) this.id.getId());
			// Layout is a 2-byte id, a 2-byte length, then the data, in the buffer's byte order.
			// For example, LOGIN_ACCOUNT with 3 data bytes gives 00 43 00 03 followed by the data
			// under the default big-endian order. A buffer without room throws
			// BufferOverflowException to the caller.
			if (data == null || data.length == 0) {
				// nothing to write, only a data length of 0
				buffer.putShort((short) 0);
			} else {
				// The length is stored in 16 bits, so it only describes payloads that fit in a
				// short.
				buffer.putShort((short) data.length);
				buffer.put(data);
			}
		}

		@Override
		public CommandToServerId getId() {
			return id;
		}
	}

}
