/*
 * Saves and loads a locally kept account record: account id, server id, password and email.
 * Writing serialises these fields, prefixes them with their length and MD5 digest, AES-encrypts
 * the whole block in ECB mode with the class's key constant, and stores the cipher behind a small
 * header. Reading walks the same layers in reverse: it checks the header's cipher length,
 * decrypts, skips the length and digest, and rebuilds the data object. Errors are reported as
 * UserAccountIOException.
 */
package com.valvobex.state;

import com.badlogic.gdx.files.FileHandle;
import com.valvobex.communication.CommandUtils;
import com.valvobex.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides utility methods to read and write the user account file for existing accounts kept locally on the client
 *
 */
public class UserAccountFileIO {
    /**
     * Marker written as the first int of every account file.
     */
    public static final int ACCOUNT_FILE_ID = 526253845;
    /**
     * Written as the first field of the plain account data.
     */
    public static final int ACCOUNT_FORMAT_VERSION = 1;
    /**
     * On read, a cipher length that is not a multiple of this is rejected.
     */
    private static final int AES_BLOCK_SIZE = 16;
    private static final String ACCOUNT_FILE_ENCRYPTION_KEY = "ACCOUNT_FILE_KEY_PLACEHOLDER";

    public static boolean writeUserAccountFile(FileHandle file, UserAccountFileData userAccountFileData) throws UserAccountIOException {

        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            try (DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
                dataOutputStream.writeInt(UserAccountFileIO.ACCOUNT_FORMAT_VERSION);
                dataOutputStream.writeLong(userAccountFileData.getAccountId());
                dataOutputStream.writeInt(userAccountFileData.getServerId());
                CommandUtils.writeString(dataOutputStream, userAccountFileData.getPassword(), true);
                CommandUtils.writeString(dataOutputStream, userAccountFileData.getEmail(), true);
                // Snapshot of the plain fields, taken after all five writes so that the digest and
                // the length cover them all.
                byte[] accountDataBytes = byteArrayOutputStream.toByteArray();

                byte[] md5HashBytes = SecurityUtils.getMd5HashBytes(accountDataBytes);

                try (ByteArrayOutputStream byteArrayOutputStreamWithMD5 = new ByteArrayOutputStream()) {
                    try (DataOutputStream dataOutputStreamWithMD5 = new DataOutputStream(byteArrayOutputStreamWithMD5)) {
                        // Plain block layout: a 4-byte length, a 16-byte MD5 digest, then the
                        // fields. The reader skips 20 bytes to reach the fields.
                        dataOutputStreamWithMD5.writeInt(byteArrayOutputStream.size());
                        dataOutputStreamWithMD5.write(md5HashBytes);
                        dataOutputStreamWithMD5.write(accountDataBytes);
                        byte[] cipher = SecurityUtils.aesEncryptEcb(byteArrayOutputStreamWithMD5.toByteArray(), ACCOUNT_FILE_ENCRYPTION_KEY);

                        // write(false) replaces any existing file instead of appending to it.
                        try (OutputStream fileOutputStream = file.write(false)) {
                            try (DataOutputStream dataFileOutputStream = new DataOutputStream(fileOutputStream)) {
                                // File layout: int marker, one reserved zero byte, int cipher
                                // length, then the cipher bytes.
                                dataFileOutputStream.writeInt(ACCOUNT_FILE_ID); //Write file identifier
                                dataFileOutputStream.writeByte(0); //Reserved byte

                                dataFileOutputStream.writeInt(cipher.length);
                                dataFileOutputStream.write(cipher);

                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including from encryption or the file system, is wrapped here;
            // otherwise the method only ever returns true.
            throw new UserAccountIOException(e.getMessage(), e);
        }
    }

    public static UserAccountFileData readUserAccountFile(FileHandle file) throws UserAccountIOException {
        // A missing file yields null rather than an exception.
        if (file.exists()) {
            try (InputStream fileInputStream = file.read()) {
                try (DataInputStream dataInputStream = new DataInputStream(fileInputStream)) {
                    dataInputStream.readInt(); //Discard file identifier
                    dataInputStream.read(); //Discard reserved byte
                    int cipherSize = dataInputStream.readInt();
                    // Only a positive multiple of the AES block size can be a valid cipher: 48
                    // passes, while 0 or 50 is rejected.
                    if ((cipherSize <= 0) || ((cipherSize % AES_BLOCK_SIZE) != 0)) {
                        throw new UserAccountIOException("Invalid cipher size " + cipherSize + ".");
                    }
                    byte[] cipher = new byte[cipherSize];
                    // Getting fewer bytes than the header promises, as with a truncated file, ends
                    // in an exception.
                    int nrofBytesRead = dataInputStream.read(cipher);
                    if (nrofBytesRead != cipherSize) {
                        throw new UserAccountIOException("Account file length " + nrofBytesRead + " does not match cipher size " + cipherSize + ".");
                    }
                    return decryptUserAccountCipher(cipher);
                }
            } catch (IOException e) {
                // UserAccountIOException is not an IOException, so the size errors above pass this
                // catch unchanged; only stream errors are wrapped here.
                throw new UserAccountIOException(e.getMessage(), e);
            }
        } else {
            return null;
        }
    }

    private static UserAccountFileData decryptUserAccountCipher(byte[] cipher) throws UserAccountIOException {
        try {
            byte[] userAccountDataString = SecurityUtils.aesDecryptEcb(cipher, ACCOUNT_FILE_ENCRYPTION_KEY);
            try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(userAccountDataString)) {
                try (DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream)) {
                    dataInputStream.skip(4 + 16); //Skip account data size and md5 hash bytes
                    dataInputStream.readInt(); //Skip account format version
                    long accountId = dataInputStream.readLong();
                    int serverId = dataInputStream.readInt();
                    // Strings are read with a bound of 60 each, in the order they were written:
                    // password first, then email.
                    String password = CommandUtils.readString(dataInputStream, 60);
                    String email = CommandUtils.readString(dataInputStream, 60);
                    return new UserAccountFileData(accountId, serverId, password, email);
                }
            }
        } catch (Exception e) {
            // Every decryption or parsing failure is reported with this prefix and the original
            // cause.
            throw new UserAccountIOException("Error decrypting user account file: " + e.getMessage(), e);
        }
    }

    /**
     * Checked exception this class uses to report read and write failures.
     */
    public static class UserAccountIOException extends Exception {
        public UserAccountIOException(String msg) {
            super(msg);
        }

        public UserAccountIOException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Holder of the four account fields that the read and write methods exchange.
     */
    public static class UserAccountFileData {
        private long accountId;
        private int serverId;
        private String password;
        private String email;

        public UserAccountFileData(long accountId, int serverId, String password, String email) {
            this.accountId = accountId;
            this.serverId = serverId;
            this.password = password;
            this.email = email;
        }

        public long getAccountId() {
            return accountId;
        }

        public int getServerId() {
            return serverId;
        }

        public String getPassword() {
            return password;
        }

        public String getEmail() {
            return email;
        }


    }
}
