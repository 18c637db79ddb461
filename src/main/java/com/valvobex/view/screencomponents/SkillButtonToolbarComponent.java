/*
 * Draws a toolbar of the player's skills as square buttons, each showing the skill's face image,
 * an optional rune icon, a progress bar, and a cooldown overlay, and maps touch points back to the
 * skill under them. drawBelowSprites refills skillList from the server state. drawMainShapes and
 * convertTouchCoordsToSkill then walk that same list with the same column index, so their layout
 * matches the drawn icons. All placement goes through the shared scratch rectangle destRect, which
 * setDestRectToSkillButtonBounds overwrites before each button is used. preloadFaceImages is
 * separate and asks the faces manager to load each distinct face once.
 */
package com.valvobex.view.screencomponents;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.FacesManager;
import com.valvobex.faces.SystemImageManager;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.PlayerAttributesState;
import com.valvobex.state.PlayerSkill;
import com.valvobex.state.PlayerSkillState;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.Rect;
import com.valvobex.view.ResourceBarHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SkillButtonToolbarComponent extends GameScreenComponent {
	public final static Logger LOG = LoggerFactory.getLogger(SkillButtonToolbarComponent.class);

	private final static Color COLOR_INACTIVE_ICON_DARK = ColorUtils.parseColor("000000", 0.4f);
	private final static Color COLOR_INACTIVE_ICON_LIGHT = ColorUtils.parseColor("ffffff", 0.5f);
	private final static Color COLOR_SKILLPROGRESS_BAR = ColorUtils.parseColor("000000", 0.3f);
	private final static Color COLOR_SKILLPROGRESS_BAR_DARK = ColorUtils.parseColor("000000", 0.4f);

	/**
	 * Scratch rectangle reused by every draw and hit-test step; callers must reset it via
	 * setDestRectToSkillButtonBounds before reading it.
	 */
	private final Rect destRect;
	private final Set<Integer> faceIdSet = new HashSet<Integer>();
	/**
	 * Snapshot of the skills taken in the last drawBelowSprites call; later shape drawing and
	 * touch lookup see this snapshot, not the live state.
	 */
	private final List<PlayerSkill> skillList = new ArrayList<PlayerSkill>();

	public SkillButtonToolbarComponent() {
		destRect = new Rect();
	}

	@Override
	public void drawBelowShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font,
			AnimationTime animationTime, int inventoryFaceSize) {
		shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
		shapeRenderer.rect(this.getComponentBounds().left, this.getComponentBounds().top,
				this.getComponentBounds().getWidth(), this.getComponentBounds().getHeight());
	}

	@Override
	public void drawBelowSprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font,
			AnimationTime animationTime, int inventoryFaceSize) {
		// Cleared first so a missing skill state leaves the toolbar empty instead of keeping stale
		// skills.
		skillList.clear();

		final PlayerSkillState playerSkillState = stateProviderService.getPlayerSkillState();

		if (playerSkillState != null) {
			if ((playerSkillState != null) && (playerSkillState.getSkills() != null)) {
				skillList.addAll(playerSkillState.getSkills());
			}

			drawSkillFaces(stateProviderService, spriteBatch, animationTime);
		}
	}

	private void drawSkillFaces(ServerGameState stateProviderService, SpriteBatch spriteBatch,
			AnimationTime animationTime) {
		final FacesManager facesManager = stateProviderService.getFacesManager();
		final SystemImageManager systemImageManager = stateProviderService.getSystemImageManager();
		int colIndex = 0;

		if ((facesManager != null) && (systemImageManager != null)) {
			for (PlayerSkill skill : skillList) {
				setDestRectToSkillButtonBounds(colIndex);

				facesManager.drawFaceImage(spriteBatch, skill.getFace(), destRect, animationTime);

				// The rune badge is drawn only when both level and type are positive. It is placed
				// in the top-left corner: for a 64 px icon, offset round(2) = 2 px and size
				// round(18) = 18 px.
				if ((skill.getRuneLevel() > 0) && (skill.getRuneType() > 0)) {
					// Reset before shrinking, because the face draw above may share destRect and
					// the badge math must start from the full button bounds.
					setDestRectToSkillButtonBounds(colIndex);
					destRect.setXYWidthHeight(destRect.left + Math.round(destRect.getWidth() / 32f),
							destRect.top + Math.round(destRect.getWidth() / 32f),
							Math.round(destRect.getWidth() * 9f / 32f), Math.round(destRect.getWidth() * 9f / 32f));
					final TextureRegion textureRegion = systemImageManager
							.getSkillRuneIcon(skill.getRuneLevel(), skill.getRuneType());

					// A missing rune texture just skips the badge.
					if (textureRegion != null) {
						spriteBatch.draw(textureRegion, destRect.left, destRect.top, destRect.getWidth(),
								destRect.getHeight());
					}
				}

				// Advanced for every skill so column positions stay aligned with
				// convertTouchCoordsToSkill and the shape pass.
				colIndex++;
			}
		}
	}

	@Override
	public void drawMainShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font,
			AnimationTime animationTime, int inventoryFaceSize) {
		final PlayerAttributesState playerAttributesState = stateProviderService.getPlayerAttributesState();

		if (playerAttributesState != null) {
			drawSkillButtonDisabledShadowAndProgressBar(playerAttributesState, shapeRenderer, animationTime);
		}
	}

	private void drawSkillButtonDisabledShadowAndProgressBar(PlayerAttributesState playerAttributesState,
			ShapeRenderer shapeRenderer, AnimationTime animationTime) {
		int colIndex = 0;

		for (PlayerSkill skill : skillList) {
			setDestRectToSkillButtonBounds(colIndex);

			drawSkillProgressBar(playerAttributesState, shapeRenderer, skill);

			// Disabled skills get a dark overlay. While time remains until the skill is active, a
			// lighter pie slice starting at 270 degrees and sweeping degreesUntilActive is drawn
			// on top, centred in the icon.
			if (!skill.isEnabled()) {
				int degreesUntilActive = skill.getTimeUntilActiveRemainingDegrees(animationTime);

				// Zero or negative remaining degrees means no cooldown slice, only the dark
				// overlay.
				if (degreesUntilActive <= 0) {
					shapeRenderer.setColor(COLOR_INACTIVE_ICON_DARK);
					shapeRenderer.rect(destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
				} else {
					shapeRenderer.setColor(COLOR_INACTIVE_ICON_DARK);
					shapeRenderer.rect(destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

					final int radius = Math.round(destRect.getWidth() / 2f);

					shapeRenderer.setColor(COLOR_INACTIVE_ICON_LIGHT);
					shapeRenderer.arc(destRect.left + radius, destRect.top + radius, radius, 270, degreesUntilActive);
				}
			}

			colIndex++;
		}
	}

	private void drawSkillProgressBar(PlayerAttributesState playerAttributesState, ShapeRenderer shapeRenderer,
			PlayerSkill skill) {
		// Null or zero progress draws nothing. Values above 100 are capped at a full bar.
		final Integer progressPercent = playerAttributesState.getSkillProgressInPercent(skill.getSkillId());

		if ((progressPercent != null) && (progressPercent > 0)) {
			final int destRectTop = destRect.top;
			// For a 64 px icon: barHeight = round(9.98) = 10 and line strength = floor(2) = 2, so
			// the bar occupies the bottom 10 px.
			final int barHeight = Math.round(destRect.getHeight() * 0.156f);
			final int barLineStrengthPx = Math.max((int) Math.floor(destRect.getHeight() / 32f), 1);
			// Shifts destRect down to the bar strip. The original top is restored afterwards so
			// the caller's overlay still covers the whole icon.
			destRect.top += destRect.getHeight() - barHeight;

			ResourceBarHelper.drawResourceBars(Math.min(progressPercent, 100), 100, COLOR_SKILLPROGRESS_BAR,
					COLOR_SKILLPROGRESS_BAR_DARK, shapeRenderer, destRect, barLineStrengthPx);

			destRect.top = destRectTop;
		}
	}

	/**
	 * When isHorizontal() is false, buttons run along x and are sized from the component height.
	 * When true, they stack along y and are sized from the width. A 10% gap surrounds each icon.
	 * Height 80: gap 8, icon 64, button i at x = left + i*72+8.
	 */
	private void setDestRectToSkillButtonBounds(int index) {
		int faceImageSize = (!isHorizontal()) ? this.getComponentBounds().getHeight() : this.getComponentBounds().getWidth();
		int faceImageBorderGap = Math.round(faceImageSize * 0.1f);
		faceImageSize -= faceImageBorderGap * 2;

		if (!isHorizontal()) {
			destRect.setXYWidthHeight(
					this.getComponentBounds().left + Math.round(index * (faceImageSize + faceImageBorderGap)) + faceImageBorderGap, this.getComponentBounds().top + faceImageBorderGap,
					faceImageSize, faceImageSize);
		} else {
			destRect.setXYWidthHeight(this.getComponentBounds().left + faceImageBorderGap,
					this.getComponentBounds().top + Math.round(index * (faceImageSize + faceImageBorderGap)) + faceImageBorderGap,
					faceImageSize, faceImageSize);
		}
	}

	@Override
	public void preloadFaceImages(ServerGameState stateProviderService, FacesManager facesManager,
			AnimationTime animationTime) {
		if (stateProviderService != null) {
			PlayerSkillState playerSkillState = stateProviderService.getPlayerSkillState();

			if ((playerSkillState != null) && (playerSkillState.getSkills() != null)) {
				// Rebuilt on every call. The set removes duplicate faces so each id is loaded at
				// most once per call, and face 0 is treated as no image.
				faceIdSet.clear();

				for (PlayerSkill skill : playerSkillState.getSkills()) {
					final int faceId = skill.getFace();

					if (faceId != 0) {
						faceIdSet.add(faceId);
					}
				}

				for (Integer faceId : faceIdSet) {
					facesManager.loadImageIfMissing(faceId, animationTime);
				}
			}
		}
	}

	public PlayerSkill convertTouchCoordsToSkill(int coordX, int coordY) {
		// Cheap bounds test first. Then buttons are checked in drawn order and the first one
		// containing the point wins; null means no skill was hit.
		if (this.getComponentBounds().isPointInside(coordX, coordY)) {
			int colIndex = 0;

			for (PlayerSkill skill : skillList) {
				setDestRectToSkillButtonBounds(colIndex);

				if (destRect.isPointInside(coordX, coordY)) {
					return skill;
				}

				colIndex++;
			}
		}

		return null;
	}

	public void dispose() {
		skillList.clear();
		faceIdSet.clear();
	}
}
