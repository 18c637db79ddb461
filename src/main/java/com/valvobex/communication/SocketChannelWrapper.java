/*
 * Reads incoming bytes into a caller-supplied ByteBuffer, possibly throwing IOException.
 */
package com.valvobex.communication;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface SocketChannelWrapper {
    int read(ByteBuffer incomingMessageByteBuffer) throws IOException;
}
