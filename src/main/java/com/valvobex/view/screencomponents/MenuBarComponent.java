package com.valvobex.view.screencomponents;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.SystemImageManager;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.LineUtils;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;
import com.valvobex.view.MenuButtonAction;

/**
 * Holds the 4 menu button controls on the lower or right side of the screen.
 */
public class MenuBarComponent extends GameScreenComponent {

	public static final Logger LOG = LoggerFactory.getLogger(MenuBarComponent.class);

	/**
	 * Changing this count is not enough. getMenuButtonSize hardcodes 4 buttons and 3 gaps, and
	 * drawOverlaySprites and notifyTouchDown map indices 0 to 3 by hand.
	 */
	public static final int NROF_BUTTONS = 4;

	/** Used when drawing, to darken the currently pressed menu button. */
	public final Point currentlyPressedPoint;

	/** Reusable instance to avoid unnecessary GC pressure - used by the draw methods. */
	public final Rect destRect;

	public MenuBarComponent() {
		setActive(false);
		// (-1, -1) marks "nothing pressed". It is set again on touch up and on any touch outside
		// the bar.
		currentlyPressedPoint = new Point(-1, -1);
		destRect = new Rect();
	}

	@Override
	public void drawOverlayShapes(final ServerGameState stateProviderService, final ShapeRenderer shapeRenderer, final BitmapFont font, final AnimationTime animationTime, final int inventoryFaceSize) {
		// draw menu button background
		shapeRenderer.setColor(ColorUtils.COLOR_CLICKABLE_BG_LIGHT);
		shapeRenderer.rect(getComponentBounds().left, getComponentBounds().top, getComponentBounds().getWidth(), getComponentBounds().getHeight());

		int padding = getPadding();
		for (int i = 0; i < NROF_BUTTONS; i++) {
			drawMenuButton(null, shapeRenderer, null, i, padding);
		}
	}

	@Override
	public void drawOverlaySprites(final ServerGameState stateProviderService, final SpriteBatch spriteBatch, final BitmapFont font, final AnimationTime animationTime, final int inventoryFaceSize) {
		SystemImageManager systemImageManager = stateProviderService.getSystemImageManager();

		int padding = getPadding();

		drawMenuButton(spriteBatch, null, systemImageManager.getMenuButtonStats(), 0, padding);
		drawMenuButton(spriteBatch, null, systemImageManager.getMenuButtonQuest(), 1, padding);
		drawMenuButton(spriteBatch, null, systemImageManager.getMenuButtonChat(), 2, padding);

		// The image for index 3 depends on desktop mode. It must match the action chosen for index
		// 3 in notifyTouchDown.
		if (isDesktopMode()) {
			drawMenuButton(spriteBatch, null, systemImageManager.getMenuButtonInventory(), 3, padding);
		} else {
			// this button toggles between desktop/mobile mode
			drawMenuButton(spriteBatch, null, systemImageManager.getMenuButtonDesktop(), 3, padding);
		}
	}

	private int getPadding() {
		// Padding is twice the line strength. It is used as the gap between buttons and in the
		// button size calculation.
		int lineStrength = LineUtils.getLineStrength(getScreenWidth(), getScreenHeight());
		return lineStrength * 2;
	}

	/**
	 * Draws the given parameters into the right place based on the menu button bar component bounds.
	 *
	 * Note that since this is called both for drawing sprites as shapes, either
	 * <tt>spriteBatch</tt> or <tt>shapeRenderer</tt> is null when calling this method (but not both!).
	 *
	 * @param textureRegion will be drawn filling the square of the menu button.
	 */
	private void drawMenuButton(final SpriteBatch spriteBatch, final ShapeRenderer shapeRenderer,
								final TextureRegion textureRegion, final int index, final int padding) {

		// destRect = component bounds - padding divided into squares
		int menuButtonSize = getMenuButtonSize(padding);

		if (isMenuBarLayoutVertical()) {	// left or right of screen
			// align the left position of the menu button to the middle of the component bounds
			int menuButtonLeft = getComponentBounds().left;
			// The button is centred across the bar only when it is narrower than the bar. For
			// example, width 100 and size 80 give left + round(10).
			if (menuButtonSize < getComponentBounds().getWidth()) {
				menuButtonLeft += Math.round((getComponentBounds().getWidth() - menuButtonSize) * 0.5f);
			}
			// Buttons are stacked with one padding gap between them. For example, size 80, padding
			// 4 and index 2 give top + 168.
			int menuButtonTop = getComponentBounds().top + index * (menuButtonSize + padding);
			destRect.setXYWidthHeight(menuButtonLeft, menuButtonTop, menuButtonSize, menuButtonSize);

		} else { // top or bottom of screen
			// align the top position of the menu button to the middle of the component bounds
			int menuButtonTop = getComponentBounds().top;
			if (menuButtonSize < getComponentBounds().getHeight()) {
				menuButtonTop += Math.round((getComponentBounds().getHeight() - menuButtonSize) * 0.5f);
			}
			int menuButtonLeft = getComponentBounds().left + index * (menuButtonSize + padding);
			destRect.setXYWidthHeight(menuButtonLeft, menuButtonTop, menuButtonSize, menuButtonSize);
		}

		// Only the sprite pass draws. With a null batch this method only lays out destRect.
		if (spriteBatch != null) {

			// currentlyPressedPoint is stored at touch down, so the button containing it is drawn
			// darkened until touch up.
			if (destRect.isPointInside(currentlyPressedPoint.getX(), currentlyPressedPoint.getY())) {

				Color oldColor = spriteBatch.getColor().cpy();
				try {
					// darken the pressed menu button
					spriteBatch.setColor(0.8f, 0.8f, 0.8f, 1f);
					spriteBatch.draw(textureRegion, destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
				} finally {
					spriteBatch.setColor(oldColor);
				}
			} else {
				// default draw method
				spriteBatch.draw(textureRegion, destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
			}
		}
	}

	/** True for left or right side menu bar layout, false for bottom menu bar layout. */
	private boolean isMenuBarLayoutVertical() {
		// This is true when exactly one of isHorizontal() and isDesktopMode() holds.
		return (isHorizontal() && !isDesktopMode()) || (!isHorizontal() && isDesktopMode());
	}

	/** The length of one side of one menu button square. */
	private int getMenuButtonSize(final int padding) {
		int menuButtonSize;
		// Four buttons share the length minus three gaps, capped by the bar's thickness. For
		// example, height 400, padding 4 and width 90 give min(90, floor(388 / 4) = 97) = 90.
		if (isMenuBarLayoutVertical()) {	// left or right of screen
			// In case the height of the component is higher than its width, make the button height also smaller
			menuButtonSize = Math.min(
					getComponentBounds().getWidth(),
					(int) Math.floor((getComponentBounds().getHeight() - padding * 3) / 4f));
		} else { // top or bottom of screen
			// In case the width of the component is higher than its height, make the button width also smaller
			menuButtonSize = Math.min(
					getComponentBounds().getHeight(),
					(int) Math.floor((getComponentBounds().getWidth() - padding * 3) / 4f));
		}
		return menuButtonSize;
	}

	/**
	 * Called on touch down. To enable the pressed menu button graphics to be drawn.
	 *
	 * @return null if nothing should change, not null if this will perform an action.
	 */
	public MenuButtonAction notifyTouchDown(final int screenX, final int screenY) {
		if (getComponentBounds().isPointInside(screenX, screenY)) {
			int padding = getPadding();

			// loop over all menu buttons and check for click
			for (int i = 0; i < NROF_BUTTONS; i++) {
				// On a hit, the touch point is kept for the pressed highlight. A touch inside the
				// bar that hits no button leaves the previous point unchanged.
				if (isPointInsideButton(screenX, screenY, padding, i)) {
					currentlyPressedPoint.set(screenX, screenY);
					if (i == 0) {
						return MenuButtonAction.TOGGLE_STATS_OPEN;
					} else if (i == 1) {
						return MenuButtonAction.TOGGLE_QUESTLOG_OPEN;
					} else if (i == 2) {
						return MenuButtonAction.TOGGLE_CHAT_OPEN;
					} else if (i == 3) {
						// This must stay in step with the image chosen for index 3 in
						// drawOverlaySprites.
						return isDesktopMode() ? MenuButtonAction.TOGGE_INVENTORY_OPEN : MenuButtonAction.TOGGLE_DESKTOP_MODE;
					}
				}
			}
		} else {
			// not touching inside the menu bar: remove menu highlight
			currentlyPressedPoint.set(-1, -1);
		}
		// Returns null when the touch is outside the bar or beyond the last button's stride.
		return null;
	}

	/** Called on touch up: to remove the highlighting for the pressed menu button. */
	public void notifyTouchUp() {
		currentlyPressedPoint.set(-1, -1);
	}

	private boolean isPointInsideButton(final int screenX, final int screenY, final int padding, final int i) {

		// this is the length of one side of one menu button square
		int menuButtonSize = getMenuButtonSize(padding);

		if (isMenuBarLayoutVertical()) {	// left or right of screen
			// The hit range covers the button plus the gap after it, and only along the bar's
			// axis. For example, size 80, padding 4 and i = 1 give [top + 84, top + 168).
			return (screenY >= (getComponentBounds().top + (menuButtonSize + padding) * i))
					&& (screenY < (getComponentBounds().top + (menuButtonSize + padding) * (i + 1)));

		} else { // top or bottom of screen
			return (screenX >= (getComponentBounds().left + (menuButtonSize + padding) * i))
					&& (screenX < (getComponentBounds().left + (menuButtonSize + padding) * (i + 1)));
		}
	}

}
