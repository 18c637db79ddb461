package com.valvobex.state;

public interface MessageState {

    /**
     * Ring capacity; once 300 messages are held, the oldest is overwritten.
     */
    int MESSAGE_BUFFER_SIZE = 300;
    
    /** The index starts at 0 with the most recent message. */
    Message getMessage(int index);

    int getNrofMessages();

}
