package com.valvobex.faces;

import com.badlogic.gdx.utils.TimeUtils;

/**
 * Describes an animation step based on a starting time.
 */
public class AnimationTime {
    private long nanoTime;
    private long animationTimeInMillis;

    /**
     * Stamps the current time at creation, so a new instance is usable without calling update.
     */
    public AnimationTime() {
        update();
    }

    /**
     * Updates the time, so animation steps can be recalculated.
     */
    public void update() {
        nanoTime = TimeUtils.nanoTime();
        // Whole milliseconds from the nano clock, e.g. 5_000_000_000 ns becomes 5000 ms.
        animationTimeInMillis = nanoTime / 1000000;
    }

    /**
     * Returns the animation step which object should draw.
     *
     * The step is a 0..n value, where n = animationSteps-1.
     */
    public int getAnimationStep(int animationSpeedInMs, int animationSteps) {
        // Non-positive values would make the modulus or division below meaningless, so frame 0 is
        // used instead.
        if (animationSpeedInMs <= 0 || animationSteps <= 0) {
            return 0;
        }
        // Example: speed 100 and 4 steps give a 400 ms cycle. At 1330 ms, 1330 % 400 = 130, which
        // is step 1.
        int totalAnimationDurationInMs = animationSpeedInMs * animationSteps;
        int elapsedAnimationTimeMs = (int) (animationTimeInMillis
                % totalAnimationDurationInMs);
        return elapsedAnimationTimeMs / animationSpeedInMs;
    }

    public long getAnimationTimeInMillis() {
        return animationTimeInMillis;
    }

    public long getNanoTime() {
        return nanoTime;
    }
}
