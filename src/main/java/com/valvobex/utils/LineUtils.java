/*
 * Scales line and shadow thickness to the smaller screen side and draws the two-strip shadow of
 * clickable elements.
 */
package com.valvobex.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

/**
 * Standard line and shadow sizes etc.
 *
 */
public class LineUtils {
    private LineUtils() {
    }
    
    public static int getLineStrength(int screenWidth, int screenHeight) {
        // E.g. a 1080×1920 screen gives 1080 / 400 = 2.7, truncated to 2; screens under 400 px
        // would give 0, so 1 is the floor.
        int lineStrengthPx = (int) (Math.min(screenWidth, screenHeight) / 400f);
        // minimum 1 px
        if (lineStrengthPx < 1) {
            lineStrengthPx = 1;
        }
        return lineStrengthPx;
    }
    
    public static int getShadowStrength(int screenWidth, int screenHeight) {
        // Same rule at twice the thickness: 1080 / 200 gives 5.
        int lineStrengthPx = (int) (Math.min(screenWidth, screenHeight) / 200f);
        // minimum 1 px
        if (lineStrengthPx < 1) {
            lineStrengthPx = 1;
        }
        return lineStrengthPx;
    }

    public static void drawClickableShadow(ShapeRenderer shapeRenderer, Rect rect) {
        shapeRenderer.setColor(ColorUtils.COLOR_CLICKABLE_SHADOW);
        // Thickness follows the current screen size on each call; one strip runs along the bottom
        // edge shifted right by the thickness, the other along the right edge starting that far
        // below the top.
        int shadowStrength = getShadowStrength(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        shapeRenderer.rect(rect.left + shadowStrength,  rect.bottom,  rect.getWidth() - shadowStrength, shadowStrength);
        shapeRenderer.rect(rect.right,  rect.top + shadowStrength,  shadowStrength, rect.getHeight());
    }

}
