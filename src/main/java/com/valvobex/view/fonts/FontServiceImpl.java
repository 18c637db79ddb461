package com.valvobex.view.fonts;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

/**
 * Generates fonts with sizes based on the screen resolution.
 */
public class FontServiceImpl implements FontService {

    public static final Logger LOG = LoggerFactory.getLogger(FontServiceImpl.class);

    private static final String FONT_DEFINITION_FILE_PATH = "fonts/DejaVuSansMono.ttf";
    /**
     * Both fonts are null until generateFonts runs, and again after dispose.
     */
    private BitmapFont desktopFont;
    private BitmapFont mobileFont;

    /**
     * Returns a font to be used on desktop devices.
     */
    @Override
    public BitmapFont getDesktopFont() {
        return desktopFont;
    }

    /**
     * Returns a font to be used on mobile devices.
     */
    @Override
    public BitmapFont getMobileFont() {
        return mobileFont;
    }

    /**
     * Generate fonts with sizes based on the given screen resolution.
     */
    public void generateFonts(int screenWidth, int screenHeight) {
        FreeTypeFontGenerator generator = null;
        try {
            generator = new FreeTypeFontGenerator(Gdx.files.internal(FONT_DEFINITION_FILE_PATH));

            // Base the font size on the smaller screen dimension, but on at least half of the larger one.
            int nrOfPixels = (screenWidth > screenHeight) ? Math.max(screenHeight, Math.round((float)screenWidth * 0.5f)) : Math.max(screenWidth, Math.round((float)screenHeight * 0.5f));
            // A floor of 2 keeps tiny screens usable. At 1920x1080 the base is max(1080, 960) =
            // 1080, which gives desktop 27 and mobile round(39.96) = 40. At 720x1600 the base is
            // max(720, 800) = 800, which gives 20 and 30.
            int fontSizeDesktop = Math.max(2, Math.round((float)nrOfPixels * 0.025f));
            int fontSizeMobile = Math.max(2, Math.round((float)nrOfPixels * 0.037f));
            LOG.info("Generating font sizes ({}, {}) for screen size {}x{}", fontSizeDesktop, fontSizeMobile, screenWidth, screenHeight);

            // Each call replaces the previous fonts, so resizing can call this again without
            // leaking.
            generateDesktopFont(generator, fontSizeDesktop);
            generateMobileFont(generator, fontSizeMobile);

        } finally {
            // The generated fonts stay usable after the generator is disposed.
            if (generator != null) {
                generator.dispose();
            }
        }
    }

    private void generateMobileFont(FreeTypeFontGenerator generator, int fontSize) {
        // The old font is disposed before it is replaced, which frees its texture on regeneration.
        if (mobileFont != null) {
            mobileFont.dispose();
            mobileFont = null;
        }
        mobileFont = generateFont(generator, fontSize);
    }

    private void generateDesktopFont(FreeTypeFontGenerator generator, int fontSize) {
        if (desktopFont != null) {
            desktopFont.dispose();
            desktopFont = null;
        }
        desktopFont = generateFont(generator, fontSize);
    }

    private BitmapFont generateFont(FreeTypeFontGenerator generator, int fontSize) {
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = fontSize;
        parameter.flip = true; // The screen layout code assumes that y=0 is at the top of the screen, thus we need to flip the font upside down.
        return generator.generateFont(parameter);
    }

    /**
     * Dispose all font objects.
     */
    public void dispose() {
        if (mobileFont != null) {
            mobileFont.dispose();
            mobileFont = null;
        }
        if (desktopFont != null) {
            desktopFont.dispose();
            desktopFont = null;
        }
    }
}
