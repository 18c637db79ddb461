/*
 * Checks the LOGIN_ACCOUNT command that UserAccountSettings builds for a fixed challenge, and the
 * parsing and deletion of the player profile list. Local files are deleted before each test, so
 * loadFromFileOrCreateNew starts from a new account, and writeToDisk followed by a second load
 * gives a stored one.
 */
package com.valvobex.state;

import com.valvobex.ClientHarness;
import com.valvobex.HeadlessGdx;
import com.valvobex.communication.CommandDataInputStream;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.communication.CommandToServer;
import com.valvobex.utils.SecurityUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserAccountSettingsTest {
	private static final byte[] CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

	@BeforeAll
	static void files() {
		HeadlessGdx.installImmediateApp();
	}

	@BeforeEach
	void noAccountFile() {
		ClientHarness.deleteLocalFiles();
	}

	/** The payload of the login command after its fixed part (version, type, 0, id, checksum). */
	private static ByteBuffer passwordPart(UserAccountSettings settings) throws Exception {
		settings.setAuthChallenge(CHALLENGE);
		CommandToServer command = settings.createLoginAccountCommand(new byte[16]);
		ByteBuffer frame = ByteBuffer.allocate(200);
		command.printCommandTo(frame);
		frame.flip();
		// Skips the 4-byte command header, the two ints and the zero byte to reach the account id;
		// the 16 checksum bytes after it are skipped too, leaving the buffer at the password mode
		// byte.
		frame.position(4 + 4 + 4 + 1);
		assertEquals(settings.getAccountUniqueId(), frame.getLong());
		frame.position(frame.position() + 16);
		return frame;
	}

	@Test
	void aNewAccountSendsItsPasswordEncryptedAndAStoredOneItsHash() throws Exception {
		UserAccountSettings settings = new UserAccountSettings();
		settings.loadFromFileOrCreateNew();
		assertTrue(settings.isCreatedNotPersistedOnServer());
		ByteBuffer newAccount = passwordPart(settings);
		// A new account sends mode 0, a short length and the password encrypted under the
		// challenge.
		assertEquals(0, newAccount.get());
		byte[] encrypted = new byte[newAccount.getShort()];
		newAccount.get(encrypted);
		assertArrayEquals(SecurityUtils.aesEncryptEcb(settings.getAccountPassword(), CHALLENGE), encrypted);

		settings.writeToDisk();
		UserAccountSettings stored = new UserAccountSettings();
		stored.loadFromFileOrCreateNew();
		// The reloaded account is no longer flagged as new and keeps its id and the accepted
		// terms.
		assertFalse(stored.isCreatedNotPersistedOnServer());
		assertTrue(stored.isTermsAccepted());
		assertEquals(settings.getAccountUniqueId(), stored.getAccountUniqueId());
		ByteBuffer existing = passwordPart(stored);
		// A stored account sends mode 1 and a 16-byte MD5 of the challenge followed by the
		// password's ISO-8859-1 bytes, which is rebuilt below the same way.
		assertEquals(1, existing.get());
		byte[] hash = new byte[16];
		existing.get(hash);
		byte[] password = settings.getAccountPassword().getBytes("ISO-8859-1");
		byte[] hashed = Arrays.copyOf(CHALLENGE, CHALLENGE.length + password.length);
		System.arraycopy(password, 0, hashed, CHALLENGE.length, password.length);
		assertArrayEquals(SecurityUtils.getMd5HashBytes(hashed), hash);
	}

	@Test
	void aDeletedProfileLeavesTheList() throws Exception {
		UserAccountSettings settings = new UserAccountSettings();
		// A profile list is count 2, then per profile a short level, an int face and a
		// zero-terminated name; 0x20005 is read as face 5.
		byte[] list = HeadlessGdx.payload(out -> {
			out.writeByte(2);
			out.writeShort(3);
			out.writeInt(0x20005);
			out.write("ann\0".getBytes());
			out.writeShort(1);
			out.writeInt(6);
			out.write("bob\0".getBytes());
		});
		assertEquals(2, settings.parsePlayerProfileList(new CommandDataInputStream(new CommandFromServer(null, CommandFromServerId.FACES_UPDATE, list))));
		assertEquals(5, settings.getProfileList().get(0).getFaceId());

		// A PROFILE_SELECT payload of byte 0 and an unterminated name removes that profile,
		// leaving bob.
		settings.notifyPlayerProfileDeleted(new CommandDataInputStream(new CommandFromServer(null, CommandFromServerId.PROFILE_SELECT, new byte[] {0, 'a', 'n', 'n'})));
		assertEquals(1, settings.getProfileList().size());
		assertEquals("bob", settings.getProfileList().get(0).getName());
	}
}
