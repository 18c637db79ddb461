/*
 * Renders a player stats dialog: a level-up or death-restore progress bar, the player's name and
 * level, six stat slots (free points plus five attributes), resistance icons with values, and a
 * close box, in a horizontal or vertical arrangement. drawMainShapes computes paddingLeft, clears
 * the button registrations and, with only a ShapeRenderer, registers clickable raise buttons.
 * drawMainSprites registers the close box and draws text and icons, reusing the paddingLeft value
 * from the most recent shapes call. drawStatButtons serves both passes, choosing its work by which
 * renderer argument is non-null. getStatsButtonAtCoordinate answers touches from those
 * registrations.
 */
package com.valvobex.view.screencomponents;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.SystemImageManager;
import com.valvobex.state.PlayerAttributesState;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.FontUtils;
import com.valvobex.utils.LineUtils;
import com.valvobex.utils.Rect;
import com.valvobex.view.ResourceBarHelper;
import com.valvobex.view.events.StatsDialogToggleController;
import com.valvobex.view.events.state.StatsDialogButtonState;

public class StatsDialogComponent extends GameScreenComponent {

	private final static Color COLOR_LEVEL_BAR_FRAME = ColorUtils.parseColor("65088c");
	private final static Color COLOR_LEVEL_BAR_FILL = ColorUtils.parseColor("c87eea");
	private final static Color COLOR_RESTORE_BAR_FRAME = ColorUtils.parseColor("707070");
	private final static Color COLOR_RESTORE_BAR_FILL = ColorUtils.parseColor("c0c0c0");

	private final Rect destRect;
	/**
	 * Reused for every text measurement, so each setText call replaces the previous layout.
	 */
	private final GlyphLayout glyphLayout;
	private final StatsDialogButtonState statsDialogButtonState;

	/**
	 * Set in drawMainShapes and read by the sprite and stat-button code. Until drawMainShapes has
	 * run once it stays 0.
	 */
	private int paddingLeft;

	public StatsDialogComponent(StatsDialogToggleController statsDialogToggleController) {
		this.statsDialogButtonState = new StatsDialogButtonState(statsDialogToggleController);
		this.destRect = new Rect();
		this.glyphLayout = new GlyphLayout();
		// The dialog starts inactive.
		this.setActive(false);
	}

	@Override
	public void drawMainShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font,
			AnimationTime animationTime, int inventoryFaceSize) {
		final int lineStrength = LineUtils.getLineStrength(this.getScreenWidth(), this.getScreenHeight());

		paddingLeft = Math.round(this.getComponentBounds().getWidth() * 0.1f);

		shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
		shapeRenderer.rect(this.getComponentBounds().left, this.getComponentBounds().top,
				this.getComponentBounds().getWidth(), this.getComponentBounds().getHeight());

		final PlayerAttributesState playerAttributesState = stateProviderService.getPlayerAttributesState();

		{
			if (playerAttributesState != null) {
				// negative progress values encode the death restore progress
				final boolean deathRestore = (playerAttributesState.getLevelUpProgress() < 0);

				// Horizontal layout uses a tall bar on the left edge, 80% of paddingLeft wide; a
				// width of 400 gives paddingLeft 40 and a bar 32 px wide. Vertical layout uses a
				// full-width strip below the close-button row, 7.5% of the height.
				if (isHorizontal()) {
					destRect.setXYWidthHeight(this.getComponentBounds().left, this.getComponentBounds().top,
							Math.round(paddingLeft * 0.8f), this.getComponentBounds().getHeight());
				} else {
					destRect.setXYWidthHeight(this.getComponentBounds().left,
							this.getComponentBounds().top + inventoryFaceSize
									+ Math.round(font.getLineHeight() * 0.5f),
							this.getComponentBounds().getWidth(),
							Math.round(this.getComponentBounds().getHeight() * 0.075f));
				}

				// Maps restore progress back to a non-negative count: -1 becomes 0 and -151
				// becomes 150, both measured against a maximum of 300.
				final int levelUpProgressValue = ((playerAttributesState.getLevelUpProgress() >= 0))
						? playerAttributesState.getLevelUpProgress()
						: -(playerAttributesState.getLevelUpProgress() + 1);
				ResourceBarHelper.drawResourceBars(levelUpProgressValue, 300,
						(deathRestore) ? COLOR_RESTORE_BAR_FILL : COLOR_LEVEL_BAR_FILL,
						(deathRestore) ? COLOR_RESTORE_BAR_FRAME : COLOR_LEVEL_BAR_FRAME, shapeRenderer, destRect,
						lineStrength);
			}

		}

		// Registrations are rebuilt on each shapes pass, so only buttons drawn in the latest call
		// can be hit.
		statsDialogButtonState.clear();

		if (playerAttributesState != null) {
			drawStatButtons(stateProviderService, null, shapeRenderer, font, inventoryFaceSize);
		}
	}

	@Override
	public void drawMainSprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font,
			AnimationTime animationTime, int inventoryFaceSize) {
		final PlayerAttributesState playerAttributesState = stateProviderService.getPlayerAttributesState();

		// The close button sits in the top-right corner, one inventory face in size.
		destRect.setXYWidthHeight(this.getComponentBounds().right - inventoryFaceSize, this.getComponentBounds().top,
				inventoryFaceSize, inventoryFaceSize);
		spriteBatch.draw(stateProviderService.getSystemImageManager().getCloseButtonUp(), destRect.left, destRect.top,
				destRect.getWidth(), destRect.getHeight());
		statsDialogButtonState.registerCloseBox(destRect);

		if (playerAttributesState != null) {
			final String title = playerAttributesState.getName()
					+ ((isHorizontal()) ? ",  level " : "\nlevel ")
					+ playerAttributesState.getLevel();
			// Wrap width leaves room for the left padding and the close button, so a long name
			// breaks onto more lines instead of running under the close button.
			final int playerTitleWidth = Math
					.round(this.getComponentBounds().getWidth() - paddingLeft - inventoryFaceSize);

			glyphLayout.setText(font, title, Color.BLACK, playerTitleWidth,
					Align.left, true);
			font.draw(spriteBatch, glyphLayout, this.getComponentBounds().left + paddingLeft,
					this.getComponentBounds().top + Math.round(font.getLineHeight() * 0.5f));
		}

		if (playerAttributesState != null) {
			drawStatButtons(stateProviderService, spriteBatch, null, font, inventoryFaceSize);
			drawResistanceIconsAndValues(stateProviderService, spriteBatch, font, inventoryFaceSize);
		}
	}

	private void drawResistanceIconsAndValues(ServerGameState stateProviderService, SpriteBatch spriteBatch,
			BitmapFont font, int inventoryFaceSize) {
		final PlayerAttributesState playerAttributesState = stateProviderService.getPlayerAttributesState();
		// Icon size is 1.3 line heights. The value column is about three space widths, enough for
		// a short number.
		final int resistanceIconSize = Math.round(font.getLineHeight() * 1.3f);
		final int maxValueWidth = (int) Math.ceil(font.getSpaceXadvance() * 3.1f);

		// Horizontal layout starts a row 2.6 icons above the bottom. Vertical layout right-aligns
		// a column and centres it in the space under the level bar.
		if (isHorizontal()) {
			destRect.setXYWidthHeight(this.getComponentBounds().left + paddingLeft,
					this.getComponentBounds().bottom - Math.round(resistanceIconSize * 2.6f), resistanceIconSize,
					resistanceIconSize);
		} else {
			// For example, with top 0, height 600, bar bottom 100, four non-zero resistances and
			// 26 px icons, the column starts at 100 + round((600 - 100 - 104) / 2) = 298.
			final int bottomLevelUpBar = this.getComponentBounds().top + inventoryFaceSize
					+ Math.round(font.getLineHeight() * 0.5f)
					+ Math.round(this.getComponentBounds().getHeight() * 0.075f);
			destRect.setXYWidthHeight(
					this.getComponentBounds().right - (resistanceIconSize * 2) - maxValueWidth,
					bottomLevelUpBar
							+ Math.round((this.getComponentBounds().getHeight() - bottomLevelUpBar
									+ this.getComponentBounds().top
									- (playerAttributesState.getNrofNonzeroResistances() * resistanceIconSize)) * 0.5f),
					resistanceIconSize,
					resistanceIconSize);
		}

		for (int i = 0; i < PlayerAttributesState.MAX_ATTACK_TYPE_VALUE; i++) {
			final int resistanceValue = playerAttributesState.getResistance(i);

			// Zero resistances are skipped and do not advance the position, so no gaps appear
			// between icons.
			if (resistanceValue != 0) {
				spriteBatch.draw(stateProviderService.getSystemImageManager().getAttackTypeIcon(i), destRect.left,
						destRect.top, destRect.getWidth(), destRect.getHeight());
				glyphLayout.setText(font, String.valueOf(resistanceValue), ColorUtils.COLOR_UI_TEXT_GREY,
						maxValueWidth, Align.left, true);
				font.draw(spriteBatch, glyphLayout, destRect.right + Math.round(font.getSpaceXadvance() * 0.1f),
						destRect.top + FontUtils.getGlyphVerticalAlignedTop(glyphLayout, font, resistanceIconSize));

				if (isHorizontal()) {
					destRect.offset(resistanceIconSize + maxValueWidth, 0);

					// When the next icon and its value would pass the right edge, drawing moves to
					// a second row 1.5 icons above the bottom.
					if (destRect.right + maxValueWidth > this.getComponentBounds().right) {
						destRect.setXYWidthHeight(this.getComponentBounds().left + paddingLeft,
								this.getComponentBounds().bottom
										- Math.round(resistanceIconSize * 1.5f),
								resistanceIconSize, resistanceIconSize);
					}
				} else {
					destRect.offset(0, resistanceIconSize);
				}
			}
		}
	}

	/**
	 * Returned offsets are relative to the component top; the vertical layout adds 12% of the
	 * height to clear the level bar.
	 */
	private int getStatButtonsTop(BitmapFont font) {
		if (isHorizontal()) {
			return Math.round(font.getLineHeight() * 2.5f);
		} else {
			return Math.round(font.getLineHeight() * 2.8f) + Math.round(this.getComponentBounds().getHeight() * 0.12f);
		}
	}

	private void drawStatButtons(ServerGameState stateProviderService, SpriteBatch spriteBatch,
			ShapeRenderer shapeRenderer,
			BitmapFont font, int inventoryFaceSize) {
		final int statButtonsPaddingLeft = paddingLeft;
		final int statButtonsPaddingTop = getStatButtonsTop(font);
		final int statButtonsGap = Math.round(inventoryFaceSize * 0.1f);

		// Slot 0 holds the free or owed points, and slots 1 to 5 hold the attributes. The gap is
		// 10% of the face size, so with 64 px faces slot 2 starts 2 × 70 = 140 px after the
		// padding.
		for (int i = 0; i < 6; i++) {
			if (isHorizontal()) {
				destRect.setXYWidthHeight(
						this.getComponentBounds().left + statButtonsPaddingLeft + i * (inventoryFaceSize + statButtonsGap),
						this.getComponentBounds().top + statButtonsPaddingTop,
						inventoryFaceSize, inventoryFaceSize);
			} else {
				destRect.setXYWidthHeight(this.getComponentBounds().left + statButtonsPaddingLeft,
						this.getComponentBounds().top + statButtonsPaddingTop
								+ i * (inventoryFaceSize + statButtonsGap),
						inventoryFaceSize, inventoryFaceSize);
			}

			if (spriteBatch != null) {
				drawStatButtonSprites(stateProviderService, spriteBatch, font, inventoryFaceSize, i);
			}

			// Raise buttons are drawn and registered only when free points are positive, and only
			// for slots 1 to 4, the range getStatType maps without throwing.
			if ((shapeRenderer != null) &&
					(stateProviderService.getPlayerAttributesState().getStatFreePoints() > 0)) {
				if ((i > 0) && (i < 5)) {
					shapeRenderer.setColor(ColorUtils.COLOR_CLICKABLE_BG_DARK);
					shapeRenderer.rect(destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
					statsDialogButtonState.registerButton(getStatType(i), destRect);
					LineUtils.drawClickableShadow(shapeRenderer, destRect);
				}
			}
		}
	}

	private void drawStatButtonSprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font,
			int inventoryFaceSize, int index) {
		final PlayerAttributesState playerAttributesState = stateProviderService.getPlayerAttributesState();
		Color textColor = Color.BLACK;

		// Only slot 0 is coloured: green for points to spend, red for debt. Every other slot uses
		// black.
		if ((index == 0) && (playerAttributesState.getStatFreePoints() > 0)) {
			textColor = ColorUtils.getTextColorGreen();
		} else if ((index == 0) && (playerAttributesState.getStatFreePoints() < 0)) {
			textColor = ColorUtils.getTextColorRed();
		}

		if (index == 0) {
			// With zero free points slot 0 shows neither label nor value.
			if (playerAttributesState.getStatFreePoints() != 0) {
				glyphLayout.setText(font,
						(playerAttributesState.getStatFreePoints() > 0) ? "To spend" : "Debt",
						textColor,
						inventoryFaceSize, Align.center, true);
				font.draw(spriteBatch, glyphLayout, destRect.left,
						destRect.top
								+ FontUtils.getGlyphVerticalAlignedTop(glyphLayout, font, inventoryFaceSize));
			}
		} else {
			spriteBatch.draw(
					getStatIcon(index,
							stateProviderService.getSystemImageManager()),
					destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
		}

		if ((index > 0) || (playerAttributesState.getStatFreePoints() != 0)) {
			glyphLayout.setText(font, String.valueOf(getStateValue(index, playerAttributesState)),
					textColor,
					inventoryFaceSize, (isHorizontal()) ? Align.center : Align.left, true);

			// Horizontal layout centres the value half a line below the button. Vertical layout
			// places it left-aligned, half a line to the right of the button.
			if (isHorizontal()) {
				font.draw(spriteBatch, glyphLayout, destRect.left,
						destRect.bottom + Math.round(font.getLineHeight() * 0.5f));
			} else {
				font.draw(spriteBatch, glyphLayout, destRect.right + Math.round(font.getLineHeight() * 0.5f),
						destRect.top
								+ FontUtils.getGlyphVerticalAlignedTop(glyphLayout, font, inventoryFaceSize));
			}
		}
	}

	/**
	 * Valid indices are 1 to 5; slot 0 has no icon, and any other index throws.
	 */
	private TextureRegion getStatIcon(int index, SystemImageManager systemImageManager) {
		if (index == 1) {
			return systemImageManager.getStatIconVitality();
		} else if (index == 2) {
			return systemImageManager.getStatIconCombatMastery();
		} else if (index == 3) {
			return systemImageManager.getStatIconMagicPotential();
		} else if (index == 4) {
			return systemImageManager.getStatIconSpiritualPower();
		} else if (index == 5) {
			return systemImageManager.getStatIconIntellect();
		} else {
			throw new IllegalArgumentException("Invalid stat index " + index);
		}
	}

	/**
	 * Index 0 returns the free-point count, which may be negative; indices 1 to 5 return the
	 * attributes in display order.
	 */
	private int getStateValue(int index, PlayerAttributesState playerAttributesState) {
		if (index == 0) {
			return playerAttributesState.getStatFreePoints();
		} else if (index == 1) {
			return playerAttributesState.getStatVitality();
		} else if (index == 2) {
			return playerAttributesState.getStatWeaponMastery();
		} else if (index == 3) {
			return playerAttributesState.getStatMagicPotential();
		} else if (index == 4) {
			return playerAttributesState.getStatSpiritualPower();
		} else if (index == 5) {
			return playerAttributesState.getStatIntellect();
		} else {
			throw new IllegalArgumentException("Invalid stat index " + index);
		}
	}

	/**
	 * Only indices 1 to 4 map to a stat type; any other index throws.
	 */
	private StatsDialogButtonState.StatType getStatType(int index) {
		if (index == 1) {
			return StatsDialogButtonState.StatType.VITALITY;
		} else if (index == 2) {
			return StatsDialogButtonState.StatType.COMBAT_MASTERY;
		} else if (index == 3) {
			return StatsDialogButtonState.StatType.MAGIC_POT;
		} else if (index == 4) {
			return StatsDialogButtonState.StatType.SPIRITUAL_POWER;
		} else {
			throw new IllegalArgumentException("Invalid stat index " + index);
		}
	}

	/**
	 * Looks up the buttons registered during the most recent draw calls, so it reflects the last
	 * rendered layout.
	 */
	public StatsDialogButtonState.StatsButton getStatsButtonAtCoordinate(int x, int y) {
		return statsDialogButtonState.getButtonAtCoordinate(x, y);
	}
}
