/*
 * Shows a carousel of character-creation templates: the selected one and its neighbours, each
 * drawn as a face image beside a title and wrapped description, with arrow buttons in the screen
 * margins to step between them. init takes the template array, counts entries up to the first
 * undefined one, sizes the height to the tallest description, and picks a random selection when
 * none is set. Dragging sets a scroll fraction that shifts all three entries sideways. On touch-up
 * a drag beyond 0.3 moves the selection one step, as the arrow buttons do, and each such change
 * queues a KEEP_ALIVE command. notifyQueryInactive clears the selection so the next init draws a
 * new random one.
 */
package com.valvobex.view.query;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;
import com.valvobex.communication.CommandToServer;
import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.CommandToServerId;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.FacesManager;
import com.valvobex.state.QueryCharCreationInfo;
import com.valvobex.state.QueryCharCreationTemplate;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.QueryButton;

public class QueryScreenComponentTemplateSelect extends QueryScreenComponent {

	/**
	 * Sentinel for "no selection yet"; init swaps it for a random index and notifyQueryInactive
	 * restores it.
	 */
	private static final int SELECTION_NOT_INITIALIZED = -1;

	/**
	 * May hold trailing undefined entries; only the first nrofTemplates are shown or selected.
	 */
	private QueryCharCreationTemplate[] charCreationTemplates;
	private final GlyphLayout titleGlyphLayout = new GlyphLayout();
	private final GlyphLayout messageGlyphLayout = new GlyphLayout();
	private final Rect destRect = new Rect();
	private int faceImageSize;
	private int faceImageHGap;
	
	/**
	 * The arrow buttons fill the screen margins left and right of the component; setOrigin
	 * positions them.
	 */
	private final SwitchQueryTemplateButtonImpl buttonLeft = new SwitchQueryTemplateButtonImpl(true);
	private final SwitchQueryTemplateButtonImpl buttonRight = new SwitchQueryTemplateButtonImpl(false);
	
	/**
	 * Horizontal offset of the carousel in component widths, clamped to -1..1; positive after a
	 * rightward drag.
	 */
	private float templateScrollPercent;
	private int selectedTemplate = SELECTION_NOT_INITIALIZED;
	/**
	 * Number of leading defined templates; every selection index wraps within 0..nrofTemplates-1.
	 */
	private int nrofTemplates;
	
	QueryScreenComponentTemplateSelect() {
		
	}

	public void init(QueryCharCreationInfo queryCharCreationInfo, int width, BitmapFont font) {
		this.charCreationTemplates = queryCharCreationInfo.getCharCreationTemplates();
		this.width = width;
		this.faceImageSize = Math.round(width * 0.1f);
		this.faceImageHGap = Math.round(this.faceImageSize * 0.2f);
		// Must run before the random pick below, because it is what sets nrofTemplates.
		setHeightFromLargestDescription(width, font);
		// Picks only when unset, so calling init again keeps the user's current choice.
		if (SELECTION_NOT_INITIALIZED == this.selectedTemplate) {
			this.selectedTemplate = MathUtils.random(0, this.nrofTemplates - 1);
		}
	}
	
	@Override
	public void setOrigin(int left, int top, int totalScreenWidth, int totalScreenHeight) {
		// Uses the component's own size rather than the screen size. The left button spans x = 0
		// to left; the right button runs from the component's right edge to the screen edge, both
		// at the component's height.
		super.setOrigin(left, top, this.width, this.height);
		this.buttonLeft.buttonBounds.setXYWidthHeight(0, top, left, this.height);
		this.buttonRight.buttonBounds.setXYWidthHeight(left + this.width, top, totalScreenWidth - left - this.width, this.height);
	}
	
	public String getButtonText() {
		// Needs a valid selection, i.e. init must have run since the last notifyQueryInactive.
		String title = charCreationTemplates[selectedTemplate].getTitle();
		return "Choose the " + title; 
	}
	
	private void setHeightFromLargestDescription(int width, BitmapFont font) {
		// Scans up to the first undefined template; each candidate height is three line heights
		// plus the wrapped description. With width 600 the face is 60, the gap 12, and text wraps
		// at 528.
		this.height = 0;
		this.nrofTemplates = 0;
		for (int i = 0; i < this.charCreationTemplates.length; i++) {
			if (this.charCreationTemplates[i].isUndefined()) {
				break;
			}
			this.nrofTemplates++;
			messageGlyphLayout.setText(font, this.charCreationTemplates[i].getDescription(), Color.BLACK, width - faceImageSize - faceImageHGap, Align.left, true);			
			int localMessageHeight = Math.round(font.getLineHeight() * 3 + messageGlyphLayout.height);
			if (this.height < localMessageHeight) {
				this.height = localMessageHeight;
			}
		}
	}
	
	@Override
	public void drawBackgroundShapes(ServerGameState serverGameState, ShapeRenderer shapeRenderer, BitmapFont font) {
		shapeRenderer.setColor(Color.WHITE);
		shapeRenderer.rect(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
	}

	@Override
	public void drawOverlayShapes(ShapeRenderer shapeRenderer, BitmapFont font) {
		Rect leftButtonRect = this.buttonLeft.buttonBounds;
		Rect rightButtonRect = this.buttonRight.buttonBounds;
		
		shapeRenderer.setColor(Color.WHITE);
		shapeRenderer.rect(leftButtonRect.left, leftButtonRect.top, leftButtonRect.getWidth(), leftButtonRect.getHeight());
		shapeRenderer.rect(rightButtonRect.left, rightButtonRect.top, rightButtonRect.getWidth(), rightButtonRect.getHeight());
		
		boolean leftButtonPressed = isUserCurrentlyPressingDown() && leftButtonRect.isPointInside(getCurrentlyPressedCoordinate().getX(), getCurrentlyPressedCoordinate().getY());
		boolean rightButtonPressed = isUserCurrentlyPressingDown() && rightButtonRect.isPointInside(getCurrentlyPressedCoordinate().getX(), getCurrentlyPressedCoordinate().getY());
		shapeRenderer.setColor(leftButtonPressed ? ColorUtils.COLOR_CLICKABLE_BG_DARK_PRESSDOWN : ColorUtils.COLOR_CLICKABLE_BG_DARK);
		// Both arrows use 10% of the left button's width as inset. The left triangle's tip sits at
		// left + pad, mid-height, with its base on the right; the right triangle is mirrored.
		int shiftButtonPadding = Math.round(leftButtonRect.getWidth() * 0.1f);
		shapeRenderer.triangle(leftButtonRect.right - shiftButtonPadding, leftButtonRect.top + shiftButtonPadding, leftButtonRect.left + shiftButtonPadding, leftButtonRect.top + (leftButtonRect.getHeight() * 0.5f), leftButtonRect.right - shiftButtonPadding, leftButtonRect.bottom - shiftButtonPadding);
		shapeRenderer.setColor(rightButtonPressed ? ColorUtils.COLOR_CLICKABLE_BG_DARK_PRESSDOWN : ColorUtils.COLOR_CLICKABLE_BG_DARK);
		shapeRenderer.triangle(rightButtonRect.left + shiftButtonPadding, rightButtonRect.top + shiftButtonPadding, rightButtonRect.right - shiftButtonPadding, rightButtonRect.top + (rightButtonRect.getHeight() * 0.5f), rightButtonRect.left + shiftButtonPadding, rightButtonRect.bottom - shiftButtonPadding);
	}

	@Override
	public void drawTextAndSprites(ServerGameState serverGameState, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime) {
		if (serverGameState != null) {
			FacesManager facesManager = serverGameState.getFacesManager();
			// Draws previous, selected and next at offsets -width, 0 and +width, all shifted by
			// scroll x width. With width 600 and scroll 0.5 the selected entry starts at left +
			// 300 and the previous at left - 300.
			for (int i = -1; i <= 1; i++) {
				int templateIndex = getTemplateRelativeToSelected(i);				
				int faceId = this.charCreationTemplates[templateIndex].getFaceId();
				String message = this.charCreationTemplates[templateIndex].getDescription();
				String title = this.charCreationTemplates[templateIndex].getTitle();
				titleGlyphLayout.setText(font, title, Color.BLACK, width - faceImageSize - faceImageHGap, Align.left, true);
				messageGlyphLayout.setText(font, message, Color.BLACK, width - faceImageSize - faceImageHGap, Align.left, true);
				this.destRect.setXYWidthHeight(this.bounds.left + Math.round(templateScrollPercent * width) + (width * i), this.bounds.top, faceImageSize, faceImageSize);
				facesManager.drawFaceImage(spriteBatch, faceId, destRect, animationTime);
				// The title sits half a line below the top and the description 2.5 lines below it,
				// both to the right of the face.
				font.draw(spriteBatch, titleGlyphLayout, this.bounds.left + faceImageSize + faceImageHGap + (templateScrollPercent * width) + (width * i), this.bounds.top + Math.round(font.getLineHeight() * 0.5));
				font.draw(spriteBatch, messageGlyphLayout, this.bounds.left + faceImageSize + faceImageHGap + (templateScrollPercent * width) + (width * i), this.bounds.top + Math.round(font.getLineHeight() * 2.5));
			}
		}
	}
	
	/**
	 * Wraps by one step only: -1 becomes the last index and nrofTemplates becomes 0, so it is
	 * correct just for offsets of ±1.
	 */
	private int getTemplateRelativeToSelected(int i) {
		int templateIndex = selectedTemplate + i;
		if (templateIndex < 0) {
			templateIndex = nrofTemplates-1;
		}
		if (templateIndex >= nrofTemplates) {
			templateIndex = 0;
		}
		return templateIndex;
	}

	@Override
	public void preloadFaceImages(ServerGameState serverGameState, FacesManager facesManager, AnimationTime animationTime) {
		if ((facesManager != null) && (this.charCreationTemplates != null)) {
			for (int i = 0; i < this.charCreationTemplates.length; i++) {
				int faceId = this.charCreationTemplates[i].getFaceId();
				// Stops at the first entry with face id 0 or an undefined template.
				if ((faceId == 0) || (this.charCreationTemplates[i].isUndefined())) {
					break;
				}
				facesManager.loadImageIfMissing(faceId, animationTime);
			}
		}
	}

	public void notifyTemplateDragged(int screenXScr, int screenYSrc, int screenXDst, int screenYDst) {
		int groundLengthVisible = width;
		int groundWidthItems = width * 2;
		// The denominator is width - 2*width = -width, so this is (dst - src) / width. With width
		// 600, a drag from x = 100 to x = 280 gives -180 / -600 = 0.3. Only x is used.
		this.templateScrollPercent = (screenXScr - screenXDst) / ((float) (groundLengthVisible - groundWidthItems));
		if (this.templateScrollPercent > 1.0f) {
			this.templateScrollPercent = 1.0f;
		} else if (this.templateScrollPercent < -1.0f) {
			this.templateScrollPercent = -1.0f;
		}
	}

	public void notifyTouchUp(DarkfireCommunicationService communicationService) {
		// A drag of more than 0.3 widths switches: positive (rightward) picks the previous
		// template, negative the next; exactly 0.3 does not switch. The scroll resets either way.
		if (Math.abs(this.templateScrollPercent) > 0.3f) {
			this.selectedTemplate = getTemplateRelativeToSelected(this.templateScrollPercent > 0.0f ? -1 : 1);
			sendKeepAlive(communicationService);
		}
		this.templateScrollPercent = 0.0f;
	}
	
	public void notifyQueryInactive() {
		this.selectedTemplate = SELECTION_NOT_INITIALIZED;
		this.templateScrollPercent = 0.0f;
		this.nrofTemplates = 0;
	}

	/**
	 * Returns null when the point lies in neither margin.
	 */
	public QueryButton getButtonAtCoordinate(int x, int y) {
		if (this.buttonLeft.buttonBounds.isPointInside(x, y)) {
			return this.buttonLeft;
		}
		if (this.buttonRight.buttonBounds.isPointInside(x, y)) {
			return this.buttonRight;
		}
		return null;
	}

	public int getSelectedTemplate() {		
		return this.selectedTemplate;
	}
	
	private void sendKeepAlive(DarkfireCommunicationService communicationService) {
		CommandToServer command = CommandToServerBuilder.createCommandWithoutData(CommandToServerId.KEEP_ALIVE);
		communicationService.enqueueCommandToSend(command);		
	}

	
	/**
	 * Arrow button that changes the outer component's selection by one step and queues a
	 * keep-alive.
	 */
	private class SwitchQueryTemplateButtonImpl implements QueryButton {
		private final Rect buttonBounds;
		private final boolean directionLeft;
	
		private SwitchQueryTemplateButtonImpl(boolean directionLeft) {
			this.directionLeft = directionLeft;
			this.buttonBounds = new Rect();
		}
		
		@Override
		public Rect getButtonBounds() {
			return this.buttonBounds;
		}
	
		@Override
		public void executeButton(DarkfireCommunicationService communicationService) {
			selectedTemplate = getTemplateRelativeToSelected(this.directionLeft ? -1 : 1);
			sendKeepAlive(communicationService);
		}
	}
}
