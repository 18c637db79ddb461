/*
 * Checks the animation step. With 100 ms frames and 4 frames the clock is taken modulo 400 and
 * divided by 100, so 1750 ms gives step 1, and a zero frame time or frame count gives step 0.
 */
package com.valvobex.faces;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnimationTimeTest {

	@Test
	void theStepFollowsTheClockWithinTheCycleAndBadSettingsGiveTheFirstFrame() {
		AnimationTime time = new AnimationTime();
		long millis = time.getAnimationTimeInMillis();
		assertEquals((int) (millis % 400) / 100, time.getAnimationStep(100, 4));
		int step = time.getAnimationStep(7, 3);
		assertTrue(step >= 0 && step < 3);
		assertEquals(0, time.getAnimationStep(0, 4));
		assertEquals(0, time.getAnimationStep(100, 0));
	}
}
