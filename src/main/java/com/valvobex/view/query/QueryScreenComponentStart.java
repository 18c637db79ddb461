/*
 * Lays out and draws the opening query screen: two labelled boxes side by side at the top, each
 * holding a framed dropdown with a fixed value, a full-width start button below them, and a
 * narrower login button at the bottom edge. init derives every rectangle from the inherited bounds
 * and the font's line height, then registers both button rectangles with a QueryStartScreenState.
 * It therefore needs bounds set beforehand and must run before drawing or hit-testing. Each frame,
 * drawBackgroundShapes fills boxes, frames and button backgrounds, then drawTextAndSprites writes
 * labels, values and button captions over them. getButtonAtCoordinate hands hit-testing to the
 * state object.
 */
package com.valvobex.view.query;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.utils.ButtonUtils;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.FontUtils;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.QueryButton;
import com.valvobex.view.events.state.QueryStartScreenState;

public class QueryScreenComponentStart extends QueryScreenComponent {
	/**
	 * Semi-transparent white (alpha 0.7) filled behind the Server and Language boxes.
	 */
	public static final Color COLOR_BG_WHITE = ColorUtils.parseColor("ffffff", 0.7f);

	private final QueryStartScreenState queryStartScreenState = new QueryStartScreenState();
	/**
	 * Thickness in pixels of the dark frame around each dropdown; the white fill is inset by this
	 * amount on every side.
	 */
	private int dropDownBoxFrameStrength;
	private final GlyphLayout glyphLayoutServer = new GlyphLayout();
	private final GlyphLayout glyphLayoutLanguage = new GlyphLayout();
	private final GlyphLayout glyphLayoutButton = new GlyphLayout();
	/**
	 * Scratch layout reused by drawDropDownTextValue for each value, so its text is replaced on
	 * every call.
	 */
	private final GlyphLayout glyphLayout = new GlyphLayout();
	private final Rect rectServer = new Rect();
	private final Rect rectServerDropdown = new Rect();
	private final Rect rectLanguage = new Rect();
	private final Rect rectLanguageDropdown = new Rect();
	/**
	 * Vertical position for both labels, computed from the Server layout only and shared so the
	 * two labels line up.
	 */
	private int topLabelServerLanguage;
	
	private final Rect rectButtonStart = new Rect();
	private final Rect rectButtonLoginExisting = new Rect();

	/**
	 * Reused Color that updateBlinkingButtonColor overwrites each frame, so no Color is allocated
	 * per frame.
	 */
	private final Color blinkingButtonColor = new Color();

	QueryScreenComponentStart() {

	}

	public void init(int width, int height, BitmapFont font) {
		this.width = width;
		this.height = height;

		// A line height of 20 gives round(4.0) = 4; the floor of 1 keeps a frame visible with very
		// small fonts.
		this.dropDownBoxFrameStrength = Math.max(1, Math.round(font.getLineHeight() * 0.2f));
		
		this.glyphLayoutServer.setText(font, "Server", ColorUtils.COLOR_UI_TEXT_GREY, width, Align.left, true);
		this.glyphLayoutLanguage.setText(font, "Language", ColorUtils.COLOR_UI_TEXT_GREY, width, Align.left, true);
				
		// The top band takes 28% of the height and the label strip 1.2 lines; each box is 45%
		// wide, leaving a 10% gap between them. With bounds 400x500 and line height 20, the band
		// is 140, the label strip 24, each box 180 wide and each dropdown 116 high.
		int heightServerLanguageLine = Math.round(this.bounds.getHeight() * 0.28f);
		int heightServerLanguageLabel = Math.round(font.getLineHeight() * 1.2f);
		int widthServerLanguageBox = Math.round(this.bounds.getWidth() * 0.45f);

		// Server hugs the left edge and Language the right edge; the dropdowns start under the
		// label strip and fill the rest of the band.
		this.rectServer.setXYWidthHeight(this.bounds.left, this.bounds.top, widthServerLanguageBox, heightServerLanguageLine);
		this.rectServerDropdown.setXYWidthHeight(this.bounds.left, this.bounds.top + heightServerLanguageLabel, widthServerLanguageBox, heightServerLanguageLine - heightServerLanguageLabel);
		this.rectLanguage.setXYWidthHeight(this.bounds.right - widthServerLanguageBox, this.bounds.top, widthServerLanguageBox, heightServerLanguageLine);
		this.rectLanguageDropdown.setXYWidthHeight(this.bounds.right - widthServerLanguageBox, this.bounds.top + heightServerLanguageLabel, widthServerLanguageBox, heightServerLanguageLine - heightServerLanguageLabel);	
		this.topLabelServerLanguage = this.rectServer.top + Math.round(FontUtils.getGlyphVerticalAlignedTop(this.glyphLayoutServer, font, heightServerLanguageLabel));
		
		// With height 500 and line height 20 the start button is 165 and the login button 100,
		// capped here to round(48.0) = 48.
		int heightButtonStart = Math.round(this.bounds.getHeight() * 0.33f);
		int heightButtonLoginExisting = Math.round(this.bounds.getHeight() * 0.20f);
		if (heightButtonLoginExisting > Math.round(font.getLineHeight() * 2.4f)) {
			heightButtonLoginExisting = Math.round(font.getLineHeight() * 2.4f);
		}
		// Continuing the example: 500 - 140 - 165 - 48 = 147 spare pixels; round(73.5) = 74 go
		// above the start button, which sits at top + 214. The login button is flush with the
		// bottom, leaving 73 between the two buttons.
		int heightSumOfVerticalWhitespace = this.bounds.getHeight() - heightServerLanguageLine - heightButtonStart - heightButtonLoginExisting; 
		int loginExistingButtonLeftPadding = Math.round(this.bounds.getWidth() * 0.10f); 
		this.rectButtonStart.setXYWidthHeight(this.bounds.left, this.bounds.top +
				heightServerLanguageLine +
				Math.round(heightSumOfVerticalWhitespace * 0.5f), this.bounds.getWidth(), heightButtonStart);
		// Inset by 10% of the width on both sides, e.g. 40 on each side of a 400-wide area, giving
		// width 320.
		this.rectButtonLoginExisting.setXYWidthHeight(this.bounds.left + loginExistingButtonLeftPadding, this.bounds.bottom - heightButtonLoginExisting, this.bounds.getWidth() - (2 * loginExistingButtonLeftPadding), heightButtonLoginExisting);

		this.queryStartScreenState.registerButtonStart(rectButtonStart);
		this.queryStartScreenState.registerButtonLoginExisting(this.rectButtonLoginExisting);
	}
	
	@Override
	public void drawBackgroundShapes(ServerGameState serverGameState, ShapeRenderer shapeRenderer, BitmapFont font) {
		shapeRenderer.setColor(COLOR_BG_WHITE);
		shapeRenderer.rect(this.rectServer.left, this.rectServer.top, this.rectServer.getWidth(), this.rectServer.getHeight());
		shapeRenderer.rect(this.rectLanguage.left, this.rectLanguage.top, this.rectLanguage.getWidth(), this.rectLanguage.getHeight());
		
		// The dark rectangle drawn first shows only as a border once the white inset rectangle is
		// drawn over it, so this order matters.
		shapeRenderer.setColor(ColorUtils.COLOR_CLICKABLE_FG_DARK);
		shapeRenderer.rect(this.rectServerDropdown.left, this.rectServerDropdown.top, this.rectServerDropdown.getWidth(), this.rectServerDropdown.getHeight());
		shapeRenderer.rect(this.rectLanguageDropdown.left, this.rectLanguageDropdown.top, this.rectLanguageDropdown.getWidth(), this.rectLanguageDropdown.getHeight());
		
		shapeRenderer.setColor(Color.WHITE);
		shapeRenderer.rect(this.rectServerDropdown.left + this.dropDownBoxFrameStrength, this.rectServerDropdown.top + this.dropDownBoxFrameStrength, this.rectServerDropdown.getWidth() - (2 * this.dropDownBoxFrameStrength), this.rectServerDropdown.getHeight() - (2 * this.dropDownBoxFrameStrength));
		shapeRenderer.rect(this.rectLanguageDropdown.left + this.dropDownBoxFrameStrength, this.rectLanguageDropdown.top + this.dropDownBoxFrameStrength, this.rectLanguageDropdown.getWidth() - (2 * this.dropDownBoxFrameStrength), this.rectLanguageDropdown.getHeight() - (2 * this.dropDownBoxFrameStrength));

		// A button counts as pressed only while a press is in progress and the press point lies
		// inside its rectangle.
		boolean startButtonPressed = isUserCurrentlyPressingDown() && this.rectButtonStart.isPointInside(getCurrentlyPressedCoordinate().getX(), getCurrentlyPressedCoordinate().getY());
		boolean loginExistingButtonPressed = isUserCurrentlyPressingDown() && this.rectButtonLoginExisting.isPointInside(getCurrentlyPressedCoordinate().getX(), getCurrentlyPressedCoordinate().getY());
		if (startButtonPressed) {
			ButtonUtils.drawButtonBackgroundShapes(shapeRenderer, this.rectButtonStart, true);
		} else {
			// When not held down, the start button takes a colour derived from the current time;
			// while pressed it gets the pressed look instead.
			long millis = TimeUtils.millis();
			ButtonUtils.updateBlinkingButtonColor(millis, this.blinkingButtonColor);
			ButtonUtils.drawButtonBackgroundShapes(shapeRenderer, this.rectButtonStart, this.blinkingButtonColor);
		}
		ButtonUtils.drawButtonBackgroundShapes(shapeRenderer, this.rectButtonLoginExisting, loginExistingButtonPressed);
	}
	

	@Override
	public void drawTextAndSprites(ServerGameState serverGameState, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime) {
		// Labels are indented by one space width from their box's left edge.
		font.draw(spriteBatch, this.glyphLayoutServer, this.rectServer.left + font.getSpaceXadvance(), this.topLabelServerLanguage);
		font.draw(spriteBatch, this.glyphLayoutLanguage, this.rectLanguage.left + font.getSpaceXadvance(), this.topLabelServerLanguage);
		
		drawDropDownTextValue("Europe", this.rectServerDropdown, spriteBatch, font);
		drawDropDownTextValue("English", this.rectLanguageDropdown, spriteBatch, font);
		
		ButtonUtils.drawButtonTextAndSprites(spriteBatch, this.glyphLayoutButton, font, "Start your Adventure", this.rectButtonStart, Color.BLACK);
		ButtonUtils.drawButtonTextAndSprites(spriteBatch, this.glyphLayoutButton, font, "Login with existing Account", this.rectButtonLoginExisting, ColorUtils.COLOR_UI_TEXT_DARKGREY);
	}
	
	/**
	 * Indents the value by one space width, wraps it within the remaining width and aligns it
	 * vertically inside the dropdown's height.
	 */
	private void drawDropDownTextValue(String text, Rect dropDownBounds, SpriteBatch spriteBatch, BitmapFont font) {
		int dropdownLeftPadding = Math.round(font.getSpaceXadvance());
		glyphLayout.setText(font, text, Color.BLACK, dropDownBounds.getWidth() - dropdownLeftPadding, Align.left, true);
		font.draw(spriteBatch, this.glyphLayout, dropDownBounds.left + dropdownLeftPadding, dropDownBounds.top + FontUtils.getGlyphVerticalAlignedTop(glyphLayout, font, dropDownBounds.getHeight()));
	}
	
	public QueryButton getButtonAtCoordinate(int x, int y) {
		return this.queryStartScreenState.getButtonAtCoordinate(x, y);
	}

}
