/*
 * Checks the scroll offset that drags give: 300 of content in a 100 window hides 200, so the
 * offset stays between -200 and 0.
 */
package com.valvobex.view.events;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScrollStateControllerTest {

	@Test
	void dragsScrollWithinTheHiddenLengthAndAddUp() {
		ScrollStateController scroll = new ScrollStateController();
		scroll.setContentLength(300, 100, 40);
		scroll.notifyWindowContentDragged(50);
		assertEquals(-50, scroll.getDisplayScrollLength());
		assertFalse(scroll.isActiveDragOfInsignificantLength());
		scroll.notifyTouchUp();
		// After the touch-up, +500 adds to the -50 and stops at -200; the -1000 drag then stops at
		// 0.
		scroll.notifyWindowContentDragged(500);
		assertEquals(-200, scroll.getDisplayScrollLength());
		scroll.notifyTouchUp();
		scroll.notifyWindowContentDragged(-1000);
		assertEquals(0, scroll.getDisplayScrollLength());
		// This 10 drag counts as insignificant, while the 50 drag above did not.
		scroll.notifyWindowContentDragged(10);
		assertTrue(scroll.isActiveDragOfInsignificantLength());
	}

	@Test
	void contentThatFitsAndInvertedWindowsScrollAccordingly() {
		// 80 of content fits in a 100 window, so a drag scrolls nothing.
		ScrollStateController fits = new ScrollStateController();
		fits.setContentLength(80, 100, 40);
		fits.notifyWindowContentDragged(50);
		assertEquals(0, fits.getDisplayScrollLength());

		ScrollStateController inverted = new ScrollStateController();
		inverted.setContentLength(300, 100, 40);
		// With inverted order a -50 drag moves the offset as +50 does in the normal order.
		inverted.setInvertOrder(true);
		inverted.notifyWindowContentDragged(-50);
		assertEquals(-50, inverted.getDisplayScrollLength());
	}
}
