/*
 * Lays out and draws a row of one or two query screen buttons and passes clicks on them to a
 * QueryButtonState. init resets the row, addButton records text, action id and style in parallel
 * arrays, and setOrigin then computes each button rectangle and registers it, so buttons must be
 * added before setOrigin. The draw passes read the registered rectangles back by index, colour
 * backgrounds by style and press state, and draw each label. For the two character creation query
 * types, the first position takes a custom button from the painter instead of a plain one.
 */
package com.valvobex.view.query;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.TimeUtils;
import com.valvobex.communication.QueryTypeId;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.ButtonUtils;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.QueryButton;
import com.valvobex.view.events.state.QueryButtonState;

import java.util.List;

public class QueryScreenComponentButtonLine extends QueryScreenComponent {

    public static final Logger LOG = LoggerFactory.getLogger(QueryScreenComponentButtonLine.class);

    /**
     * Size of the three parallel arrays; addButton silently drops any button beyond this.
     */
    private static final int MAX_NROF_BUTTONS = 2;

    private final QueryButtonState queryButtonState;
    private final QueryScreenPainter.CreateCharSelectTemplateButton createCharSelectTemplateButton;
    private final QueryScreenPainter.CreateCharFinalSubmitButton createCharFinalSubmitButton;
    private final String[] buttonText;
    private final int[] buttonActionId;
    private final QueryScreenButtonStyle[] buttonStyle;
    /**
     * Scratch rectangle refilled for each button in setOrigin.
     */
    private final Rect destRect;
    private final GlyphLayout buttonGlyphLayout;
    /**
     * Mutable colour rewritten on every draw of a blinking button.
     */
    private final Color blinkingButtonColor;
    private QueryTypeId queryType;
    private List<TextInputProvider> textInputProviderList;
    /**
     * Number of filled array slots, which is also the number of button rectangles drawn.
     */
    private int nrofButtons;

    QueryScreenComponentButtonLine(QueryScreenPainter.CreateCharSelectTemplateButton createCharSelectTemplateButton,
                                   QueryScreenPainter.CreateCharFinalSubmitButton createCharFinalSubmitButton,
                                   QueryScreenComponentChoosePlayer queryScreenComponentChoosePlayer,
                                   QueryScreenPainter queryScreenPainter) {
        this.createCharSelectTemplateButton = createCharSelectTemplateButton;
        this.createCharFinalSubmitButton = createCharFinalSubmitButton;
        this.queryButtonState = new QueryButtonState(queryScreenComponentChoosePlayer, queryScreenPainter);
        this.buttonText = new String[MAX_NROF_BUTTONS];
        this.buttonActionId = new int[MAX_NROF_BUTTONS];
        this.buttonStyle = new QueryScreenButtonStyle[MAX_NROF_BUTTONS];
        this.destRect = new Rect();
        this.buttonGlyphLayout = new GlyphLayout();
        this.blinkingButtonColor = new Color();
    }

    public void init(QueryTypeId queryType, List<TextInputProvider> textInputProviderList, int width, int height) {
        this.width = width;
        this.height = height;
        this.queryType = queryType;
        this.textInputProviderList = textInputProviderList;
        nrofButtons = 0;
        // Clearing the button state here lets a reused line be laid out again without the previous
        // query's buttons.
        queryButtonState.clear();
    }

    /**
     * Add a button to the button line. Buttons are arranged from left to right in the order they are added. A query button
     * line can contain a maximum of two buttons.
     */
    public void addButton(String text, int actionId) {
        addButton(text, actionId, QueryScreenButtonStyle.ENCOURAGED_NORMAL);
    }

    /**
     * Add a button to the button line. Buttons are arranged from left to right in the order they are added. A query button
     * line can contain a maximum of two buttons.
     */
    public void addButton(String text, int actionId, QueryScreenButtonStyle queryScreenButtonStyle) {
        // Third and later calls are ignored.
        if (nrofButtons < MAX_NROF_BUTTONS) {
            buttonText[nrofButtons] = text;
            buttonActionId[nrofButtons] = actionId;
            buttonStyle[nrofButtons] = queryScreenButtonStyle;
            nrofButtons++;
        }
    }

    /**
     * Lay out and store button bounds based on the given coordinates. The coordinates may or may not extend beyond the
     * current screen vertically depending on the necessities of the layout.
     */
    @Override
    public void setOrigin(int left, int top, int totalScreenWidth, int totalScreenHeight) {
        super.setOrigin(left, top, totalScreenWidth, totalScreenHeight);
        // Each button is 40% of the line width, rounded; for example, width 500 gives 200.
        int singleButtonWidth = Math.round((float)width * 0.4f);
        // With zero buttons neither branch runs and no bounds are registered.
        if (nrofButtons == 1) {
            // A single button is centered: with width 500 and a button width of 200 it starts at
            // left + 150.
            destRect.setXYWidthHeight(left + Math.round((width - singleButtonWidth) * 0.5f), top, singleButtonWidth, height);
            // CREATE_CHAR registers the painter's template-select button, so buttonActionId[0] is
            // not used in this case and buttonText[0] only supplies the drawn label.
            if (QueryTypeId.CREATE_CHAR == queryType) {
                createCharSelectTemplateButton.setButtonBounds(destRect);
                queryButtonState.registerCustomButton(createCharSelectTemplateButton);
            } else {
                queryButtonState.registerButton(queryType, textInputProviderList, buttonActionId[0], destRect);
            }
        } else if (nrofButtons == 2) {
            // Two buttons sit flush with the left and right edges with 20% of the width between
            // them; width 500 puts the second at left + 300.
            destRect.setXYWidthHeight(left, top, singleButtonWidth, height);
            // CREATE_CHAR_NAME puts the final-submit button first; the second button is always a
            // plain one.
            if (QueryTypeId.CREATE_CHAR_NAME == queryType) {
                createCharFinalSubmitButton.setButtonBounds(destRect);
                queryButtonState.registerCustomButton(createCharFinalSubmitButton);
            } else {
                queryButtonState.registerButton(queryType, textInputProviderList, buttonActionId[0], destRect);
            }
            destRect.setXYWidthHeight(left + width - singleButtonWidth, top, singleButtonWidth, height);
            queryButtonState.registerButton(queryType, textInputProviderList, buttonActionId[1], destRect);
        }
    }

    @Override
    public void drawBackgroundShapes(ServerGameState serverGameState, ShapeRenderer shapeRenderer, BitmapFont font) {
        for (int i = 0; i < nrofButtons; i++) {
            // Index i lines up with array slot i because setOrigin registers slot 0 before slot 1.
            Rect buttonRect = queryButtonState.getRectOfQueryButton(i);
            Color buttonBackgroundColor;
            if (QueryScreenButtonStyle.ENCOURAGED_BLINKING == buttonStyle[i]) {
                // The blink colour is derived from the current time in ms on every draw.
                long millis = TimeUtils.millis();
                ButtonUtils.updateBlinkingButtonColor(millis, blinkingButtonColor);
                buttonBackgroundColor = blinkingButtonColor;
            } else {
                buttonBackgroundColor = ColorUtils.COLOR_CLICKABLE_BG_DARK;
            }
            // The pressed colour overrides every style, including blinking, but only for the
            // button under the pressed point.
            if (isUserCurrentlyPressingDown() && buttonRect.isPointInside(getCurrentlyPressedCoordinate().getX(), getCurrentlyPressedCoordinate().getY())) {
                buttonBackgroundColor = ColorUtils.COLOR_CLICKABLE_BG_DARK_PRESSDOWN;
            }
            ButtonUtils.drawButtonBackgroundShapes(shapeRenderer, buttonRect, buttonBackgroundColor);
        }
    }

    @Override
    public void drawTextAndSprites(ServerGameState serverGameState, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime) {
        for (int i = 0; i < nrofButtons; i++) {
            Color textColor;
            // Only DISCOURAGED changes the label colour; both encouraged styles use black text.
            if (QueryScreenButtonStyle.DISCOURAGED == buttonStyle[i]) {
                textColor = ColorUtils.COLOR_UI_TEXT_DARKGREY;
            } else {
                textColor = Color.BLACK;
            }
            Rect buttonBounds = queryButtonState.getRectOfQueryButton(i);
            ButtonUtils.drawButtonTextAndSprites(spriteBatch, buttonGlyphLayout, font, buttonText[i], buttonBounds, textColor);
        }
    }

    /**
     * Gets the button defined at the given pixel coordinate, if any.
     */
    public QueryButton getButtonAtCoordinate(int x, int y) {
        // Hit testing is done by the button state against the rectangles registered in setOrigin.
        return queryButtonState.getButtonAtCoordinate(x, y);
    }

}
