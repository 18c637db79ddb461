/*
 * Holds a copy of the map display data that the caller passes to update(). Callers read it back
 * through getters that return the internal arrays themselves. update() stores the new values and
 * resets the movement animation, and getMoveDistance() then works out how far the scroll between
 * tiles has gone. Static and instance helpers also answer whether a one-time animation is still
 * running and whether the death splash is still shown.
 */
package com.valvobex.state;

import com.badlogic.gdx.utils.TimeUtils;
import com.valvobex.faces.AnimationTime;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.Point;

public class MapState {
    private static final Logger LOG = LoggerFactory.getLogger(MapState.class);

    public static final int DEATH_SPLASH_DISPLAY_DURATION_MS = 3000;
    /* Number of tiles drawn for the current map. */
    public static final int MAPVIEW_SIZE = 13;
    /**
     * Indexed by layer, x and y: 3 by 15 by 15 at construction, though update() takes its sizes
     * from the source.
     */
    private int[][][] faceArray;
    private byte[][][] direction = new byte[3][15][15];
    private byte mapScrollDirection;
    /**
     * Reused as the output of each direction-to-offset conversion in update().
     */
    private final Point mapScrollDirectionPoint;
    private int mapScrollX;
    private int mapScrollY;
    /* Used to handle animations/smoothly moving the player between
     * tiles when the player moves
     */
    private long moveStart, moveEnd;
    private boolean moveComplete;
    private int[][] oneTimeAnim;
    private long[][] oneTimeAnimTimeout;
    private boolean activeOneTimeAnims;
    /* events associated with a tile - client does not need in of itself
     * but mapdrawing does
     */
    private byte[][] environment;
    /* Used for determining animation state of the environment objects.
     */
    private byte[][] environmentMovementDirection;

    /**
     * Zero means no death has been recorded, and the splash test treats that case as not shown.
     */
    private long lastDeathMillisTime;

    public MapState() {
        faceArray = new int[3][15][15];
        oneTimeAnim = new int[15][15];
        oneTimeAnimTimeout = new long[15][15];
        environment = new byte[15][15];
        environmentMovementDirection = new byte[15][15];
        mapScrollDirection = 0;
        mapScrollDirectionPoint = new Point(0, 0);
    }

    void update(int[][][] faceArray, byte[][][] direction,
                byte mapScrollDirection, long moveStart, long moveEnd,
                int[][] oneTimeAnim, long[][] oneTimeAnimTimeout, boolean activeOneTimeAnims,
                byte[][] environment, byte[][] environmentMovementDirection,
                long lastDeathMillisTime) {
        // Three-dimensional arrays are replaced with new copies, while two-dimensional ones are
        // overwritten in place, so a 2-D array fetched earlier through a getter shows the new
        // values.
        this.direction = copyArrayThreeDim(direction, this.direction);
        this.faceArray = copyArrayThreeDim(faceArray, this.faceArray);
        this.mapScrollDirection = mapScrollDirection;
        // Turns the scroll direction into a one-step x/y offset, cached in mapScrollX and
        // mapScrollY.
        Direction.directionToXY(mapScrollDirection, 1, mapScrollDirectionPoint);
        mapScrollX = mapScrollDirectionPoint.x;
        mapScrollY = mapScrollDirectionPoint.y;
        this.moveStart = moveStart;
        this.moveEnd = moveEnd;
        // Each update starts a new movement, so getMoveDistance computes the distance again until
        // the move finishes.
        this.moveComplete = false;
        this.oneTimeAnim = copyArrayTwoDim(oneTimeAnim, this.oneTimeAnim);
        this.oneTimeAnimTimeout = copyArrayTwoDim(oneTimeAnimTimeout, this.oneTimeAnimTimeout);
        this.activeOneTimeAnims = activeOneTimeAnims;
        this.environment = copyArrayTwoDim(environment, this.environment);
        this.environmentMovementDirection = copyArrayTwoDim(environmentMovementDirection, this.environmentMovementDirection);
        this.lastDeathMillisTime = lastDeathMillisTime;
    }


    public int[][][] getFaceArray() {
        return faceArray;
    }

    public byte[][][] getDirection() {
        return direction;
    }

    public byte getMapScrollDirection() {
        return mapScrollDirection;
    }

    public int getMapScrollX() {
        return mapScrollX;
    }

    public int getMapScrollY() {
        return mapScrollY;
    }

    /**
     * Returns how many pixels of one tile the scroll has covered, growing linearly from 0 to
     * iconSize. Once it reaches iconSize it stays there until the next update.
     */
    public float getMoveDistance(float iconSize, final AnimationTime animationTime) {
        if (moveComplete) {
            return iconSize;
        }
        // Nanoseconds are divided by 1000, so times are compared in microseconds, the same unit as
        // moveStart and moveEnd.
        long timeNow = animationTime.getNanoTime() / 1000L;
        // A move window that is inverted or longer than 195000 µs, or a current time before the
        // start, ends the animation at once, so the full iconSize is returned.
        if (moveEnd < moveStart
                || moveEnd > moveStart + 195000L
                || timeNow < moveStart) {
            moveComplete = true;
            LOG.error("Timer wraparound issue: m_moveStart = {}, timeNow = {}, m_moveEnd = {}", moveStart, timeNow, moveEnd);
        }
        if (timeNow <= moveStart && !moveComplete) {
            return 0.0f;
        } else if (timeNow < moveEnd && !moveComplete) {
            // Example: start 1000, end 101000, now 51000 and iconSize 32 give 32 × 50000 / 100000
            // = 16.
            return iconSize * (float) (timeNow - moveStart) / (float) (moveEnd - moveStart);
        } else {
            moveComplete = true;
            return iconSize;
        }
    }

    public int[][] getOneTimeAnim() {
        return oneTimeAnim;
    }

    public long[][] getOneTimeAnimTimeout() {
        return oneTimeAnimTimeout;
    }

    public boolean isActiveOneTimeAnims() {
        return activeOneTimeAnims;
    }

    public byte[][] getEnvironment() {
        return environment;
    }

    public byte[][] getEnvironmentMovementDirection() {
        return environmentMovementDirection;
    }

    /**
     * returns true, if one-time animation is currently active.
     * Returns false, if it is no time animation, or if it needs to be deleted.
     *
     * @param oneTimeAnimTimeout  the timetable borders for animation
     * @param x                   x position
     * @param y                   y position
     * @param animationTime       source of the current animation time
     * @return true, if one-time animation is active, otherwise false
     */
    public static boolean isOneTimeAnimationActive(long[][] oneTimeAnimTimeout, int x, int y, final AnimationTime animationTime) {
        long timeNowMs = animationTime.getAnimationTimeInMillis();
        // In both branches the timeout and the current time are shifted by the same amount, so
        // without overflow the result is timeout > now. A timeout of exactly 200000000 matches
        // neither branch and yields false. Example: timeout 5000 and now 4000 gives true.
        return (((oneTimeAnimTimeout[x][y] < 200000000L)
                && ((oneTimeAnimTimeout[x][y] + (100 * 1000000L)) > (timeNowMs + (100 * 1000000L)))) ||
                ((oneTimeAnimTimeout[x][y] > 200000000L)
                        && ((oneTimeAnimTimeout[x][y] - (100 * 1000000L)) > (timeNowMs - (100 * 1000000L)))));
    }

    private byte[][][] copyArrayThreeDim(byte[][][] source, byte[][][] target)
    {
        // The target argument is ignored, and a new array sized from source is always allocated,
        // so rows must have the same length.
        target = new byte[source.length][source[0].length][source[0][0].length];
        for (int i = 0; i < source.length; i++) {
            for (int j = 0; j < source[0].length; j++) {
                System.arraycopy(source[i][j], 0, target[i][j], 0, source[i][j].length);
            }
        }
        return target;
    }

    private int[][][] copyArrayThreeDim(int[][][] source, int[][][] target)
    {
        target = new int[source.length][source[0].length][source[0][0].length];
        for (int i = 0; i < source.length; i++) {
            for (int j = 0; j < source[0].length; j++) {
                System.arraycopy(source[i][j], 0, target[i][j], 0, source[i][j].length);
            }
        }
        return target;
    }

    /**
     * Copies into the existing target, so the target needs at least as many rows as the source,
     * each at least as long.
     */
    private byte[][] copyArrayTwoDim(byte[][] source, byte[][] target) {
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, target[i], 0, source[i].length);
        }
        return target;
    }

    private int[][] copyArrayTwoDim(int[][] source, int[][] target) {
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, target[i], 0, source[i].length);
        }
        return target;
    }

    private long[][] copyArrayTwoDim(long[][] source, long[][] target) {
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, target[i], 0, source[i].length);
        }
        return target;
    }

    public boolean isDeathSplashImageDisplayed() {
        // True only while no more than 3000 ms have passed since a recorded death.
        return lastDeathMillisTime > 0L && TimeUtils.timeSinceMillis(lastDeathMillisTime) <= DEATH_SPLASH_DISPLAY_DURATION_MS;
    }
}
