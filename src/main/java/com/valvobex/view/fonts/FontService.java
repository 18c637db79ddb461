package com.valvobex.view.fonts;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * Provides fonts with sizes based on the screen resolution.
 */
public interface FontService {

    /**
     * Regeneration disposes and replaces both fonts, so don't cache them.
     */
    BitmapFont getDesktopFont();
    BitmapFont getMobileFont();

}
