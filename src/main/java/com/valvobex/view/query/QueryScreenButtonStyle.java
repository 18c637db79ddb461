package com.valvobex.view.query;

/**
 * Determines the color styling of a button.
 */
public enum QueryScreenButtonStyle {
    /**
     * BLINKING pulses the background colour. DISCOURAGED only greys the text.
     */
    ENCOURAGED_NORMAL,
    ENCOURAGED_BLINKING,
    DISCOURAGED
}
