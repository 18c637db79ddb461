package com.valvobex.utils;

import com.badlogic.gdx.graphics.Color;

public class ColorUtils {
    /**
     * dull grey for window background
     */
    public static final Color COLOR_WINDOW_BG = parseColor("d4d4d4");
    
    /** light grey for text on white background */
    public static final Color COLOR_UI_TEXT_GREY = parseColor("707070");
    /** dark grey for texts that must be readable at smaller sizes */
    public static final Color COLOR_UI_TEXT_DARKGREY = parseColor("505050");
    /** light blue for clickable element backgrounds */
    public static final Color COLOR_CLICKABLE_BG_LIGHT = parseColor("bde3fd");
    public static final Color COLOR_CLICKABLE_BG_DARK = parseColor("a0d3f6"); // stronger blue
    public static final Color COLOR_CLICKABLE_BG_DARK_PRESSDOWN = parseColor("84c5f2");
    /** translucent black overlay for pressed-down elements */
    public static final Color COLOR_CLICKDOWN_OVERLAY = parseColor("000000", 0.2f);
    public static final Color COLOR_CLICKABLE_FG_DARK = parseColor("197cc1"); // dark blue
    public static final Color COLOR_CLICKABLE_SHADOW = parseColor("000000", 0.6f); 
	
    public static final Color[] COLOR_ITEM_NAME_ARRAY = new Color[] {
            Color.BLACK,
            parseColor("0000ff"), // dark blue
            parseColor("007800"), // dark green
            parseColor("9e8c00"), // dark yellow
            parseColor("c86400"), // dark orange
            parseColor("c000c0"), // dark purple
            parseColor("eb0046") // red
            };
    
    public static final Color[] TEXT_COLOR = {
    		parseColor("000000"), // black
    		parseColor("0000ff"), // dark blue
    		parseColor("007800"), // dark green
    		parseColor("e60000"), // red
    		parseColor("c000c0"), // dark purple
    		parseColor("6d6d6d"), // grey
    		parseColor("a8571c")  // brown
    };
    
	public static Color getTextColorBlue() {
		return TEXT_COLOR[1];
	}

	public static Color getTextColorGreen() {
		return TEXT_COLOR[2];
	}

	public static Color getTextColorRed() {
		return TEXT_COLOR[3];
	}

    
    private ColorUtils() {
    }
    

    /**
     * @param hex e.g. "d4d4d4", "28b428" (6 chars, case doesn't matter)
     * @return
     */
    public static Color parseColor(String hex) {
        return parseColor(hex, 1f);
    }
    
    /**
     * @param hex e.g. "d4d4d4", "28b428" (6 chars, case doesn't matter)
     * @param outputColor an existing Color object that is set and returned
     * @return
     */
    public static Color parseColor(String hex, Color outputColor) {
        return parseColor(hex, 1f, outputColor);
    }
    
    /**
     * @param hex e.g. "d4d4d4", "28b428" (6 chars, case doesn't matter)
     * @param alpha between 0..1f
     * @return
     */
    public static Color parseColor(String hex, float alpha) {
        return parseColor(hex, alpha, new Color());
    }

    /**
     * @param hex e.g. "d4d4d4", "28b428" (6 chars, case doesn't matter)
     * @param alpha between 0..1f
     * @param outputColor an existing Color object that is set and returned
     * @return outputColor
     */
    public static Color parseColor(String hex, float alpha, Color outputColor) {
        // red color component
        String redHex = hex.substring(0,2);
        int redValue = Integer.parseInt(redHex, 16);
        float redFloat = ((float)redValue) / 255;
        
        // green color component
        String greenHex = hex.substring(2,4);
        int greenValue = Integer.parseInt(greenHex, 16);
        float greenFloat = ((float)greenValue) / 255;
        
        // blue color component
        String blueHex = hex.substring(4,6);
        int blueValue = Integer.parseInt(blueHex, 16);
        float blueFloat = ((float)blueValue) / 255;
        
        return outputColor.set(redFloat, greenFloat, blueFloat, alpha);
    }
    
	public static Color getTextColorByIndex(byte index) {
		if(index >= 0 && index < TEXT_COLOR.length) {
			return TEXT_COLOR[index];
		}
		// use black as default value
		return TEXT_COLOR[0];
	}
}
