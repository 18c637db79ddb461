/*
 * Draws a chat panel on the game screen and runs its text entry. The panel has say and shout
 * buttons and a close box along the top, a message window below them, and, while a say or shout is
 * open, a text input field with a submit button at the bottom. Each draw pass redraws these parts
 * and registers the button hit areas in chatButtonState, which getChatButtonActionAtCoordinate
 * then queries. drawOverlayShapes works out the input field's height and bottom and stores them
 * for drawOverlaySprites and the getters. openTextInput and closeTextInput switch input mode
 * through textInputTypeOpen, and deactivating the component closes it.
 */
package com.valvobex.view.screencomponents;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.platformspec.PlatformSpecificService;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.LineUtils;
import com.valvobex.utils.Rect;
import com.valvobex.view.MessageWindowPainter;
import com.valvobex.view.events.ChatButtonType;
import com.valvobex.view.events.ChatTextInputReturnListener;
import com.valvobex.view.events.ChatToggleController;
import com.valvobex.view.events.state.ChatButtonState;
import com.valvobex.view.query.GenericTextInputField;

public class ChatComponent extends GameScreenComponent {

    /**
     * Stores the screen rectangles of the buttons drawn in the last pass, so a touch or click can
     * be mapped to a chat action.
     */
    private final ChatButtonState chatButtonState;
    /**
     * One scratch rectangle reused for the message window bounds and for each button, before it is
     * drawn and registered.
     */
    private final Rect destRect;

    private final GenericTextInputField textInputField;

    private final ChatTextInputReturnListener textInputReturnListener;

    /**
     * Null means no input field is open; otherwise it is OPEN_SAY or OPEN_SHOUT, which picks the
     * submit image and the submit action.
     */
    private ChatButtonType textInputTypeOpen;
    /**
     * Set only when this component itself showed the on-screen keyboard, so closeTextInput hides
     * only a keyboard it opened.
     */
    private boolean onScreenKeyboardVisible;

    // Height of the text input field that's displayed on the bottom of the screen.
    private int textInputFieldHeight;

    // The bounds bottom of the input field text box.
    private int textInputFieldBottom;

    private final PlatformSpecificService platformSpecificService;

    private final MessageWindowPainter messageWindowPainter;

    /**
     * The return listener is bound to the field here, so pressing return in the field is reported
     * back through this component.
     */
    public ChatComponent(ChatToggleController chatToggleController, PlatformSpecificService platformSpecificService) {
        this.chatButtonState = new ChatButtonState(chatToggleController, this);
        this.platformSpecificService = platformSpecificService;
        this.destRect = new Rect();
        this.textInputField = new GenericTextInputField();
        this.textInputReturnListener = new ChatTextInputReturnListener(this);
        textInputField.registerReturnListener(textInputReturnListener);
        messageWindowPainter = new MessageWindowPainter(true);

        onScreenKeyboardVisible = false;

        // This goes through the overridden setActive, so the component starts with input closed
        // and the field not listening.
        setActive(false);
    }

    /**
     * The message window spans the component's width, from below the button row down to the bounds
     * bottom; with top 100, face size 48 and padding 4, it starts at y 152.
     */
    public void notifyScreenResize(int screenWidth, int screenHeight, int boundsLeft, int boundsTop,
                                   int boundsWidth, int boundsHeight, int inventoryFaceSize) {
        super.notifyScreenResize(screenWidth, screenHeight, boundsLeft, boundsTop, boundsWidth, boundsHeight);
        destRect.set(getComponentBounds().left, getMessageWindowTop(inventoryFaceSize),
                getComponentBounds().right, getComponentBounds().bottom);
        messageWindowPainter.notifyScreenResize(destRect);
    }


    /**
     * Throws because the face size is needed to place the message window below the buttons;
     * callers must use the seven-argument overload.
     */
    @Override
    public void notifyScreenResize(int screenWidth, int screenHeight, int boundsLeft, int boundsTop,
                                   int boundsWidth, int boundsHeight) {
        throw new RuntimeException("Called wrong notifyScreenResize.");
    }

    @Override
    public void drawBelowShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font,
                                AnimationTime animationTime, int inventoryFaceSize) {
        if (isActive()) {
            shapeRenderer.setColor(Color.WHITE);
            shapeRenderer.rect(getComponentBounds().left, getComponentBounds().top,
                    getComponentBounds().getWidth(), getComponentBounds().getHeight());
        }
    }


    @Override
    public void drawBelowSprites(ServerGameState stateProviderService, SpriteBatch spriteBatch,
                                 BitmapFont font, AnimationTime animationTime, int inventoryFaceSize) {
        // The message area is drawn even while the component is inactive.
        messageWindowPainter.drawMessageArea(stateProviderService.getMessageState(), spriteBatch, font);
    }

    @Override
    public void drawMainShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font,
                               AnimationTime animationTime, int inventoryFaceSize) {
        if (isActive()) {
            // draw the background color behind the chat buttons.
            shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
            shapeRenderer.rect(getComponentBounds().left, getComponentBounds().top,
                    getComponentBounds().getWidth(), inventoryFaceSize + getButtonPadding());

            // By default the message window reaches the bounds bottom; an open input field takes
            // space from it.
            int messageWindowBottom = getComponentBounds().bottom;
            if (isInputFieldOpen()) {
                // leave enough space at the bottom for the text input field
                final int inputFieldHeight = Math.round(2 * font.getLineHeight());
                final int inputFieldBottom = getComponentBounds().bottom;
                if (messageWindowBottom > inputFieldBottom - inputFieldHeight) {
                    messageWindowBottom = inputFieldBottom - inputFieldHeight;
                }
            }
            // The painter is re-laid out only when the bottom changes, so it is not resized every
            // frame; when input closes, the bottom returns to the bounds bottom and the window
            // grows back.
            if (messageWindowPainter.getMessageWindowBoundsBottom() != messageWindowBottom) {
                destRect.set(getComponentBounds().left, getMessageWindowTop(inventoryFaceSize),
                        getComponentBounds().right, messageWindowBottom);
                messageWindowPainter.notifyScreenResize(destRect);
            }
        }
    }


    @Override
    public void drawOverlayShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font,
                                  AnimationTime animationTime, int inventoryFaceSize) {
        if (isActive()) {
            if (isInputFieldOpen()) {
                // In desktop mode when not horizontal, the field starts at the screen's left edge;
                // otherwise it starts at the component's left edge.
                final int inputFieldLeft = isDesktopMode() && !isHorizontal() ? 0 : getComponentBounds().left;
                final int inputFieldHeight = Math.round(2 * font.getLineHeight());
                int inputFieldBottom = getComponentBounds().bottom;
                // The width leaves a square, as wide as the field is tall, at the right screen
                // edge for the submit button that drawOverlaySprites places there.
                final int inputFieldWidth = getScreenWidth() - inputFieldLeft - inputFieldHeight;

                final int inputFieldMaxChars = getInputFieldMaxChars(font, inputFieldWidth);

                // Off desktop, a positive visible display height from the platform service
                // replaces the component bottom as the field's bottom edge.
                if (Application.ApplicationType.Desktop != Gdx.app.getType() && platformSpecificService.getVisibleDisplayHeight() > 0) {
                    // Use the visible display height as the bottom of the input field.
                    inputFieldBottom = platformSpecificService.getVisibleDisplayHeight();
                }
                textInputField.init(inputFieldLeft, inputFieldBottom - inputFieldHeight,
                        inputFieldWidth, inputFieldHeight, inputFieldMaxChars, font);
                textInputField.drawBackgroundShapes(shapeRenderer, font, ColorUtils.COLOR_CLICKABLE_FG_DARK);

                // Kept for drawOverlaySprites and the public getters; closeTextInput sets both
                // back to 0.
                textInputFieldHeight = inputFieldHeight;
                textInputFieldBottom = inputFieldBottom;
            }
        }
    }

    /**
     * Divides the width by the font's space advance, rounds down and clamps to 20..80; width 1000
     * with advance 10 gives 100, clamped to 80, and width 150 gives 15, raised to 20.
     */
    private static int getInputFieldMaxChars(BitmapFont font, float inputFieldWidth) {
        int inputFieldMaxChars = (int) Math.floor(inputFieldWidth / font.getSpaceXadvance());
        if (inputFieldMaxChars > 80) {
            inputFieldMaxChars = 80;
        } else if (inputFieldMaxChars < 20) {
            inputFieldMaxChars = 20;
        }
        return inputFieldMaxChars;
    }

    @Override
    public void drawMainSprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font,
                                AnimationTime animationTime, int inventoryFaceSize) {
        if (isActive()) {
            // All hit areas are cleared and registered again every frame, so they follow layout
            // changes.
            chatButtonState.clear();
            // draw the close box X in the top right corner.
            destRect.setXYWidthHeight(getComponentBounds().right - inventoryFaceSize, getComponentBounds().top, inventoryFaceSize, inventoryFaceSize);
            spriteBatch.draw(stateProviderService.getSystemImageManager().getCloseButtonUp(), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
            chatButtonState.registerCloseBox(destRect);

            // draw the say and shout buttons next to each other in the top left.
            for (int i = 0; i < 2; i++) {
                TextureRegion textureRegion = (i == 0 ?
                        stateProviderService.getSystemImageManager().getMenuButtonSay() :
                        stateProviderService.getSystemImageManager().getMenuButtonShout());
                destRect.setXYWidthHeight(getComponentBounds().left + (inventoryFaceSize + getButtonPadding()) * i, getComponentBounds().top,
                        inventoryFaceSize, inventoryFaceSize);
                spriteBatch.draw(textureRegion, destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
                chatButtonState.registerChatButton(i == 0 ? ChatButtonType.OPEN_SAY : ChatButtonType.OPEN_SHOUT, destRect);
            }
        }
    }

    @Override
    public void drawOverlaySprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font,
                                   AnimationTime animationTime, int inventoryFaceSize) {
        if (isActive()) {
            if (isInputFieldOpen()) {

                // draw the text input field
                textInputField.drawTextAndSprites(spriteBatch, font, animationTime);

                // The submit square matches the field's height and shares its bottom, using the
                // values stored in drawOverlayShapes.
                destRect.setXYWidthHeight(getScreenWidth() - textInputFieldHeight,
                        textInputFieldBottom - textInputFieldHeight, textInputFieldHeight, textInputFieldHeight);
                spriteBatch.draw((textInputTypeOpen == ChatButtonType.OPEN_SAY ?
                                stateProviderService.getSystemImageManager().getSaySubmitButtonUp() :
                                stateProviderService.getSystemImageManager().getShoutSubmitButtonUp()),
                        destRect.left, destRect.top,
                        destRect.getWidth(), destRect.getHeight());
                // The submit action registered matches the open type: SUBMIT_SAY for OPEN_SAY,
                // otherwise SUBMIT_SHOUT.
                chatButtonState.registerChatButton(textInputTypeOpen == ChatButtonType.OPEN_SAY ?
                        ChatButtonType.SUBMIT_SAY : ChatButtonType.SUBMIT_SHOUT, destRect);
            }
        }
    }

    /**
     * Returns null when no input field is open.
     */
    public String getInput() {
        if (isInputFieldOpen()) {
            return textInputField.getInput();
        }
        return null;
    }


    /**
     * Both this component and the return listener record the type, so a return press submits as
     * say or shout to match. Off desktop, the on-screen keyboard is shown and the flag is set so
     * closeTextInput can hide it.
     */
    public void openTextInput(ChatButtonType chatButtonType) {
        this.textInputTypeOpen = chatButtonType;
        this.textInputReturnListener.setChatButtonType(chatButtonType);

        if (Application.ApplicationType.Desktop != Gdx.app.getType()) {
            Gdx.input.setOnscreenKeyboardVisible(true);
            onScreenKeyboardVisible = true;
        }
        textInputField.setListenForEvents(true);
    }

    /**
     * The field state is cleared only if input was open, and the keyboard is hidden only if this
     * component showed it; repeated calls just zero the stored height and bottom.
     */
    public void closeTextInput() {
        if (this.textInputTypeOpen != null) {
            this.textInputTypeOpen = null;
            this.textInputField.clearState();
        }

        if (onScreenKeyboardVisible) {
            Gdx.input.setOnscreenKeyboardVisible(false);
            onScreenKeyboardVisible = false;
        }
        textInputFieldHeight = 0;
        textInputFieldBottom = 0;
    }

    @Override
    public void setActive(boolean active) {
        // Only deactivation does extra work; activating does not turn field listening back on,
        // which openTextInput does.
        super.setActive(active);

        if (!active) {
            notifyChatClosed();
            textInputField.setListenForEvents(false);
        }
    }

    private void notifyChatClosed() {
        closeTextInput();
    }

    public boolean isInputFieldOpen() {
        return textInputTypeOpen != null;
    }

    /**
     * Padding is twice the line strength computed from the screen size, and it also sets the gap
     * between the buttons and the message window.
     */
    private int getButtonPadding() {
        return LineUtils.getLineStrength(getScreenWidth(), getScreenHeight()) * 2;
    }

    private int getMessageWindowTop(int inventoryFaceSize) {
        return getComponentBounds().top + inventoryFaceSize + getButtonPadding();
    }

    public int getTextInputFieldHeight() {
        return textInputFieldHeight;
    }

    public int getTextInputFieldBottom() {
        return textInputFieldBottom;
    }

    /**
     * Uses the hit areas registered during the last draw passes; before the first draw it finds
     * nothing registered here.
     */
    public ChatButtonState.ChatButtonAction getChatButtonActionAtCoordinate(int screenX, int screenY) {
        return chatButtonState.getActionAtCoordinate(screenX, screenY);
    }

    /**
     * The communication service is passed through so the field can use it when it handles key
     * presses.
     */
    public void notifyChatTextKeyDown(int keycode, DarkfireCommunicationService darkfireCommunicationService) {
        this.textInputField.notifyKeyDown(keycode, darkfireCommunicationService);
    }

    public void notifyChatTextKeyTyped(char character) {
        this.textInputField.notifyKeyTyped(character);
    }
}
