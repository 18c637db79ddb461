/*
 * Checks the bytes that commands to the server print: a two-byte id, a two-byte length, then the
 * data. CommandUtils adds prefixes and markers for chat, replies and joins.
 */
package com.valvobex.communication;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CommandToServerBuilderTest {

	private static byte[] printed(CommandToServer command) {
		// 100 bytes fits every frame here, and only the bytes up to the buffer's position are
		// returned.
		ByteBuffer buffer = ByteBuffer.allocate(100);
		command.printCommandTo(buffer);
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	@Test
	void framesCarryTheShortIdAndShortLengthBeforeTheData() {
		// MOVE_STOP is id 56 with length 0; MOVE_ONCE is id 54 with length 1 and the data byte 3.
		assertArrayEquals(new byte[] {0, 56, 0, 0}, printed(CommandToServerBuilder.createCommandWithoutData(CommandToServerId.MOVE_STOP)));
		assertArrayEquals(new byte[] {0, 54, 0, 1, 3}, printed(CommandToServerBuilder.createCommandWithSingleByteData(CommandToServerId.MOVE_ONCE, (byte) 3)));
	}

	@Test
	void chatShoutsGetTheShoutPrefixUnlessTheyAreCommands() {
		// A shout adds "/x " to the text, so the length is 3 + 2 = 5. Text that starts with / goes
		// out unchanged even when shouted.
		assertArrayEquals(new byte[] {0, 57, 0, 5, '/', 'x', ' ', 'h', 'i'}, printed(CommandUtils.createUserCommand("hi", true)));
		assertArrayEquals(new byte[] {0, 57, 0, 4, '/', 'w', 'h', 'o'}, printed(CommandUtils.createUserCommand("/who", true)));
		assertArrayEquals(new byte[] {0, 57, 0, 2, 'h', 'i'}, printed(CommandUtils.createUserCommand("hi", false)));
	}

	@Test
	void characterRepliesAndJoinsCarryTheirMarkers() {
		// The data is 1, then the int 2 as four big-endian bytes, then "bo": 1 + 4 + 2 = 7. With
		// the flag true, the login reply puts 'c' before the name.
		assertArrayEquals(new byte[] {0, 53, 0, 7, 1, 0, 0, 0, 2, 'b', 'o'}, printed(CommandUtils.createReplyCreateCharCommand(2, "bo")));
		assertArrayEquals(new byte[] {0, 53, 0, 3, 'c', 'b', 'o'}, printed(CommandUtils.createReplyLoginCommand("bo", true)));
		// A join without a name sends a single 0; a join with a name sends 1 and then the name.
		assertArrayEquals(new byte[] {0, 52, 0, 1, 0}, printed(CommandUtils.createJoinGameCommand(null)));
		assertArrayEquals(new byte[] {0, 52, 0, 3, 1, 'b', 'o'}, printed(CommandUtils.createJoinGameCommand("bo")));
	}

	@Test
	void aBuilderBuildsOnce() {
		CommandToServerBuilder builder = new CommandToServerBuilder(CommandToServerId.REPLY, 1);
		builder.build();
		// A second build on the same builder throws.
		assertThrows(IllegalStateException.class, builder::build);
	}
}
