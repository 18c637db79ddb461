/*
 * Draws a framed resource bar: four frame strips, a fill proportional to
 * resourceValue/resourceMaxValue with a darker stripe, and a glass tint over the empty rest. Bars
 * wider than tall fill left to right, others fill upward from the bottom; the shorter overload
 * supplies the default frame and glass colours.
 */
package com.valvobex.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.Rect;

public class ResourceBarHelper {
	private static final Color COLOR_RESOURCE_BAR_FRAME = ColorUtils.parseColor("ffffff", .5f);
	private static final Color COLOR_RESOURCE_BAR_GLASS = ColorUtils.parseColor("ffffff", .4f);

	public static void drawResourceBars(int resourceValue, int resourceMaxValue, Color resourceColor, Color resourceColorDark, 
			ShapeRenderer shapeRenderer, Rect bounds, int lineStrengthPx) {
		drawResourceBars(resourceValue, resourceMaxValue, resourceColor, resourceColorDark,
				shapeRenderer, bounds, lineStrengthPx,
				COLOR_RESOURCE_BAR_FRAME, COLOR_RESOURCE_BAR_GLASS);
	}

	public static void drawResourceBars(int resourceValue, int resourceMaxValue, Color resourceColor, Color resourceColorDark, 
			ShapeRenderer shapeRenderer, Rect bounds, int lineStrengthPx,
			Color frameColor, Color glassColor) {
		// border
		shapeRenderer.setColor(frameColor);
		// Side strips take the full height and the top and bottom strips only the width between
		// them, so no corner is covered twice, which would show with a translucent frameColor.
		shapeRenderer.rect(bounds.left, bounds.top, lineStrengthPx, bounds.getHeight());
		shapeRenderer.rect(bounds.right - lineStrengthPx, bounds.top, lineStrengthPx, bounds.getHeight());
		shapeRenderer.rect(bounds.left + lineStrengthPx, bounds.top, bounds.getWidth() - 2*lineStrengthPx, lineStrengthPx);
		shapeRenderer.rect(bounds.left + lineStrengthPx, bounds.bottom - lineStrengthPx, bounds.getWidth() - 2*lineStrengthPx, lineStrengthPx);

		if (bounds.getWidth() > bounds.getHeight()) {

			// Multiplying before the integer division keeps precision: inner width 100, value 30,
			// max 120 gives 3000/120 = 25 px; a max of 0 or less gives 0, so the glass below then
			// covers everything.
			final int width = resourceMaxValue > 0 ? ((bounds.getWidth() - 2*lineStrengthPx) * resourceValue) / resourceMaxValue : 0;
			
			if (resourceMaxValue > 0 && resourceValue > 0) {
				shapeRenderer.setColor(resourceColor);
				shapeRenderer.rect(bounds.left+lineStrengthPx, bounds.top+lineStrengthPx, 
						width,
						bounds.getHeight()-2*lineStrengthPx);
				

				shapeRenderer.setColor(resourceColorDark);
				// The dark stripe covers the lower 40% of the fill: inner height 10 gives 4 px,
				// starting 6 px below the inner top.
				int heightDark = Math.round((bounds.getHeight()-2*lineStrengthPx) * .4f);
				shapeRenderer.rect(bounds.left+lineStrengthPx, bounds.top+lineStrengthPx + (bounds.getHeight()-2*lineStrengthPx-heightDark), 
						width, 
						heightDark);
			}
			
			// glass
			shapeRenderer.setColor(glassColor);
			// Glass fills from the end of the fill to the right inner edge, so with width 0 it
			// covers the whole interior.
			shapeRenderer.rect(bounds.left+lineStrengthPx + width, bounds.top+lineStrengthPx,
					bounds.getWidth() - width-2*lineStrengthPx,
					bounds.getHeight()-2*lineStrengthPx);
			
		} else {
			final int height = resourceMaxValue > 0 ? ((bounds.getHeight() - 2*lineStrengthPx) * resourceValue) / resourceMaxValue : 0;
			if (resourceMaxValue > 0 && resourceValue > 0) {
				shapeRenderer.setColor(resourceColor);
				// y grows downward here (the bottom frame strip sits at bounds.bottom -
				// lineStrengthPx), so this top puts the fill against the inner bottom edge and it
				// grows upward.
				shapeRenderer.rect(bounds.left+lineStrengthPx, 
						bounds.top + bounds.getHeight() - height-lineStrengthPx,
						bounds.getWidth()-2*lineStrengthPx, 
						height);
				
				shapeRenderer.setColor(resourceColorDark);
				shapeRenderer.rect(bounds.left+lineStrengthPx, 
						bounds.top + bounds.getHeight() - height-lineStrengthPx,
						(bounds.getWidth()-2*lineStrengthPx) * .4f, 
						height);
			}
			
			// glass
			shapeRenderer.setColor(glassColor);
			shapeRenderer.rect(bounds.left+lineStrengthPx, bounds.top+lineStrengthPx,
					bounds.getWidth()-2*lineStrengthPx, 
					bounds.getHeight() - height-2*lineStrengthPx);
		}		
	}
	
}
