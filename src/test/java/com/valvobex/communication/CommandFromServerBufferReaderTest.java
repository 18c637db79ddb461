/*
 * Feeds byte chunks to the server-command reader through its read callback and records each
 * command it decodes. A frame is a length byte that counts the id byte plus the data, then the id,
 * then the data. A first byte of 251 is followed by a two-byte big-endian length instead.
 */
package com.valvobex.communication;

import com.valvobex.HeadlessGdx;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CommandFromServerBufferReaderTest {
	private final List<CommandFromServer> executed = new ArrayList<>();
	/**
	 * The callback only records each command, so the list holds them in the order they were
	 * executed.
	 */
	private final CommandFromServerBufferReader reader = new CommandFromServerBufferReader(null,
			(id, command) -> executed.add(command));

	@BeforeAll
	static void logging() {
		HeadlessGdx.installImmediateApp();
	}

	/** Reads the chunks one call after the other, as they arrive on the socket. */
	private void receive(byte[]... chunks) throws IOException {
		Deque<byte[]> pending = new ArrayDeque<>(Arrays.asList(chunks));
		// Keeps calling the reader until every chunk has been handed over.
		while (!pending.isEmpty()) {
			reader.readDataFromSocketAndExecuteCommandsWhenComplete(buffer -> {
				// Returns 0 once no chunk is left, as a read that delivered nothing.
				if (pending.isEmpty()) {
					return 0;
				}
				byte[] chunk = pending.poll();
				buffer.put(chunk);
				return chunk.length;
			});
		}
	}

	@Test
	void framesSplitAcrossReadsAndSharingAReadAreDecodedInOrder() throws IOException {
		// MESSAGE "hi" (length 1 + 3), an empty DEATH (length 1), MAP [9] split inside its header
		receive(new byte[] {4, 2, 0, 'h'}, new byte[] {'i', 1, 8, 2}, new byte[] {1, 9});

		assertEquals(3, executed.size());
		assertEquals(CommandFromServerId.MESSAGE, executed.get(0).getId());
		assertArrayEquals(new byte[] {0, 'h', 'i'}, executed.get(0).getData());
		assertEquals(CommandFromServerId.DEATH, executed.get(1).getId());
		assertNull(executed.get(1).getData());
		assertArrayEquals(new byte[] {9}, executed.get(2).getData());
	}

	@Test
	void longFramesUseTheTwoByteLengthAndUnknownIdsAreSkipped() throws IOException {
		byte[] frame = new byte[4 + 300];
		frame[0] = (byte) 251;
		frame[1] = (byte) (301 >> 8);
		frame[2] = (byte) (301 & 0xff);
		frame[3] = 4; // ITEMS
		frame[303] = 42;
		// In {2, 99, 7} the id 99 is unknown, so its one data byte is skipped and no command is
		// recorded.
		receive(new byte[] {2, 99, 7}, frame);

		assertEquals(1, executed.size());
		assertEquals(CommandFromServerId.ITEMS, executed.get(0).getId());
		// 301 is the id byte plus 300 data bytes, so frame[303] becomes data index 299.
		assertEquals(300, executed.get(0).getDataLength());
		assertEquals(42, executed.get(0).getData()[299]);
	}

	@Test
	void lengthBeyondTheBufferIsRejected() {
		// The header announces a length larger than the reader's buffer, which fails with an
		// IOException.
		assertThrows(IOException.class, () -> receive(new byte[] {(byte) 252, (byte) 0x80, 0, 0, 0, 1}));
	}
}
