/*
 * Holds one message slot, with its text, colour byte and nanosecond timestamp, which update
 * overwrites in place.
 */
package com.valvobex.state;

public class Message {

    private String text;
    private byte color;
    private long nanoTime;

    public String getText() {
        return text;
    }

    public byte getColor() {
        return color;
    }

    public long getNanoTime() {
        return nanoTime;
    }

    public void update(byte color, String text, long nanoTime) {
        this.color = color;
        this.text = text;
        this.nanoTime = nanoTime;
    }

    /**
     * Resets only the colour and text; the timestamp keeps its last value.
     */
    public void clear() {
        this.color = 0;
        this.text = null;
    }
    
}
