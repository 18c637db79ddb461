/*
 * Runs the client's network connection as a single-use non-blocking NIO loop on its own thread.
 * run connects, registers the channel for reading, then repeatedly flushes outgoing bytes and
 * waits on the selector. Readable data goes to CommandFromServerBufferReader, which calls back
 * executeCommandFromServer with each complete command; that method offers it to the service's
 * state managers or posts it to the libGDX application thread. Other threads add commands through
 * enqueueCommandToSend into a shared buffer under its own lock and wake the selector, and shutdown
 * ends the loop the same way.
 */
package com.valvobex.communication;

import com.badlogic.gdx.Gdx;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class DarkfireCommunicationRunnable implements Runnable, CommunicationRunningIndicator,
        CommandFromServerBufferReader.CommandFromServerExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(DarkfireCommunicationRunnable.class);
    private final DarkfireCommunicationServiceImpl darkfireCommunicationService;
    /**
     * The reader accumulates socket bytes and calls executeCommandFromServer on this object once a
     * command is complete.
     */
    private final CommandFromServerBufferReader commandFromServerBufferReader;
    private volatile boolean shutdownRequested;
    /**
     * Both flags are volatile because they are written and read across threads. running starts
     * true and turns false only when run ends, so each instance runs at most once.
     */
    private volatile boolean running;
    /**
     * Outgoing bytes wait here between the enqueueing threads and the loop thread, and every
     * access synchronizes on the buffer itself. The buffer stays in write mode, with its position
     * equal to the bytes waiting, except briefly inside flushSendDataBuffer.
     */
    private final ByteBuffer sendDataBuffer = ByteBuffer.allocateDirect(200 * 1024);
    /**
     * The selector is assigned inside run and is null until then. It is read by other threads in
     * enqueueCommandToSend and shutdown, which is why it is volatile.
     */
    private volatile Selector selector;


    public DarkfireCommunicationRunnable(DarkfireCommunicationServiceImpl darkfireCommunicationService) {
        this.commandFromServerBufferReader = new CommandFromServerBufferReader(darkfireCommunicationService, this);
        this.darkfireCommunicationService = darkfireCommunicationService;
        this.shutdownRequested = false;
        this.running = true;
    }

    @Override
    public void run() {
        // A finished instance has running false and refuses to run again, so the service creates a
        // fresh one for each connection.
        if (running) {
            shutdownRequested = false;
            LOG.info("DarkfireCommunicationRunnable run");
            SocketChannel socketChannel = null;
            try {
                socketChannel = openAndConnectSocketChannel();
                SocketChannelWrapper socketChannelWrapper = new SocketChannelWrapperImpl(socketChannel);

                LOG.info("Connection established.");

                selector = Selector.open();
                // Only read interest is registered here; flushSendDataBuffer adds write interest
                // only while unsent bytes remain.
                socketChannel.register(selector, SelectionKey.OP_READ);

                while (!shutdownRequested) {
                    // Flushing before each select sends whatever was enqueued.
                    // enqueueCommandToSend wakes the selector so that select returns and the loop
                    // comes back to this flush.
                    flushSendDataBuffer(socketChannel);
                    int readyChannels = selector.select();
                    // Zero ready channels means the select was woken by enqueueCommandToSend or
                    // shutdown. Continuing rechecks the flag and flushes again.
                    if (readyChannels == 0) {
                        continue;
                    }

                    Set<SelectionKey> selectedKeys = selector.selectedKeys();
                    Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
                    while (keyIterator.hasNext()) {
                        SelectionKey key = keyIterator.next();
                        // Only readability is handled. A key selected just for OP_WRITE is simply
                        // removed, and the next iteration's flush sends the remaining bytes.
                        if (key.isReadable()) {
                            int nrofBytesRead = commandFromServerBufferReader.readDataFromSocketAndExecuteCommandsWhenComplete(socketChannelWrapper);
                            // A negative count is end of stream from the server; the loop stops
                            // after this batch of keys.
                            if (nrofBytesRead < 0) {
                                LOG.info("Server closed the connection.");
                                shutdownRequested = true;
                            }
                        }
                        // The selector does not remove keys from the selected set itself, so
                        // without this a handled key would stay in the set.
                        keyIterator.remove();
                    }
                }
            } catch (Exception e) {
                // Any failure, including the connect timeout, ends the run with a log entry, and
                // the finally block still cleans up.
                LOG.error("Socket communication error: " + e.getMessage(), e);
            } finally {
                // Cleanup clears client state through the service before the socket and selector
                // close. running is set false last, so isRunning keeps reporting true until
                // cleanup is done.
                cleanupWhenRunTerminates(socketChannel);
                shutdownRequested = false;
                running = false;
                LOG.info("DarkfireCommunication run method terminated.");
            }
        } else {
            LOG.error("Do not re-use communication runnable.");
        }
    }

    private SocketChannel openAndConnectSocketChannel() throws IOException {
        SocketChannel socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);
        // Starts a non-blocking connect to the host named by the darkfire.server.host system
        // property (with a built-in default) on a fixed port.
        socketChannel.connect(new InetSocketAddress(System.getProperty("darkfire.server.host", "game-server.example"), 12057));
        int countFinishConnectWaitingLoops = 0;
        // finishConnect is polled every 100 ms. The counter passes 200 only after 201 sleeps, so
        // the timeout fires after about 20 seconds.
        while (!socketChannel.finishConnect()) {
            if (countFinishConnectWaitingLoops++ > 200) {
                throw new IOException("Timeout waiting on finishConnect.");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOG.error("Sleep interrupted: " + e.getMessage());
            }
        }
        return socketChannel;
    }

    @Override
    public void executeCommandFromServer(CommandFromServerId id, CommandFromServer command) {
        boolean consumed = false;
        if (id == CommandFromServerId.QUERY) {
        }
        if (!consumed) {
            // State managers get the first chance at each command. A command none of them consumes
            // is posted as a Runnable to the libGDX application thread, so it runs there rather
            // than on this network thread.
            consumed = darkfireCommunicationService.processStateCommandFromServer(command);
            if (!consumed) {
                Gdx.app.postRunnable(command);
            }
        }
    }

    private boolean hackFixedLogin(CommandFromServer command) {
        boolean consumed = false;
        int queryTypeNumber = command.getData()[0];
        QueryTypeId queryType = QueryTypeId.getInstanceById(queryTypeNumber);
        if (QueryTypeId.LOGIN == queryType) {
            String charName = "testhero";
            CommandToServer commandToServer = CommandUtils.createReplyLoginCommand(charName, false);
            enqueueCommandToSend(commandToServer);
            consumed = true;
        } else if (QueryTypeId.WRONG_PWD == queryType) {
            String password = "PASSWORD_PLACEHOLDER";
            CommandToServer commandToServer = CommandUtils.createReplyPasswordCommand(command, password);
            enqueueCommandToSend(commandToServer);
            consumed = true;
        }
        return consumed;
    }

    private int flushSendDataBuffer(SocketChannel socketChannel) throws IOException {
        int sendDataBufferPosition;
        synchronized (sendDataBuffer) {
            // The position is the number of bytes waiting, and that count is what the method
            // returns, taken before the write.
            sendDataBufferPosition = sendDataBuffer.position();
            if (sendDataBufferPosition > 0) {
                // flip switches the buffer to read mode over exactly those waiting bytes.
                sendDataBuffer.flip();
                socketChannel.write(sendDataBuffer);
                if (sendDataBuffer.hasRemaining()) {
                    LOG.info("Could not send all, {} bytes remaining.", sendDataBuffer.remaining());
                    // After a partial write, compact moves the unsent bytes to the front and
                    // leaves the buffer ready for further appends. Adding OP_WRITE makes select
                    // return once the socket can take more, so the rest goes out without waiting
                    // for a new enqueue.
                    sendDataBuffer.compact();
                    socketChannel.keyFor(selector).interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                } else {
                    // Every byte went out, so the buffer is emptied and write interest is dropped;
                    // otherwise select would keep returning on a writable socket.
                    sendDataBuffer.clear();
                    socketChannel.keyFor(selector).interestOps(SelectionKey.OP_READ);
                }
            }
        }
        return sendDataBufferPosition;
    }

    public void enqueueCommandToSend(CommandToServer command) {
        // Once run has ended, only LOGIN_ACCOUNT commands are still buffered; all others are
        // logged and dropped.
        if (!isRunning() && CommandToServerId.LOGIN_ACCOUNT != command.getId()) {
            LOG.error("Ignoring command {} while communication not running.", command.getId().name());
        } else {
            LOG.info("Enqueuing command {}.", command.getId().name());
            synchronized (sendDataBuffer) { //we are synced with synchronized in the while loop
                // Appending under the same lock as the flush means the loop never sends a
                // half-written command.
                command.printCommandTo(sendDataBuffer);
            }
            // Before run opens the selector, the command just stays in the buffer, and the first
            // loop iteration flushes it.
            if (selector != null) {
                selector.wakeup();
            } else {
                LOG.error("Could not wakeup selector, reference is null.");
            }
        }
    }

    public void shutdown() {
        // Setting the flag alone would only take effect after the next select returns; wakeup
        // makes a blocked select return now so the loop sees the flag.
        this.shutdownRequested = true;
        if (selector != null) {
            selector.wakeup();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void cleanupWhenRunTerminates(SocketChannel socketChannel) {
        // Client state is cleared through the service first. Both closes are attempted and logged
        // separately, so one failure does not skip the other.
        darkfireCommunicationService.onCommunicationDisconnect();

        if (socketChannel != null) {
            try {
                socketChannel.close();
            } catch (IOException e) {
                LOG.error("Could not close socket: " + e.getMessage());
            }
        }
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                LOG.error("Could not close selector: " + e.getMessage());
            }
        }
    }

    /**
     * Gives the reader read access to the channel and nothing else, delegating each call
     * unchanged.
     */
    private static class SocketChannelWrapperImpl implements SocketChannelWrapper {
        private final SocketChannel socketChannel;

        private SocketChannelWrapperImpl(SocketChannel socketChannel) {
            this.socketChannel = socketChannel;
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            return socketChannel.read(dst);
        }
    }
}
