/*
 * Holds a single-line text entry box. Key events edit an input string, and two draw passes render
 * a framed background with a blinking caret and then the centered text. The box reacts to keys
 * only while listenForEvents is set. init sets the bounds, the length limit and the glyph layout.
 * Enter hands the current text and the communication service to the registered return listener.
 * clearState resets everything, including the length limit to zero, so init is needed again before
 * typed characters are accepted.
 */
package com.valvobex.view.query;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.faces.AnimationTime;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.Rect;

public class GenericTextInputField {

    private final Rect bounds;
    /**
     * Filled from the input in init; the draw methods read its width and height to center the text
     * and place the caret.
     */
    private final GlyphLayout inputGlyphLayout;
    private boolean listenForEvents;
    private String input;
    private int maxInputLength;
    private GenericTextInputFieldReturnListener returnListener;

    public GenericTextInputField() {
        this.bounds = new Rect();
        this.inputGlyphLayout = new GlyphLayout();
        this.input = "";
    }

    public void init(int left, int top, int width, int height, int maxInputLength, BitmapFont font) {
        this.maxInputLength = maxInputLength;
        // The layout wraps at the field width, is left aligned and is drawn in black.
        this.inputGlyphLayout.setText(font, input, Color.BLACK, width, Align.left, true);
        this.bounds.setXYWidthHeight(left, top, width, height);
    }

    public void registerReturnListener(GenericTextInputFieldReturnListener returnListener) {
        this.returnListener = returnListener;
    }

    public void clearState() {
        this.listenForEvents = false;
        this.input = "";
        this.inputGlyphLayout.reset();
        // With a limit of 0, notifyKeyTyped accepts no characters until init sets a new limit.
        this.maxInputLength = 0;
    }

    public void drawBackgroundShapes(ShapeRenderer shapeRenderer, BitmapFont font, Color frameColor) {
        shapeRenderer.setColor(frameColor);
        shapeRenderer.rect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());

        // Draw frame
        int frameStrength = Math.max(1, Math.round((float)bounds.getHeight() * 0.1f));
        // The frame thickness is 10% of the height, rounded, and at least 1. A height of 40 gives
        // 4, so the white fill starts 4 pixels in from every edge and the frameColor rect shows
        // only as the border.
        shapeRenderer.setColor(Color.WHITE);
        shapeRenderer.rect(bounds.left + frameStrength,
                bounds.top + frameStrength,
                bounds.getWidth() - (frameStrength * 2),
                bounds.getHeight() - (frameStrength * 2));

        if (listenForEvents) {
            // Draw editing caret
            long timeInMs = TimeUtils.millis();
            // The caret is drawn in alternate 500 ms slots: millis 0–499 show it and 500–999 hide
            // it, so it blinks once per second.
            if (((timeInMs / 500) % 2) == 0) {
                int caretHeight = Math.round(font.getLineHeight());
                int caretWidth = Math.max(1, Math.round(font.getSpaceXadvance() * 0.15f));
                int caretHorizontalPadding = Math.max(1, Math.round(font.getSpaceXadvance() * 0.2f));
                shapeRenderer.setColor(ColorUtils.COLOR_CLICKABLE_FG_DARK);
                // The caret x is left plus the centering offset plus the text width plus padding,
                // which puts it just right of the centered text. For example, width 200 and text
                // width 60 give left + 70 + 60 + padding. The caret is also vertically centered.
                shapeRenderer.rect(bounds.left + Math.round(((bounds.getWidth() - this.inputGlyphLayout.width) * 0.5f) + this.inputGlyphLayout.width) + caretHorizontalPadding,
                        bounds.top + Math.round((bounds.getHeight() - caretHeight) * 0.5f),
                        caretWidth,
                        caretHeight);
            }
        }
    }

    /**
     * Draws the layout centered both ways; for example, a bounds height of 40 and a layout height
     * of 20 put the text 10 below the top.
     */
    public void drawTextAndSprites(SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime) {
        // Draw input string
        font.draw(spriteBatch, this.inputGlyphLayout, bounds.left + Math.round((bounds.getWidth() - this.inputGlyphLayout.width) * 0.5f), bounds.top + Math.round((bounds.getHeight() - this.inputGlyphLayout.height) * 0.5f));
    }

    public void notifyKeyDown(int keyCode, DarkfireCommunicationService communicationService) {
        if (listenForEvents) {
            // BACKSPACE and DEL both remove the last character; on empty input nothing changes.
            if (Input.Keys.BACKSPACE == keyCode || Input.Keys.DEL == keyCode) {
                if (this.input.length() > 0) {
                    this.input = this.input.substring(0, this.input.length() - 1);
                }
            } else if (Input.Keys.ENTER == keyCode) {
                // Without a listener, Enter is ignored; the text is not cleared here in either
                // case.
                if (returnListener != null) {
                    returnListener.notifyReturnEvent(communicationService, input);
                }
            }
        }
    }

    public void notifyKeyTyped(char keyCharacter) {
        // Characters below space and other ISO control characters are dropped, and once the input
        // reaches maxInputLength further characters are silently ignored.
        if (listenForEvents && keyCharacter >= ' ' && !Character.isISOControl(keyCharacter)) {
            if (this.input.length() < this.maxInputLength) {
                this.input += String.valueOf(keyCharacter);
            }
        }
    }

    public boolean isListenForEvents() {
        return listenForEvents;
    }

    public void setListenForEvents(boolean listenForEvents) {
        this.listenForEvents = listenForEvents;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String text) {
        // Null becomes the empty string; the text is not trimmed to maxInputLength.
        this.input = (text == null) ? "" : text;
    }
}
