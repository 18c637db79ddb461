/*
 * Draws message text upward from the bottom of a window rectangle set by notifyScreenResize. Each
 * visible message is word-wrapped to the window width, and drawing stops at the top edge or after
 * 300 entries. In chat-only mode, only messages with colour index 4 or 6 are shown.
 */
package com.valvobex.view;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import com.valvobex.state.Message;
import com.valvobex.state.MessageState;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.Rect;

public class MessageWindowPainter {
	private final GlyphLayout glyphLayout = new GlyphLayout();
	private final Rect messageWindowBounds = new Rect();
	private final boolean displayChatMessagesOnly;
	
	
	public MessageWindowPainter(boolean displayChatMessagesOnly) {
		this.displayChatMessagesOnly = displayChatMessagesOnly;
	}

	public void notifyScreenResize(Rect boundsInScreenCoords) {
		this.messageWindowBounds.set(boundsInScreenCoords);
	}
	
	/**
	 * draws the message area
	 * @param messageState
	 * @param spriteBatch
	 * @param font
	 */
	public void drawMessageArea(MessageState messageState, SpriteBatch spriteBatch, BitmapFont font) {
		// The text is indented by half a space width, and the wrap width is reduced by the same
		// amount.
		int leftIndent = Math.round(font.getSpaceXadvance() / 2f);
	    int lineOriginY = messageWindowBounds.bottom;
		// Index 0 is drawn at the bottom and each later index sits above it, so the entries that
		// fit are the lowest-indexed visible ones.
		for (int i = 0; i < 300 && i < messageState.getNrofMessages(); ++i) {
			Message message = messageState.getMessage(i);
			if (isMessageVisible(message)) {
				glyphLayout.setText(font, message.getText(), ColorUtils.getTextColorByIndex(message.getColor()), 
						messageWindowBounds.getWidth() - leftIndent, Align.left, true);
				// The wrapped height is rounded to whole lines before the step up. With a line
				// height of 20 and a layout height of 38, round(1.9) gives 2, so the baseline
				// rises by 40.
				lineOriginY -= Math.round(glyphLayout.height / font.getLineHeight()) * font.getLineHeight();
				// A message that would cross the top edge is not drawn, and nothing after it is
				// drawn either.
				if (lineOriginY < messageWindowBounds.top) {
					//no more room in message window
					break;
				}
		        font.draw(spriteBatch, glyphLayout, messageWindowBounds.left + leftIndent, lineOriginY);
			}
		}
    }
	
	private boolean isMessageVisible(Message message) {
		return message != null && message.getText() != null 
				&& (!displayChatMessagesOnly || message.getColor() == 4 || message.getColor() == 6);
	}

	public int getMessageWindowBoundsBottom() {
		return messageWindowBounds.bottom;
	}
	
	public void dispose() {
		glyphLayout.reset();
	}	
}
