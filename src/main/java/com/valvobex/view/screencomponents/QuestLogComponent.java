package com.valvobex.view.screencomponents;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.FacesManager;
import com.valvobex.faces.SystemImageManager;
import com.valvobex.state.QuestLogState;
import com.valvobex.state.QuestState;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.FontUtils;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.QuestLogToggleController;
import com.valvobex.view.events.ScrollStateController;
import com.valvobex.view.events.state.QuestLogAccordionState;

import java.util.List;

public class QuestLogComponent extends GameScreenComponent {

	public static final Color COLOR_QUESTLOG_BG = ColorUtils.parseColor("e9d9b7");

	private final Rect destRect = new Rect();

	private final Rect destRectTaskDescription = new Rect();

	/**
	 * Set in drawBelowShapes each frame. Every other pass reads the value left from there, and it
	 * is 0 before the first call.
	 */
	private int bookFrameDepth;

	/** For caching font bounds. */
	private final GlyphLayout glyphLayout;

	/** For caching font bounds. */
	private final GlyphLayout glyphLayoutTaskDescription;

	/** This is used for storing the current drag scrolling state values. */
	private final ScrollStateController scrollStateController = new ScrollStateController();

	private final QuestLogAccordionState questLogAccordionState;

	/**
	 * Starts at 0. preloadFaceImages replaces it with the first quest's id if it matches no quest.
	 */
	private int selectedQuestId;

	public QuestLogComponent(final QuestLogToggleController questLogToggleController) {
		glyphLayout = new GlyphLayout();
		glyphLayoutTaskDescription = new GlyphLayout();
		questLogAccordionState = new QuestLogAccordionState(questLogToggleController, this);

		// the quest log starts closed
		setActive(false);
	}

	public void setSelectedQuestId(int selectedQuestId) {
		this.selectedQuestId = selectedQuestId;
	}

	@Override
	public void drawBelowShapes(final ServerGameState stateProviderService, final ShapeRenderer shapeRenderer, final BitmapFont font, final AnimationTime animationTime, final int inventoryFaceSize) {
		// gray book-box background
		shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
		shapeRenderer.rect(getComponentBounds().left, getComponentBounds().top, getComponentBounds().getWidth(), getComponentBounds().getHeight());

		// For example, inventoryFaceSize 64 gives a frame depth of 32. The inner page is inset by
		// this on every side.
		bookFrameDepth = Math.round(inventoryFaceSize * .5f);

		// static yellowish-brown quest log line and inner area
		shapeRenderer.setColor(COLOR_QUESTLOG_BG);
		shapeRenderer.rect(
				getComponentBounds().left + bookFrameDepth,
				getComponentBounds().top + bookFrameDepth,
				getComponentBounds().getWidth() - bookFrameDepth * 2,
				getComponentBounds().getHeight() - bookFrameDepth * 2);

		QuestLogState questLogState = stateProviderService.getQuestLogState();
		if (questLogState != null) {
			drawQuestList(stateProviderService, null, shapeRenderer, font, animationTime, inventoryFaceSize, questLogState);
		}
	}

	@Override
	public void drawBelowSprites(final ServerGameState stateProviderService, final SpriteBatch spriteBatch, final BitmapFont font, final AnimationTime animationTime, final int inventoryFaceSize) {
		drawBookBackgroundBackground(stateProviderService.getSystemImageManager(), spriteBatch, inventoryFaceSize);

		// since we always redraw all quest slots of the quest log
		questLogAccordionState.clear();

		QuestLogState questLogState = stateProviderService.getQuestLogState();
		if (questLogState != null) {
			drawQuestList(stateProviderService, spriteBatch, null, font, animationTime, inventoryFaceSize, questLogState);
		}
	}

	/**
	 * Depending on which of the 2 parameters (SpriteBatch and ShapeRenderer) is not null,
	 * this method will draw appropriately.
	 */
	private void drawQuestList(final ServerGameState stateProviderService, final SpriteBatch spriteBatch, final ShapeRenderer shapeRenderer,
							   final BitmapFont font, final AnimationTime animationTime,
							   final int inventoryFaceSize, final QuestLogState questLogState) {

		int textPaddingLeft = (int) font.getSpaceXadvance();
		int textPaddingTop = Math.round(font.getLineHeight() * .5f);

		int i = 0;
		// reset the accordion dimensions (since it will iterate over quest list)
		destRectTaskDescription.set(0, 0, 0, 0);
		List<QuestState> questStates = questLogState.getQuestStates();
		for (QuestState questState : questStates) {
			boolean questStateSelected = selectedQuestId == questState.getQuestId();

			// Row top is top + 2 * depth + i * face + description height + scroll. For example,
			// depth 32, face 64, i = 3, a description of 100 above and scroll -50 give top + 64 +
			// 192 + 100 - 50 = top + 306.
			destRect.setXYWidthHeight(
					getComponentBounds().left + bookFrameDepth,
					getComponentBounds().top + (bookFrameDepth * 2) +
							i * inventoryFaceSize + destRectTaskDescription.getHeight() + scrollStateController.getDisplayScrollLength(),
					getComponentBounds().getWidth() - bookFrameDepth * 2,
					inventoryFaceSize);

			// if this quest log entry is selected, we need to increase its height to accommodate for the task description text
			if (questStateSelected) {
				// The wrap width leaves out the frame, the face column and the left text padding.
				glyphLayoutTaskDescription.setText(
						font, questState.getTaskDescription(), Color.BLACK,
						getComponentBounds().getWidth() - bookFrameDepth * 2 - textPaddingLeft - inventoryFaceSize,
						Align.left, true);
				destRectTaskDescription.setXYWidthHeight(
						destRect.left + inventoryFaceSize,
						destRect.bottom,
						destRect.getWidth() - inventoryFaceSize,
						Math.max(Math.round(glyphLayoutTaskDescription.height) + textPaddingTop * 2, inventoryFaceSize));
			}

			if (shapeRenderer != null) {
				if (questStateSelected) {
					shapeRenderer.setColor(ColorUtils.COLOR_CLICKABLE_FG_DARK);
				} else {
					// Unselected rows alternate light and dark by index.
					shapeRenderer.setColor(i % 2 == 0 ? ColorUtils.COLOR_CLICKABLE_BG_LIGHT : ColorUtils.COLOR_CLICKABLE_BG_DARK);
				}
				shapeRenderer.rect(destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

				if (questStateSelected) {
					shapeRenderer.setColor(Color.WHITE);
					shapeRenderer.rect(
							destRectTaskDescription.left,
							destRectTaskDescription.top,
							destRectTaskDescription.getWidth(),
							destRectTaskDescription.getHeight());
				}
			}

			if (spriteBatch != null) {
				// register all quest buttons for click handling purposes
				questLogAccordionState.registerQuestButton(questState.getQuestId(), destRect);

				// Positions the bitmap font's origin point on the left, vertically centered.
				glyphLayout.setText(font, questState.getName(), questStateSelected ? Color.WHITE : Color.BLACK,
						getComponentBounds().getWidth() - inventoryFaceSize - bookFrameDepth * 2 - textPaddingLeft,
						Align.left, true);
				font.draw(spriteBatch, glyphLayout, destRect.left + inventoryFaceSize + textPaddingLeft,
						destRect.top + FontUtils.getGlyphVerticalAlignedTop(glyphLayout, font, destRect.getHeight()));

				// draw quest face
				int questFaceId = questState.getFace();
				// destRect is reused for the quest face square at the row's left edge.
				destRect.setXYWidthHeight(destRect.left, destRect.top, inventoryFaceSize, inventoryFaceSize);
				stateProviderService.getFacesManager().drawFaceImage(spriteBatch, questFaceId, destRect, animationTime);

				// when a quest is selected, draw its description below the quest name, to the right
				if (questStateSelected) {
					font.draw(spriteBatch, glyphLayoutTaskDescription,
							destRectTaskDescription.left + textPaddingLeft,
							destRectTaskDescription.top + textPaddingTop);

					// task face at one quest_face size below
					destRect.offset(0, inventoryFaceSize);
					stateProviderService.getFacesManager().drawFaceImage(spriteBatch, questState.getTaskFace(), destRect, null, animationTime, questState.getTaskCount());
				}
			}
			i++;
		}

		// update scroll state controller state
		int questLogLengthTotal = questStates.size() * inventoryFaceSize + destRectTaskDescription.getHeight();
		int questLogLengthVisible = getComponentBounds().getHeight() - bookFrameDepth * 4;
		scrollStateController.setContentLength(questLogLengthTotal, questLogLengthVisible, inventoryFaceSize);
	}

	/**
	 * The left and right book sides are 2 * depth wide and leave depth free at the top and bottom
	 * for the corner tiles.
	 */
	private void drawBookBackgroundBackground(final SystemImageManager systemImageManager, final SpriteBatch spriteBatch, final int inventoryFaceSize) {
		// left + right book sides

		// draw left book side vertically (from top to bottom)
		destRect.set(getComponentBounds().left, getComponentBounds().top + bookFrameDepth,
				getComponentBounds().left + bookFrameDepth * 2, getComponentBounds().bottom - bookFrameDepth);
		spriteBatch.draw(systemImageManager.getQuestLogBookTile(4), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

		destRect.set(
				getComponentBounds().right - bookFrameDepth * 2, getComponentBounds().top + bookFrameDepth,
				getComponentBounds().right, getComponentBounds().bottom - bookFrameDepth);
		spriteBatch.draw(systemImageManager.getQuestLogBookTile(5), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
	}

	/**
	 * Drawn in the main pass, over the quest list, so rows scrolled past the inner page are
	 * covered by the frame.
	 */
	private void drawBookBackgroundForeground(final SystemImageManager systemImageManager, final SpriteBatch spriteBatch, final int inventoryFaceSize) {
		// This centres a 2 * depth wide tile. For example, width 600 and depth 32 give left + 268.
		int middleTileLeft = getComponentBounds().left + Math.round(getComponentBounds().getWidth() * .5f) - bookFrameDepth;

		// draw book top + bottom sides horizontally (from left to right)
		destRect.set(getComponentBounds().left + bookFrameDepth, getComponentBounds().top,
				getComponentBounds().right - bookFrameDepth, getComponentBounds().top + bookFrameDepth * 2);
		spriteBatch.draw(systemImageManager.getQuestLogBookTile(8), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

		destRect.set(getComponentBounds().left + bookFrameDepth, getComponentBounds().bottom - bookFrameDepth * 2,
				getComponentBounds().right - bookFrameDepth, getComponentBounds().bottom);
		spriteBatch.draw(systemImageManager.getQuestLogBookTile(3), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

		// draw top left corner
		destRect.setXYWidthHeight(getComponentBounds().left, getComponentBounds().top, bookFrameDepth * 2, bookFrameDepth * 2);
		spriteBatch.draw(systemImageManager.getQuestLogBookTile(6), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

		// draw bottom left corner
		destRect.setXYWidthHeight(getComponentBounds().left, getComponentBounds().bottom - bookFrameDepth * 2, bookFrameDepth * 2, bookFrameDepth * 2);
		spriteBatch.draw(systemImageManager.getQuestLogBookTile(0), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

		// draw top middle connector
		destRect.setXYWidthHeight(middleTileLeft, getComponentBounds().top, bookFrameDepth * 2, bookFrameDepth * 2);
		spriteBatch.draw(systemImageManager.getQuestLogBookTile(7), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

		// draw bottom middle connector
		destRect.setXYWidthHeight(middleTileLeft, getComponentBounds().bottom - bookFrameDepth * 2, bookFrameDepth * 2, bookFrameDepth * 2);
		spriteBatch.draw(systemImageManager.getQuestLogBookTile(1), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

		// draw bottom right corner
		destRect.setXYWidthHeight(getComponentBounds().right - bookFrameDepth * 2, getComponentBounds().bottom - bookFrameDepth * 2, bookFrameDepth * 2, bookFrameDepth * 2);
		spriteBatch.draw(systemImageManager.getQuestLogBookTile(2), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

		// no top right corner
	}

	@Override
	public void drawMainShapes(final ServerGameState stateProviderService, final ShapeRenderer shapeRenderer, final BitmapFont font, final AnimationTime animationTime, final int inventoryFaceSize) {
		// These strips cover rows scrolled into the top and bottom frame areas before the frame
		// tiles are drawn.
		shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
		shapeRenderer.rect(getComponentBounds().left, getComponentBounds().top, getComponentBounds().getWidth(), bookFrameDepth);
		shapeRenderer.rect(getComponentBounds().left, getComponentBounds().bottom - bookFrameDepth, getComponentBounds().getWidth(), bookFrameDepth);
	}

	@Override
	public void drawMainSprites(final ServerGameState stateProviderService, final SpriteBatch spriteBatch, final BitmapFont font, final AnimationTime animationTime, final int inventoryFaceSize) {
		drawBookBackgroundForeground(stateProviderService.getSystemImageManager(), spriteBatch, inventoryFaceSize);

		// draw top right corner close button
		destRect.setXYWidthHeight(getComponentBounds().right - inventoryFaceSize, getComponentBounds().top, bookFrameDepth * 2, bookFrameDepth * 2);
		spriteBatch.draw(stateProviderService.getSystemImageManager().getCloseButtonUp(),
				destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());

		// update the close button accordion event bounds
		questLogAccordionState.registerCloseBox(destRect);

		String bookTitle = "My adventures:";

		// no extra left padding for the title
		int textPaddingLeft = 0;
		// The width leaves out the frame on both sides.
		int labelLength = getComponentBounds().getWidth() - bookFrameDepth * 4 - textPaddingLeft;
		glyphLayout.setText(font, bookTitle, ColorUtils.COLOR_UI_TEXT_GREY, labelLength, Align.left, true);

		font.draw(spriteBatch, glyphLayout, getComponentBounds().left + bookFrameDepth + textPaddingLeft, getComponentBounds().top + bookFrameDepth);
	}

	@Override
	public void preloadFaceImages(final ServerGameState stateProviderService, final FacesManager facesManager, final AnimationTime animationTime) {
		QuestLogState questLogState = stateProviderService.getQuestLogState();
		// Faces are preloaded and the selection is repaired only while the log is open.
		if (questLogState != null && isActive()) {

			// a safety precaution to keep selected quest in accordion logic
			boolean selectedQuestIdValid = false;
			List<QuestState> questStates = questLogState.getQuestStates();
			for (QuestState questState : questStates) {
				int questFaceId = questState.getFace();
				// Face id 0 is never loaded.
				if (questFaceId != 0) {
					facesManager.loadImageIfMissing(questFaceId, animationTime);
				}
				int taskFaceId = questState.getTaskFace();
				if (taskFaceId != 0) {
					facesManager.loadImageIfMissing(taskFaceId, animationTime);
				}
				if (selectedQuestId == questState.getQuestId()) {
					selectedQuestIdValid = true;
				}
			}
			// With an empty quest list the previous selectedQuestId is kept.
			if (!selectedQuestIdValid && questStates.size() > 0) {
				// make sure there is always 1 quest selected (if there are any quests)
				selectedQuestId = questStates.get(0).getQuestId();
			}
		}
	}

	public QuestLogAccordionState.QuestLogAction getQuestLogActionAtCoordinate(final int screenX, final int screenY) {
		return questLogAccordionState.getActionAtCoordinate(screenX, screenY);
	}

	/** Handles scrolling within this window. */
	public void notifyWindowContentDragged(final int screenXScr, final int screenYSrc, final int screenXDst, final int screenYDst) {
		// Only the vertical drag delta is used, as source minus destination, and X is ignored.
		scrollStateController.notifyWindowContentDragged(screenYSrc - screenYDst);
	}

	/**
	 * Is called on user control up events. Will handle a single click on a quest item.
	 *
	 * @param lastTouchDownPoint             the point where the touch started, used to look up the clicked action
	 * @param lastTouchDownPointInThisWindow whether the touch started inside this window
	 * @param justOpenedQuestLog             true when the player just opened the quest log with this touch
	 */
	public void notifyTouchUp(Point lastTouchDownPoint, boolean lastTouchDownPointInThisWindow, boolean justOpenedQuestLog) {
		if (isActive()) {
			// This handles a player click on a quest
			// - The player clicked on a quest id: show its name + description via the quest log accordion state logic.
			// - Or they clicked on the close box.
			if (lastTouchDownPointInThisWindow && !justOpenedQuestLog) {
				// A click counts only when the drag stayed insignificant. Otherwise the gesture
				// was a scroll.
				if (scrollStateController.isActiveDragOfInsignificantLength()) {
					// else, the player scrolled, which we ignore
					QuestLogAccordionState.QuestLogAction questLogAction = questLogAccordionState.getActionAtCoordinate(lastTouchDownPoint.x, lastTouchDownPoint.y);
					if (questLogAction != null) {
						questLogAction.executeAction();
					}
				}
			}

			// The drag state is reset on every touch up, but only while the log is open.
			scrollStateController.notifyTouchUp();
		}
	}

	public boolean isTouchInQuestLogWindow(final int screenX, final int screenY) {
		return getComponentBounds().isPointInside(screenX, screenY);
	}

}
