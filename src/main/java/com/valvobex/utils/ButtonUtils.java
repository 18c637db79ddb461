/*
 * Draws flat buttons with a ShapeRenderer (a fill plus a drop shadow from LineUtils) and their
 * centered, wrapped label with a SpriteBatch, and computes a time-driven light-blue color that
 * pulses between two shades.
 */
package com.valvobex.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;

/**
 * Methods for drawing buttons and calculating button colors
 *
 */
public class ButtonUtils {
    /**
     * Length of one full pulse, from the upper channel values down to the lower ones and back.
     */
    private static final int BLINK_INTERVAL_MS = 1700;

    public static void drawButtonBackgroundShapes(ShapeRenderer shapeRenderer, Rect buttonRect, boolean isPressed) {
    	// Pressed buttons get the darker fill.
    	drawButtonBackgroundShapes(shapeRenderer, buttonRect, isPressed ? ColorUtils.COLOR_CLICKABLE_BG_DARK_PRESSDOWN : ColorUtils.COLOR_CLICKABLE_BG_DARK);
    }

    public static void drawButtonBackgroundShapes(ShapeRenderer shapeRenderer, Rect buttonRect, Color backgroundColor) {
        shapeRenderer.setColor(backgroundColor);
        shapeRenderer.rect(buttonRect.left, buttonRect.top, buttonRect.getWidth(), buttonRect.getHeight());
        
        LineUtils.drawClickableShadow(shapeRenderer, buttonRect);
    }

    public static void drawButtonTextAndSprites(SpriteBatch spriteBatch, GlyphLayout buttonGlyphLayout, BitmapFont font, String str, Rect buttonBounds, Color textColor) {
        // The text is wrapped to the button width, then the layout's measured width and height
        // center it, e.g. a 200-wide button with 120-wide text is drawn at left + 40.
        buttonGlyphLayout.setText(font, str, textColor, buttonBounds.getWidth(), Align.left, true);
        
        font.draw(spriteBatch, buttonGlyphLayout,
            buttonBounds.left + (buttonBounds.getWidth() - buttonGlyphLayout.width)*0.5f,
            buttonBounds.top + (buttonBounds.getHeight() - buttonGlyphLayout.height)*0.5f);
    }

    public static void updateBlinkingButtonColor(long millis, Color blinkingButtonColor) {
        // Every channel range lies above 0x0F, so each toHexString result has two digits and the
        // joined string fits parseColor's six-character format.
        String cRed = getBlinkingColorValue(0xA0, 0xC7, millis);
        String cGreen = getBlinkingColorValue(0xD3, 0xE7, millis);
        String cBlue = getBlinkingColorValue(0xF6, 0xFD, millis);
        ColorUtils.parseColor(cRed + cGreen + cBlue, blinkingButtonColor);
    }

    /**
     * @param minValue
     * @param maxValue
     * @param millis must be greater than 0
     * @return
     */
    private static String getBlinkingColorValue(int minValue, int maxValue, long millis) {
        // Triangle wave over the interval: millis 0 gives |0 − 1700| / 1700 = 1 (maxValue), 850
        // gives 0 (minValue), and 1700 returns to 1; e.g. red at factor 0.5 is 0xA0 + round(0.5 ×
        // 39) = 180, "b4".
        float blinkFactor = (float)Math.abs(2*(millis % BLINK_INTERVAL_MS) - BLINK_INTERVAL_MS) / BLINK_INTERVAL_MS; // range 0..1
        return Integer.toHexString(minValue + Math.round(blinkFactor * (maxValue - minValue)));
    }
}
