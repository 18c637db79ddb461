/*
 * Checks the MD5 hex form against the well-known digest of abc, and an AES ECB round trip.
 */
package com.valvobex.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SecurityUtilsTest {

	@Test
	void md5IsWrittenAsLowerCaseHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.getMd5Hash("abc"));
	}

	@Test
	void encryptionPadsWithZerosToWholeBlocksAndDecryptsWithTheSameKey() throws Exception {
		// 17 bytes fill one 16-byte block and start another, padded with 15 zeros to 32 bytes; a
		// 15-byte cipher is not whole blocks and decrypts to null.
		byte[] cipher = SecurityUtils.aesEncryptEcb("seventeen letters".getBytes("ISO-8859-1"), "key");
		assertEquals(32, cipher.length);
		byte[] plain = SecurityUtils.aesDecryptEcb(cipher, "key");
		assertEquals("seventeen letters", new String(plain, 0, 17, "ISO-8859-1"));
		assertArrayEquals(new byte[15], java.util.Arrays.copyOfRange(plain, 17, 32));
		assertNull(SecurityUtils.aesDecryptEcb(new byte[15], "key"));
	}
}
