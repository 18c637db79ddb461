/*
 * One character of an account, filled from a server stream by read; the name stays empty until
 * then.
 */
package com.valvobex.state;

import com.valvobex.communication.CommandDataInputStream;

import java.io.IOException;

/**
 * Describes a player character of the user account: its level, face and name.
 */
public class UserAccountPlayerProfile {

    private int level;
    private int faceId;
    private String name = "";

    /**
     * Reads the level as an unsigned short, the face as an int, then the name bounded to 100.
     */
    public void read(CommandDataInputStream commandDataInputStream) throws IOException {
        level = commandDataInputStream.readUShort();
        faceId = commandDataInputStream.readInt();
        // Bit 0x20000 is cleared from the face id.
        faceId &= ~0x20000;
        name = commandDataInputStream.readString(100);
        if (name == null) {
            name = "?";
        }
    }

    public String getName() {
        return name;
    }

    public int getFaceId() {
        return faceId;
    }

    public int getLevel() {
        return level;
    }
}
