package com.valvobex.state;

import com.badlogic.gdx.utils.TimeUtils;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

/**
 *  messages send from the server to the client
 */
public class MessageStateManagerImpl extends StateManager<MessageState> implements MessageState {

    private static final Logger LOG = LoggerFactory.getLogger(MessageStateManagerImpl.class);

    /**
     * Preallocated ring where lastMessageIndex points at the newest slot. nrofMessages counts up
     * and stops at the array length.
     */
    private final Message[] messageArray;

    private int lastMessageIndex;
    private int nrofMessages;
    
    public MessageStateManagerImpl() {
        super(MessageState.class);
        messageArray = new Message[MESSAGE_BUFFER_SIZE];
        // Initialize all the array elements
        for (int i = 0; i < messageArray.length; i++) {
            messageArray[i] = new Message();
        }
    }

    @Override
    public boolean receivedUpdateCommand(CommandFromServer command) {
        if (CommandFromServerId.MESSAGE != command.getId()) {
            return false;
        }
        // Byte 0 is the color, so at least two bytes are needed for any text. Short commands are
        // still claimed by returning true.
        if (command.getDataLength() <= 1) {
            LOG.error("Empty or too short message command - ignored.", command.getId().name());
        }
        else {
            updateStateByExecutingMessageCommand(command);
        }
        return true;
    }

    @Override
    public MessageState getState() {
        // we don't use the updateState() mechanism for this StateManager,
        // so we return 'this' as state object
        return this;
    }

    @Override
    protected void _updateState(MessageState newState) {
        // we don't use the updateState() mechanism for this StateManager
    }

    @Override
    public void clear() {
        super.clear();
        for (int i = 0; i < messageArray.length; i++) {
            messageArray[i].clear();
        }
        lastMessageIndex = 0;
        nrofMessages = 0;
    }

    private void updateStateByExecutingMessageCommand(CommandFromServer command) {
        byte[] data = command.getData();
        StringBuilder messageBuilder = new StringBuilder();
        for (int i = 1; i < data.length; i++) {
            // only add the non control characters
            // and keep the line break as a valid character
            char c = (char) (data[i] & 0xff);
            if (! Character.isISOControl(c) || '\n' == c) {
                messageBuilder.append(c);
            }
        }
        // message buffer is filled up circular (cycled)
        if (lastMessageIndex < messageArray.length -1) {
            lastMessageIndex++;
        }
        else {
            lastMessageIndex = 0;
        }
        if (nrofMessages < messageArray.length) {
            nrofMessages++;
        }
        messageArray[lastMessageIndex].update(data[0], messageBuilder.toString(), TimeUtils.nanoTime());
        LOG.info("Message (col={}) {}", messageArray[lastMessageIndex].getColor(), messageArray[lastMessageIndex].getText());
    }

    /**
     * Get a message from the circular buffer.
     *
     * @param index The index starts at 0 with the most recent message.
     */
    @Override
    public Message getMessage(int index) {
        // Index 0 is the newest, and negative positions wrap. Example: lastMessageIndex 2 and
        // index 5 give -3 + 300 = 297. index must stay below MESSAGE_BUFFER_SIZE, and values at or
        // above getNrofMessages() return unused slots.
        int arrayIndex = lastMessageIndex - index;
        if (arrayIndex < 0) {
            arrayIndex += messageArray.length;
        }
        return messageArray[arrayIndex];
    }

    @Override
    public int getNrofMessages() {
        return nrofMessages;
    }
    
}
