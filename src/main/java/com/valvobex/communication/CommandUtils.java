/*
 * Builds outgoing CommandToServer messages and reads or writes strings and unsigned integers in
 * the wire format, where each character takes one byte. Each create method opens a
 * CommandToServerBuilder, writes a short payload, returns build() and closes the builder in a
 * finally block, so the builder is closed even when writing throws. The static read and write
 * helpers work directly on Data streams and keep no state.
 */
package com.valvobex.communication;

import com.valvobex.utils.SecurityUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CommandUtils {

    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private CommandUtils() {
    }

    public static CommandToServer createReplyLoginCommand(String charName, boolean create) {
        CommandToServerBuilder commandBuilder = null;
        try {
            // The payload is a one-letter mode prefix followed by the name. For example,
            // create=true with "bob" gives "cbob" and false gives "lbob". Reassigning the
            // parameter means the prefixed length is what reaches the builder.
            charName = (create ? "c" : "l") + charName;
            commandBuilder = new CommandToServerBuilder(CommandToServerId.REPLY, charName.length());
            commandBuilder.writeString(charName, false);
            return commandBuilder.build();
        } finally {
            if (commandBuilder != null) {
                commandBuilder.close();
            }
        }
    }

    public static CommandToServer createReplyCreateCharCommand(int selectedTemplate, String charName) {
        CommandToServerBuilder commandBuilder = null;
        try {
            commandBuilder = new CommandToServerBuilder(CommandToServerId.REPLY, charName.length());
            // The payload is a 1 byte, then the template number as an int, then the name, in that
            // order.
            commandBuilder.writeByte(1);
            commandBuilder.writeInt(selectedTemplate);
            commandBuilder.writeString(charName, false);
            return commandBuilder.build();
        } finally {
            if (commandBuilder != null) {
                commandBuilder.close();
            }
        }
    }

    public static CommandToServer createJoinGameCommand(String charName) {
        CommandToServerBuilder commandBuilder = null;
        try {
            // A null name would fail on length(), so 1 is passed instead, and the null case is
            // then sent as a single 0 byte.
            commandBuilder = new CommandToServerBuilder(CommandToServerId.JOIN_GAME, (charName == null ? 1 : charName.length()));
            // Null and empty names both take this branch and send only the 0 byte. A non-empty
            // name sends a 1 byte followed by the name.
            if (charName == null || charName.length() == 0) { //no character name given
                commandBuilder.writeByte(0);
            } else { //join as character
                commandBuilder.writeByte(1);
                commandBuilder.writeString(charName, false);
            }
            return commandBuilder.build();
        } finally {
            if (commandBuilder != null) {
                commandBuilder.close();
            }
        }
    }

    public static CommandToServer createDeleteProfileCommand(String charName) {
        CommandToServerBuilder commandBuilder = null;
        try {
            commandBuilder = new CommandToServerBuilder(CommandToServerId.PROFILE_DELETE, charName.length());
            commandBuilder.writeString(charName, false);
            return commandBuilder.build();
        } finally {
            if (commandBuilder != null) {
                commandBuilder.close();
            }
        }
    }


    public static CommandToServer createReplyPasswordCommand(CommandFromServer authenticationChallengeCommand, String password) {
        CommandToServerBuilder commandBuilder = null;
        try {
            // Byte 0 of the challenge data is skipped and the rest is copied, so data {q, a, b}
            // yields {a, b}. Empty data gives length -1 and a NegativeArraySizeException.
            byte[] authenticationChallenge = new byte[authenticationChallengeCommand.getData().length - 1];
            for (int i = 1; i < authenticationChallengeCommand.getData().length; i++) {
                authenticationChallenge[i-1] = authenticationChallengeCommand.getData()[i];
            }
            byte[] valueToBeHashed = new byte[authenticationChallenge.length + password.length()];
            for (int i = 0; i < authenticationChallenge.length; i++) {
                valueToBeHashed[i] = authenticationChallenge[i];
            }
            // The hash input is the copied challenge followed by the password, each char cast to
            // one byte so only its low 8 bits count. Challenge {a, b} with "pw" hashes {a, b, 'p',
            // 'w'}.
            for (int i = 0; i < password.length(); i++) {
                valueToBeHashed[authenticationChallenge.length + i] = (byte) password.charAt(i);
            }
            String md5Hash = SecurityUtils.getMd5Hash(valueToBeHashed);
            // Only the hash string from SecurityUtils is put into the reply, not the password
            // itself.
            commandBuilder = new CommandToServerBuilder(CommandToServerId.REPLY, md5Hash.length());
            commandBuilder.writeString(md5Hash, false);
            return commandBuilder.build();
        } finally {
            if (commandBuilder != null) {
                commandBuilder.close();
            }
        }
    }

    public static CommandToServer createUserCommand(String message, boolean shout) {
        CommandToServerBuilder commandBuilder = null;
        try {
            // A shouted message that doesn't already start with a slash becomes a /x command, so
            // "hello" becomes "/x hello". Empty messages and messages such as "/say hi" pass
            // unchanged.
            if (shout && message.length() > 0 && message.charAt(0) != '/') { //insert implicitly shout
                message = "/x " + message;
            }
            commandBuilder = new CommandToServerBuilder(CommandToServerId.USERCOMMAND, message.length());
            commandBuilder.writeString(message, false);
            return commandBuilder.build();
        } finally {
            if (commandBuilder != null) {
                commandBuilder.close();
            }
        }
    }

    public static String readString(DataInputStream dataInputStream, int maxLength) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        byte b;
        int i = 0;
        // Reads up to and including the zero terminator, which is not appended. With maxLength 3,
        // "abc" followed by 0 returns "abc", while a fourth non-zero byte throws before it is
        // appended.
        while((b = dataInputStream.readByte()) != 0) {
            if (i >= maxLength) {
                throw new IOException("String larger that maxLength " + maxLength);
            }
            stringBuilder.append((char) b);
            ++i;
        }
        return stringBuilder.toString();
    }

    /**
     *
     * @param dataInputStream
     * @param exactLength the number of bytes to read
     * @return the converted string, but without zero terminator
     * @throws IOException if a zero byte is encountered within exactLength bytes, or if byte reading fails
     */
    public static String readStringWithoutTerminator(DataInputStream dataInputStream, int exactLength) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        byte b;
        // Reads exactly exactLength bytes, so an exactLength of 0 returns an empty string without
        // touching the stream.
        for(int i=0; i < exactLength; i++) {
            b = dataInputStream.readByte();
            if (b == 0) {
                throw new IOException("Zero byte encountered while reading string of length "+exactLength);
            }
            stringBuilder.append((char) b);
        }
        return stringBuilder.toString();
    }

    public static void writeString(DataOutputStream dataOutputStream, String value, boolean appendTerminator) throws IOException {
        // A null value writes no characters, but the terminator is still written when requested.
        if (value != null) {
            char c;
            for (int i = 0; i < value.length(); i++) {
                c = value.charAt(i);
                // Characters below 10 or above 255 are sent as '_' so that each char fits one byte
                // and no 0 appears inside the string. For example, "a\tb" (tab is 9) goes out as
                // "a_b".
                if (c < 10 || c > 255) {
                    c = '_';
                }
                dataOutputStream.write((byte) c);
            }
        }
        if (appendTerminator) {
            dataOutputStream.write(0);
        }
    }

    public static int readUChar(DataInputStream dataInputStream) throws IOException {
        // Masking maps the signed byte onto 0..255, so 0xFF, read as -1, returns 255.
        return dataInputStream.readByte() & 0xFF;
    }

    public static int readUShort(DataInputStream dataInputStream) throws IOException {
        // The same masking applies for 16 bits: a short read as -1 returns 65535.
        return dataInputStream.readShort() & 0xFFFF;
    }

    public static long readUInt(DataInputStream dataInputStream) throws IOException {
        // The long mask keeps the full unsigned 32-bit range: -1 returns 4294967295.
        return dataInputStream.readInt() & 0xFFFFFFFFL;
    }
}
