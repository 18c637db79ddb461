/*
 * Turns map commands from the server into a bordered 15x15 grid of tile faces, directions,
 * environment bytes and one-time animations, and publishes them as a MapState.
 * receivedUpdateCommand runs on the receiving thread: it stores the time of a DEATH command, or
 * queues a non-empty MAP command and posts this object to the libGDX application thread. There,
 * run takes one queued command, applies it through updateStateByExecutingMapCommand and then calls
 * updateState, whose _updateState hands every array to the new MapState. The queue is guarded by
 * its own lock and the grid arrays by the lock on this.
 */
package com.valvobex.state;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;
import com.valvobex.communication.CommandDataInputStream;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandFromServerId;
import com.valvobex.faces.AnimationTime;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.Point;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Implements Runnable so that the same instance can be posted once per queued map command, and
 * each run consumes at most one command.
 */
public class MapStateManagerImpl extends StateManager<MapState> implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(MapStateManagerImpl.class);

    /**
     * Lifetime in milliseconds of a one-time animation, counted from the animation time at which
     * its tile record was read.
     */
    public static long ONE_TIME_ANIM_TIMEOUT = 300;

    /**
     * Tiles per side of the view; every grid has one extra row and column on each side, so inner
     * tiles are 1..13 and indices 0 and 14 form the border.
     */
    private static final int MAPVIEW_SIZE = 13;
    /**
     * Filled by the receiving thread and drained by run, with every access locking the queue
     * itself; its size also sets the movement duration.
     */
    private final Queue<CommandFromServer> mapCommandQueue = new LinkedList<CommandFromServer>();

    // internal state
    private final AnimationTime animationTime = new AnimationTime();
    /**
     * Time of the last map command received or applied, shared between threads under its own lock.
     */
    private final AnimationTime lastMapCommandUpdateAnimationTime = new AnimationTime();

    // state we get from server
    private int[][][] m_faceArray = new int[3][MAPVIEW_SIZE + 2][MAPVIEW_SIZE + 2];
    /**
     * Animation id per tile, with bit 0x10000 set on nonzero ids; it pairs with the timeout grid
     * of the same shape.
     */
    private int[][]   m_oneTimeAnim = new int[MAPVIEW_SIZE + 2][MAPVIEW_SIZE + 2];
    /**
     * Expiry in animation-time milliseconds for each tile's one-time animation, or 0 when none is
     * set.
     */
    private long[][]  m_oneTimeAnimTimeout = new long[MAPVIEW_SIZE + 2][MAPVIEW_SIZE + 2];
    private byte[][][] m_direction = new byte[3][MAPVIEW_SIZE + 2][MAPVIEW_SIZE + 2];
    private byte[][]   environment = new byte[MAPVIEW_SIZE + 2][MAPVIEW_SIZE + 2];
    private byte[][]   environmentMovementDirection = new byte[MAPVIEW_SIZE + 2][MAPVIEW_SIZE + 2];
    /**
     * First byte of the last map command: 9 for a full reset, otherwise a direction that was
     * scrolled.
     */
    private byte       m_mapScrollDirection;
    private boolean    m_noMapView;
    /**
     * Set when any tile gets a one-time animation, so that cleanup can skip the grid scan while
     * nothing runs.
     */
    private boolean    m_activeOneTimeAnims;
    /**
     * Millisecond time of the last DEATH command, or 0; it is written on the receiving thread and
     * read while building state.
     */
    private volatile long lastDeathMillisTime;
    
    // Movement times in microseconds.
    private long m_moveStart;
    /**
     * End of the current movement: m_moveStart plus a duration that shrinks as more map commands
     * wait.
     */
    private long m_moveEnd;
    
    public MapStateManagerImpl() {
        super(MapState.class);
    }
    
    /**
     * Clears each tile whose one-time animation has expired and drops the active flag once none
     * remain, so later calls stop scanning.
     */
    private void cleanupOneTimeAnimationData() {
        if (m_activeOneTimeAnims) {
            // The clock is refreshed once, so every tile is judged against the same time.
            animationTime.update();

            boolean noActiveOneTimeAnim = true;
            for (int y=0; y < m_oneTimeAnim.length; y++) {
                for (int x=0; x < m_oneTimeAnim[0].length; x++) {
                    if (m_oneTimeAnim[x][y] != 0) {
                        if (! MapState.isOneTimeAnimationActive(m_oneTimeAnimTimeout, x, y, animationTime)) {
                            m_oneTimeAnim[x][y] = 0;
                            m_oneTimeAnimTimeout[x][y] = 0;
                        }
                        else {
                            noActiveOneTimeAnim = false;
                        }
                    }
                }                 
            }
            
            if (noActiveOneTimeAnim) {
               m_activeOneTimeAnims = false; 
            }
        }
    }

    /**
     * Sets the death time back to 0 once the splash duration has passed, so later states no longer
     * carry it.
     */
    private void cleanupLastDeathTimeData() {
        if (lastDeathMillisTime > 0) {
            if (TimeUtils.timeSinceMillis(lastDeathMillisTime) > MapState.DEATH_SPLASH_DISPLAY_DURATION_MS) {
                lastDeathMillisTime = 0;
            }
        }
    }

    /**
     * Returns false only for ids other than DEATH and MAP, leaving the command for other handlers;
     * an empty MAP command is logged, dropped and still counts as handled.
     */
    @Override
    public boolean receivedUpdateCommand(CommandFromServer command) {
        if (CommandFromServerId.DEATH == command.getId()) {
            lastDeathMillisTime = TimeUtils.millis();
        }
        else if (CommandFromServerId.MAP != command.getId()) {
            return false;
        }
        else if (command.getDataLength() < 1) {
            LOG.error("Empty map command - ignored.", command.getId().name());
        }
        else {
            // here we can safely assume that we have a CMD_MAP message with size >= 1
            int mapCommandQueueSize;
            // The offer and the size are read under one lock, so the size includes this command.
            synchronized (mapCommandQueue) {
                mapCommandQueue.offer(command);
                mapCommandQueueSize = mapCommandQueue.size();
            }
            int delayMapCommandInMs = getDelayMapCommandInMs(mapCommandQueueSize);
            if (delayMapCommandInMs > 0) {
                Gdx.app.postRunnable(this);
            }
            else {
                Gdx.app.postRunnable(this);
            }
        }
        return true;
    }

    /**
     * Stamps the shared clock and returns a delay only when the previous stamp is under 80 ms old
     * and this is the only queued command; for example, a 30 ms gap gives 90 - 30 = 60 ms, while
     * an 80 ms gap or a queue of two gives 0.
     */
    private int getDelayMapCommandInMs(int mapCommandQueueSize) {
        long lastMapCommandUpdateTime;
        long timeNow;
        // The old value is read and replaced under one lock, so run cannot update the clock in
        // between.
        synchronized (lastMapCommandUpdateAnimationTime) {
            lastMapCommandUpdateTime = lastMapCommandUpdateAnimationTime.getAnimationTimeInMillis();
            lastMapCommandUpdateAnimationTime.update();
            timeNow = lastMapCommandUpdateAnimationTime.getAnimationTimeInMillis();
        }
        int delayMapCommandInMs = 0;
        if (timeNow - lastMapCommandUpdateTime < 80L && mapCommandQueueSize == 1) {
            delayMapCommandInMs = 90 - (int) (timeNow - lastMapCommandUpdateTime);
        }
        return delayMapCommandInMs;
    }

    /**
     * Runs on the application thread. clear may have emptied the queue before this posted call, so
     * it can find nothing to apply. A parse error is logged, and updateState is then skipped for
     * that command.
     */
    @Override
    public void run() {
        CommandFromServer command;
        synchronized (mapCommandQueue) {
            command = mapCommandQueue.poll();
        }
        if (command == null) {
            return;
        }
        try {
            synchronized (lastMapCommandUpdateAnimationTime) {
                lastMapCommandUpdateAnimationTime.update();
            }
            updateStateByExecutingMapCommand(command);
            synchronized (this) {
                updateState();
            }
        } catch (IOException e) {
            LOG.error("IOException while parsing map command: {}", e.getMessage(), e);
        }
    }

    /**
     * Passes the grids, scroll direction, movement window, animation flag and death time to
     * MapState.update in one call.
     */
    @Override
    protected void _updateState(MapState newState) {
        
        /* animation checks and cleanups should be done before copying the data into the newState 
         * to make access to the newState thread safe!!! */
        cleanupOneTimeAnimationData();
        cleanupLastDeathTimeData();

        newState.update(m_faceArray, m_direction, m_mapScrollDirection, m_moveStart, m_moveEnd,
                        m_oneTimeAnim, m_oneTimeAnimTimeout, m_activeOneTimeAnims, environment,
                        environmentMovementDirection, lastDeathMillisTime);
    }

    /**
     * The queue is emptied first, so posted runs that have not yet polled return without applying
     * anything; the grids are then reset under the lock on this.
     */
    @Override
    public void clear() {
        synchronized (mapCommandQueue) {
            mapCommandQueue.clear();
        }
        synchronized (this) {
            super.clear();
        
            m_moveStart = 0;
            m_moveEnd = 0;
            m_mapScrollDirection = 0;
            m_activeOneTimeAnims = false;
            
            for (int i=0; i<m_faceArray.length; i++) {
                for (int j=0; j<m_faceArray[0].length; j++) {
                    Arrays.fill(m_faceArray[i][j], 0);
                }
            }
            for (int i=0; i<m_direction.length; i++) {
                for (int j=0; j<m_direction[0].length; j++) {
                    Arrays.fill(m_direction[i][j], (byte)0);
                }
            }
            for (int i=0; i<environment.length; i++) {
                Arrays.fill(environment[i], (byte)0);
            }
            for (int i=0; i<environmentMovementDirection.length; i++) {
                Arrays.fill(environmentMovementDirection[i], (byte)0);
            }
            for (int i=0; i<m_oneTimeAnim.length; i++) {
                Arrays.fill(m_oneTimeAnim[i], 0);
            }
        }
    }

    /**
     * @param command - the map update command
     * @throws IOException - if the decoding from byte array to java objects fails
     */
    void updateStateByExecutingMapCommand(CommandFromServer command) throws IOException {
        // Commands still waiting after this one was polled; the count sets how fast the movement
        // plays.
        int nrofMapCmds;
        synchronized (mapCommandQueue) {
            nrofMapCmds = mapCommandQueue.size();
        }
        synchronized (this) {
            animationTime.update();
             
            int y, x, i;
            // Only inner tiles lose their directions here; border cells keep what mapScroll
            // writes.
            for (y = 1; y <= MAPVIEW_SIZE; ++y) {
                for (x = 1; x <= MAPVIEW_SIZE; ++x) {
                    for (i = 0; i < 3; ++i) {
                        m_direction[i][x][y] = 0;
                    }
                }
            }
            
            CommandDataInputStream dataStream = null;
            try {
                dataStream = command.getCommandDataInputStream();
           
                // The first byte is either 9, which clears the grid, or a direction whose step is
                // scrolled in reverse.
                byte globalFlags = (byte) dataStream.readUChar();
        
                m_mapScrollDirection = globalFlags;
                // A full reset removes faces and one-time animations from every cell but keeps the
                // environment bytes.
                if (globalFlags == 9) {
                    for (y = 0; y <= MAPVIEW_SIZE+1; ++y) {
                        for (x = 0; x <= MAPVIEW_SIZE+1; ++x) {
                            m_oneTimeAnimTimeout[x][y] = 0;
                            m_oneTimeAnim[x][y] = 0;
                            for (i = 0; i < 3; ++i) {
                                m_faceArray[i][x][y] = 0;
                            }
                        }
                    }
                } else {
                    // The step is negated before scrolling, so a direction that gives (1, 0)
                    // shifts the grid by dx = -1.
                    Point scroll = Direction.directionToXY(globalFlags, 1);
                    scroll.x = - scroll.x;
                    scroll.y = - scroll.y;
                    mapScroll(scroll.x, scroll.y);
                }
        
                // The rest of the payload is a series of tile records, read until the stream is
                // exhausted.
                while (dataStream.available() > 0) {
                    readOneMapTile(dataStream, globalFlags);
                }
           
                m_noMapView = false;
                calculateMovementTime(nrofMapCmds);
            }
            finally {
                // The stream is closed even when parsing throws.
                if (dataStream != null) {
                    dataStream.close();
                }
            }
        }
    }

    /**
     * Reads one tile record: a coordinate byte, then entries chained by bit 0x80 of each flags
     * byte. Low nibble 10 resets the environment and ends the record, bit 0x20 carries an
     * environment byte, low nibble 12 carries a one-time animation and ends the record, and any
     * other entry is a face for the next layer.
     */
    private void readOneMapTile(CommandDataInputStream dataStream, byte globalFlags) throws IOException {
        int coord = dataStream.readUChar();
    
        // Coordinates are row-major over 13 columns: byte 40 gives y = 40/13 + 1 = 4 and x = 40%13
        // + 1 = 2.
        int y = (coord / MAPVIEW_SIZE) + 1;
        int x = (coord % MAPVIEW_SIZE) + 1;
                
        // Only y can overflow: byte 168 maps to (13, 13), while 169 up to 255 give y from 14 to
        // 20, which is logged and leaves the rest of the record unread.
        if (x <= 0 || y <= 0 || x > MAPVIEW_SIZE || y > MAPVIEW_SIZE) {
            LOG.error("Invalid serialized coordinate ({}, {})", x, y);
            return;
        }
    
        int i = 0;
        int objFlags;
        do {
            objFlags = dataStream.readUChar();
            // Only a first entry that carries a face clears the three layers, so a record that
            // starts with an animation or environment entry keeps the existing faces.
            if (i == 0 && (objFlags & 0xf) != 12 && (objFlags & 0x20) == 0) {
                for (int layer = 0; layer < 3; ++layer) {
                    m_faceArray[layer][x][y] = 0;
                }
            }
            // Nibble 10 takes its movement direction from the global scroll byte.
            if ((objFlags & 0xf) == 10) {
                environment[x][y] = 0;
                environmentMovementDirection[x][y] = globalFlags;
                break;
            }
            // Environment entries do not advance the layer index, and continue still tests the
            // 0x80 chain bit.
            if ((objFlags & 0x20) != 0) {
                environment[x][y] = dataStream.readByte();
                environmentMovementDirection[x][y] = (byte)(objFlags & 0xf);
                continue;
            }
            if ((objFlags & 0xf) == 12) {
                // A nonzero id is tagged with 0x10000 and expires ONE_TIME_ANIM_TIMEOUT ms after
                // the current animation time; with 300 and a clock at 1000 it expires at 1300. An
                // id of 0 leaves the old timeout in place.
                m_oneTimeAnim[x][y] = dataStream.readUShort();
                if (m_oneTimeAnim[x][y] != 0) {
                    m_oneTimeAnim[x][y] |= 0x10000;
                    m_oneTimeAnimTimeout[x][y] = animationTime.getAnimationTimeInMillis() + MapStateManagerImpl.ONE_TIME_ANIM_TIMEOUT;
                    m_activeOneTimeAnims = true;
                }
                break;
            }
    
            // Faces fill layers 0..2; a further face entry is logged and ends the record.
            if (i > 2) {
                LOG.error("Got 4th layer with face data? Impossible.");
                break;
            }
    
            m_direction[i][x][y] = (byte)(objFlags & 0xf);
    
            int face = dataStream.readUShort();
    
            // Flag bit 0x10 sets bit 0x10000 on a nonzero face.
            if (face != 0 && (objFlags & 0x10) != 0) {
                face |= 0x10000;
            }
    
            // Face 0 is stored as 0xfffd, so the layer stays nonzero and mapScroll still gives it
            // a direction.
            m_faceArray[i][x][y] = (face == 0 ? 0xfffd : face);

            ++i;
        } while (((objFlags & 0x80) != 0) && i < 4);
    }

    /**
     * More queued commands mean a shorter movement: 0 waiting gives 95 ms, 1 gives 65, 2 gives 40,
     * 3 gives 25, and 4 or more give 5, all stored in microseconds.
     */
    private void calculateMovementTime(int nrofMapCmds) {
        m_moveStart = TimeUtils.nanoTime()/1000;  /* convert from nanoseconds to microseconds */
        if (nrofMapCmds <= 0) {
            m_moveEnd = m_moveStart+95000;
        } else if (nrofMapCmds == 1) {
            m_moveEnd = m_moveStart+65000;
        } else if (nrofMapCmds == 2) {
            m_moveEnd = m_moveStart+40000;
        } else if (nrofMapCmds == 3) {
            m_moveEnd = m_moveStart+25000;
        } else {
            m_moveEnd = m_moveStart+5000;
        }
    }

    /**
     * Shifts the environment and all face layers one cell in x and/or y across the bordered grid,
     * filling vacated cells with 0. It then gives each nonempty layer and each environment cell
     * the direction opposite the shift and zeroes every one-time timeout. With no shift, it only
     * zeroes the environment directions.
     */
    private void mapScroll(int dx, int dy) {
        int x, y, i;

        // Walking x upward reads x+1 before that cell is overwritten; columns 13 and 14 become 0.
        if (dx == -1) {
            for (y = 0; y <= MAPVIEW_SIZE+1; ++y) {
                for (x = 0; x <= MAPVIEW_SIZE+1; ++x) {
                    environment[x][y] = x + 1 < MAPVIEW_SIZE + 1 ? environment[x + 1][y] : (byte)0;
                    for (i = 0; i < 3; ++i) {
                        m_faceArray[i][x][y] = (x + 1 < MAPVIEW_SIZE + 1 ? m_faceArray[i][x + 1][y] : 0);
                    }
                }
            }
        } else if (dx == 1) {
            // Walking x downward reads x-1 before that cell is overwritten; columns 0 and 1 become
            // 0.
            for (y = 0; y <= MAPVIEW_SIZE+1; ++y) {
                for (x = MAPVIEW_SIZE+1; x >= 0; --x) {
                    environment[x][y] = (x - 1 > 0 ? environment[x - 1][y] : (byte)0);
                    for (i = 0; i < 3; ++i) {
                        m_faceArray[i][x][y] = (x - 1 > 0 ? m_faceArray[i][x - 1][y] : 0);
                    }
                }
            }
        }
        
        // Walking y upward reads y+1 first; rows 13 and 14 become 0.
        if (dy == -1) {
            for (x = 0; x <= MAPVIEW_SIZE+1; ++x) {
                for (y = 0; y <= MAPVIEW_SIZE+1; ++y) {
                    environment[x][y] = (y + 1 < MAPVIEW_SIZE + 1 ? environment[x][y + 1] : (byte)0);
                    for (i = 0; i < 3; ++i) {
                        m_faceArray[i][x][y] = (y + 1 < MAPVIEW_SIZE + 1 ? m_faceArray[i][x][y + 1] : 0);
                    }
                }
            }
        } else if (dy == 1) {
            // Walking y downward reads y-1 first; rows 0 and 1 become 0.
            for (x = 0; x <= MAPVIEW_SIZE+1; ++x) {
                for (y = MAPVIEW_SIZE+1; y >= 0; --y) {
                    environment[x][y] = (y - 1 > 0 ? environment[x][y - 1] : (byte)0);
                    for (i = 0; i < 3; ++i) {
                        m_faceArray[i][x][y] = (y - 1 > 0 ? m_faceArray[i][x][y - 1] : 0);
                    }
                }
            }
        }
    
        if (dx == 0 && dy == 0) {
            for (i=0; i<environmentMovementDirection.length; i++) {
                Arrays.fill(environmentMovementDirection[i], (byte)0); 
            }
        } else {
            byte moveDir = Direction.xyToDirection(-dx, -dy);
            for (x = 0; x <= MAPVIEW_SIZE+1; ++x) {
                for (y = 0; y <= MAPVIEW_SIZE+1; ++y) {
                    for (i = 0; i < 3; ++i)
                        if (m_faceArray[i][x][y] != 0) {
                            m_direction[i][x][y] = moveDir;
                    }
                    environmentMovementDirection[x][y] = moveDir;
                    // Any scroll zeroes every one-time animation timeout but leaves the ids in
                    // place.
                    m_oneTimeAnimTimeout[x][y] = 0;
                }
            }
        }
    }
    
}
