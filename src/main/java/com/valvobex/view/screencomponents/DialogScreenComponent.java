/*
 * Draws an NPC dialog popup in two passes per frame, then answers clicks on it. drawMainShapes
 * splits the component bounds into a message window and an options window, fills their
 * backgrounds, lays out the message text into the shared glyphLayout and registers each option's
 * area. drawMainSprites reuses those rectangles and that layout to draw faces, message, name,
 * close button, option icons and labels, so it must run after drawMainShapes in the same frame.
 * defineDialogSizePercentOfMapView estimates the text height to choose a size fraction, and that
 * stored fraction later decides whether the speech cone is drawn. getDialogOptionAtCoordinate
 * resolves clicks against the areas registered during the last draw.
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
import com.valvobex.faces.FaceObject;
import com.valvobex.faces.FacesManager;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.DialogState;
import com.valvobex.state.DialogStateKeywordOption;
import com.valvobex.state.DialogStateQuestReward;
import com.valvobex.state.QuestAction;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.FontUtils;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;
import com.valvobex.view.MapViewPainter;
import com.valvobex.view.events.state.DialogOptionsState;

/**
 * UI component that acts as a modal dialog.
 * Can be shown both as a bottom overlay, or on top of the world map view.
 */
public class DialogScreenComponent extends GameScreenComponent {

    /** Logging. */
    public static final Logger LOG = LoggerFactory.getLogger(DialogScreenComponent.class);
    
    /**
     * Option rows alternate between this colour for even indices and COLOR_MENU_DARK for odd
     * indices.
     */
    private static final Color COLOR_MENU_LIGHT        = ColorUtils.COLOR_CLICKABLE_BG_LIGHT;
    private static final Color COLOR_MENU_DARK         = ColorUtils.COLOR_CLICKABLE_BG_DARK;
    
    /**
     * The speech cone is white at 0.7 alpha, so the map behind it stays partly visible.
     */
    private static final Color COLOR_SPEECH_CONE       = ColorUtils.parseColor("ffffff", 0.7f);
    /**
     * Landscape share of the component width given to the message window; the rest goes to the
     * options column. The horizontal branch of the size estimate uses the same share, so the
     * estimated text wraps at about the drawn width.
     */
    private static final float messageWindowWidthPercent  = 0.6f;
    /**
     * Portrait share of the component height for the name row plus the message window together,
     * because faceSize is subtracted from it for the name row.
     */
    private static final float messageWindowHeightPercent = 0.6f;
    
    /**
     * Holds the clickable areas for options and the close box. drawMainShapes clears and refills
     * it, and drawMainSprites adds the close box, so clicks match the most recent frame.
     */
    private final DialogOptionsState dialogOptionsState;

    /**
     * Shared by every text measurement. Between drawMainShapes and drawMainSprites it holds the
     * laid-out message, so defineDialogSizePercentOfMapView, which also writes to it, must not run
     * between those two passes.
     */
    private final GlyphLayout glyphLayout; //Reusable object
    
    /**
     * Scratch rectangle. Each drawing step sets it just before using it, so its contents are only
     * meaningful right after the set call.
     */
    private final Rect destRect; //Reusable object
    /**
     * Computed in drawMainShapes and read by drawMainSprites and drawSpeechCone, so both passes
     * use the same geometry.
     */
    private final Rect messageWindowRect; //Reusable object
    private final Rect optionsWindowRect; //Reusable object
    /**
     * Filled by mapViewPainter with the speech cone tip position.
     */
    private final Point screenCoords; //Reusable object
    
    /**
     * Converts the dialog target direction into the screen point that the speech cone points at.
     */
    private final MapViewPainter mapViewPainter;
    
    /**
     * The dialog component might be shown in full screen (dialog dominant screen mode), or as part of the map view (bottom part).
     * So please interpret this value as an indicator to how much percent of space we should give the dialog.
     */
    private float dialogSizePercentOfMapView;
    
    
    /**
     * All layout helpers are allocated once here and reused, so the per-frame drawing code creates
     * no new objects.
     */
    public DialogScreenComponent(MapViewPainter mapViewPainter) {
        this.mapViewPainter = mapViewPainter;
        this.dialogOptionsState = new DialogOptionsState();
        this.glyphLayout = new GlyphLayout();
        this.destRect = new Rect();
        this.messageWindowRect = new Rect();
        this.optionsWindowRect = new Rect();
        this.screenCoords = new Point(0,0);
    }
    
    /**
     * Decides how much of the map view the dialog should take, based on the estimated text height.
     * @param componentMaxWidth The component will never be wider than this.
     * @param componentMaxHeight The component will never be taller than this.
     * @return The fraction of the map view to give to the dialog.
     */
    public float defineDialogSizePercentOfMapView(ServerGameState stateProviderService, BitmapFont font, int componentMaxWidth, int componentMaxHeight, boolean isHorizontalLayout, int faceSize) {
        // The default of 0.5 is what gets stored and returned when there is no dialog state or no
        // message.
        this.dialogSizePercentOfMapView = 0.5f;
        DialogState dialogState = stateProviderService.getDialogState();
        if (dialogState != null && dialogState.getMessage() != null) {
            // One space width, rounded to whole pixels, serves as the text margin everywhere in
            // this class.
            int spaceWithFont          = Math.round(font.getSpaceXadvance());
            
            if (isHorizontalLayout) {
                // With componentMaxHeight 600 the thresholds are 300 and 198. A height of 350
                // gives 1, 250 gives 0.5, 150 with two options gives 0.33, and 150 with three
                // options gives 0.5.
                int height = getTestTextHeight(dialogState, font, componentMaxWidth, faceSize, spaceWithFont, messageWindowWidthPercent);
                if (height > componentMaxHeight * 0.5f) { //50% of map view
                    this.dialogSizePercentOfMapView = 1f;
                } else if (height > componentMaxHeight * 0.33f || dialogState.getNrofOptions() >= 3) { //33% of map view
                    this.dialogSizePercentOfMapView = 0.5f;
                } else {
                    this.dialogSizePercentOfMapView = 0.33f;
                }
                
            } else {
                // Portrait estimate wraps the text at half of componentMaxWidth and has only two
                // outcomes. With componentMaxHeight 1000 a height above 600 takes the full view,
                // otherwise half.
                int height = getTestTextHeight(dialogState, font, componentMaxWidth, faceSize, spaceWithFont, 0.5f);
                if (height > componentMaxHeight * 0.6f) { //60% of map view
                    this.dialogSizePercentOfMapView = 1f;
                } else {
                    this.dialogSizePercentOfMapView = 0.5f;
                }
                
            }
        }
        return this.dialogSizePercentOfMapView;
    }
    
    /**
     * This just calculates where the text might end in down the dialog popup.
     * The actual drawing of the dialog popup has slightly more calculations, but is basically is around the same size.
     * @return The estimated height in pixels of the dialog popup.
     */
    private int getTestTextHeight(DialogState dialogState, BitmapFont font, int componentMaxWidth, int faceSize, int spaceWithFont, float widthPercent) {
        // Option count used to reserve one face-height row per option when a quest row is present.
        int nrofOptions            = dialogState.getNrofOptions();
        int messageTopPadding      = getMessageTopPadding(font);
        
        // Subtracting one space matches the wrap width used when the message is actually laid out,
        // which is the message window width minus spaceWithFont.
        int messageWidth = Math.round((componentMaxWidth * widthPercent) - spaceWithFont);
        
        glyphLayout.setText( font, dialogState.getMessage(), ColorUtils.getTextColorBlue(), messageWidth, Align.left, true );
        // The padding is counted twice, above and below the text.
        float messageHeight = glyphLayout.height + (messageTopPadding * 2);
        // When a quest row is shown, the height is raised so each option row can be at least
        // faceSize tall. With 3 options and faceSize 64, a 150 pixel message becomes 192.
        if (dialogState.getQuestAction() != null && dialogState.getQuestId() != 0 && messageHeight < nrofOptions * faceSize) {
            messageHeight = nrofOptions * faceSize;
        }
        // For example, a text height of 200 with padding 14 gives 228, plus a 64 pixel name row
        // gives 292.
        return Math.round(messageHeight + faceSize); //Add one extra face size for the name row above the message
    }
    
    /* (non-Javadoc)
     * @see com.valvobex.view.screencomponents.GameScreenComponent#drawMainShapes(com.valvobex.communication.ServerGameState, com.badlogic.gdx.graphics.glutils.ShapeRenderer, com.badlogic.gdx.graphics.g2d.BitmapFont, com.valvobex.faces.AnimationTime, int)
     */
    @Override
    public void drawMainShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font, AnimationTime animationTime, int faceSize) {
        // If the dialog is missing or inactive, the else branch clears the registered options, so
        // clicks find nothing.
        DialogState dialogState = stateProviderService.getDialogState();
        if (dialogState != null && dialogState.isActive()) {
            int spaceWithFont          = Math.round(font.getSpaceXadvance());
            
            // Rects here grow downward: the name row takes the first faceSize pixels below
            // bounds.top, and a rect's bottom is its top plus its height.
            if (getComponentBounds().getWidth() > getComponentBounds().getHeight()) {
                //Landscape orientation, put message box wide, options tall.
                this.messageWindowRect.setXYWidthHeight(getComponentBounds().left, 
                                                        getComponentBounds().top + faceSize, 
                                                        Math.round(getComponentBounds().getWidth() * messageWindowWidthPercent),
                                                        getComponentBounds().getHeight() -  faceSize);
                // The options column takes the remaining width to the right of the message. For a
                // bounds width of 1000, the message gets 600 and the options 400.
                this.optionsWindowRect.setXYWidthHeight(this.messageWindowRect.right, 
                                                        getComponentBounds().top + faceSize, 
                                                        getComponentBounds().getWidth() - this.messageWindowRect.getWidth(),
                                                        getComponentBounds().getHeight() - faceSize);
                // Shifting by half the unused options width centres the message. With widths 600
                // and 400, the message then spans 200 to 800.
                if (dialogState.getNrofOptions() == 0) {
                    //No options, put the message box in the middle. 
                    this.messageWindowRect.offset(Math.round(this.optionsWindowRect.getWidth() * 0.5f), 0);
                }
                
            } else {
                //Portrait orientation, put message box tall, options wide.
                this.messageWindowRect.setXYWidthHeight(getComponentBounds().left, 
                                                        getComponentBounds().top + faceSize, 
                                                        getComponentBounds().getWidth(),
                                                        Math.round(getComponentBounds().getHeight() * messageWindowHeightPercent) - faceSize);
                // The options sit directly below the message. For a height of 1000 and faceSize
                // 64, the message spans 64 to 600 (height 536) and the options take the last 400
                // pixels.
                this.optionsWindowRect.setXYWidthHeight(getComponentBounds().left, 
                                                        this.messageWindowRect.bottom, 
                                                        getComponentBounds().getWidth(),
                                                        getComponentBounds().getHeight() - this.messageWindowRect.getHeight() - faceSize);
                // Moving down by half the empty options height centres the message vertically in
                // the space left over.
                if (dialogState.getNrofOptions() == 0) {
                    //No options, put the message box in the middle. 
                    this.messageWindowRect.offset(0, Math.round(this.optionsWindowRect.getHeight() * 0.5f));
                }
            }
            
            //Draw component background
            shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
            // The full component background goes first, so the message and option fills drawn
            // afterwards appear on top of it.
            shapeRenderer.rect(getComponentBounds().left, 
                               getComponentBounds().top, 
                               getComponentBounds().getWidth(),
                               getComponentBounds().getHeight());
            
            //Draw message background
            shapeRenderer.setColor(Color.WHITE);
            shapeRenderer.rect(this.messageWindowRect.left, 
                               this.messageWindowRect.top, 
                               this.messageWindowRect.getWidth(),
                               this.messageWindowRect.getHeight());
            
            //Lay out the message text, which is drawn later in drawMainSprites
            glyphLayout.setText( font, dialogState.getMessage(), ColorUtils.getTextColorBlue(), this.messageWindowRect.getWidth() - spaceWithFont, Align.left, true );
            
            //Draw options backgrounds
            this.dialogOptionsState.clear();
            // Row heights come from getNrofOptions, while the loop below runs over the keyword
            // options list, and isLastOption is tested against nrofButtons - 1.
            int nrofButtons = dialogState.getNrofOptions();
            // For an options height of 400 and 3 buttons, each row is 133 pixels, and the last row
            // takes the remaining pixel.
            int singleButtonHeight = getSingleButtonHeight(nrofButtons);
            for (int optionIndex = 0; optionIndex < dialogState.getDialogStateKeywordOptionsSize(); optionIndex++) {
                DialogStateKeywordOption option = dialogState.getDialogStateKeywordOption(optionIndex);
                //Draw alternating backgrounds for options
                boolean isLastOption = (optionIndex == nrofButtons - 1);
                // This call leaves destRect set to this option's rectangle, which the following
                // registerOption call receives, so the two calls must stay in this order.
                drawOptionsMenuBackground(shapeRenderer, singleButtonHeight, optionIndex, isLastOption);
                this.dialogOptionsState.registerOption(dialogState.getTargetId(), option.getKeyword(), this.destRect);
                
            }
            // The quest row goes at the index after the keyword options and is always treated as
            // last, so it stretches to the bottom of the options window.
            if (dialogState.getQuestAction() != null && dialogState.getQuestId() != 0) {
                int optionIndex = dialogState.getDialogStateKeywordOptionsSize();
                drawOptionsMenuBackground(shapeRenderer, singleButtonHeight, optionIndex, true);
                //Register quests
                this.dialogOptionsState.registerOption(dialogState.getTargetId(), dialogState.getQuestId(), dialogState.getQuestAction(), this.destRect);
            }
            
            // The cone is only drawn while the stored size fraction is below 0.8, that is 0.33 or
            // 0.5 from defineDialogSizePercentOfMapView. It is also drawn while the field still
            // has its initial value of 0.
            if (dialogState.getTargetDirection() != 9) { //9: no target direction
                //Draw the speech cone, when the dialog is not filling the full screen.
                if (this.dialogSizePercentOfMapView < 0.8f) {
                    //Draw speech cone
                    drawSpeechCone(dialogState, shapeRenderer, faceSize);
                }
            }
            
        } else {
            // Clearing here means a closed dialog leaves no stale clickable areas behind.
            this.dialogOptionsState.clear();
        }
            
    }
    
    /**
     * Fills a triangle whose base lies on an edge of the message window and whose tip is the
     * target point computed by mapViewPainter. In landscape the base is on the bottom edge,
     * centred horizontally; in portrait it is on the left edge, centred vertically.
     */
    private void drawSpeechCone(DialogState dialogState, ShapeRenderer shapeRenderer, int faceSize) {
        shapeRenderer.setColor(COLOR_SPEECH_CONE);
        //Draw on the direction of the target.
        if (getComponentBounds().getWidth() > getComponentBounds().getHeight()) {
            //Landscape orientation
            mapViewPainter.setSpeechBubbleTargetInScreenCoords(this.screenCoords, dialogState.getTargetDirection(), false);
            // With faceSize 64 the base is 32 pixels. For a message window starting at 200 with
            // width 600, the base runs from x 484 to 516.
            int speechConeBaseWidth = Math.round(faceSize * 0.5f);
            shapeRenderer.triangle(this.messageWindowRect.left + Math.round((this.messageWindowRect.getWidth() - speechConeBaseWidth) * 0.5f), 
                                   this.messageWindowRect.bottom, 
                                   this.messageWindowRect.left + Math.round((this.messageWindowRect.getWidth() + speechConeBaseWidth) * 0.5f), 
                                   this.messageWindowRect.bottom, 
                                   this.screenCoords.x, 
                                   this.screenCoords.y);
        } else {
            //Portrait orientation
            mapViewPainter.setSpeechBubbleTargetInScreenCoords(this.screenCoords, dialogState.getTargetDirection(), true);
            // Portrait uses the same half-face base, measured along the left edge instead.
            int speechConeBaseHeight = Math.round(faceSize * 0.5f);
            shapeRenderer.triangle(this.messageWindowRect.left, 
                                   this.messageWindowRect.top + Math.round((this.messageWindowRect.getHeight() - speechConeBaseHeight) * 0.5f), 
                                   this.messageWindowRect.left, 
                                   this.messageWindowRect.top + Math.round((this.messageWindowRect.getHeight() + speechConeBaseHeight) * 0.5f), 
                                   this.screenCoords.x, 
                                   this.screenCoords.y);
        }
    }
    
    /**
     * With no buttons the result is 0, which avoids a division by zero. Otherwise the float
     * quotient is truncated, so 400 / 3 gives 133.
     */
    private int getSingleButtonHeight(int nrofButtons) {
        return nrofButtons > 0  ? (int)((float)this.optionsWindowRect.getHeight() / nrofButtons) : 0;
    }
    
    /**
     * Fills one option row and leaves it in destRect for the caller. The last row runs to the
     * options window bottom to take up the truncation remainder. With top 600, bottom 1000, a row
     * height of 133 and index 2, the last row starts at 866 and is 134 pixels tall.
     */
    private void drawOptionsMenuBackground(ShapeRenderer shapeRenderer, int singleButtonHeight, int optionIndex, boolean isLast) {
        //Draw alternating backgrounds for options
        shapeRenderer.setColor(optionIndex % 2 == 0 ? COLOR_MENU_LIGHT : COLOR_MENU_DARK);
        this.destRect.setXYWidthHeight(this.optionsWindowRect.left, 
                                       this.optionsWindowRect.top + (singleButtonHeight * optionIndex), 
                                       this.optionsWindowRect.getWidth(),
                                       isLast ? this.optionsWindowRect.bottom - (this.optionsWindowRect.top + (singleButtonHeight * optionIndex)) : singleButtonHeight);
        shapeRenderer.rect(this.destRect.left, 
                           this.destRect.top, 
                           this.destRect.getWidth(),
                           this.destRect.getHeight());
    }
    
    /* (non-Javadoc)
     * @see com.valvobex.view.screencomponents.GameScreenComponent#drawMainSprites(com.valvobex.communication.ServerGameState, com.badlogic.gdx.graphics.g2d.SpriteBatch, com.badlogic.gdx.graphics.g2d.BitmapFont, com.valvobex.faces.AnimationTime, int)
     */
    @Override
    public void drawMainSprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime, int faceSize) {
        DialogState dialogState = stateProviderService.getDialogState();
        if (dialogState != null && dialogState.isActive()) {
            // The message is drawn from glyphLayout as laid out in drawMainShapes, and that must
            // happen before the name below overwrites the layout.
            int spaceWithFont          = Math.round(font.getSpaceXadvance());
            
            //Target face
            this.destRect.setXYWidthHeight(this.messageWindowRect.left, 
                                           this.messageWindowRect.top - faceSize, 
                                           faceSize,
                                           faceSize);
            // The target face fills the faceSize square above the top-left corner of the message
            // window, at the start of the name row.
            stateProviderService.getFacesManager().drawFaceImage(spriteBatch, dialogState.getTargetFaceId(), this.destRect, animationTime);
            
                    
            //Draw message text
            font.draw(spriteBatch, this.glyphLayout, this.messageWindowRect.left + spaceWithFont, this.messageWindowRect.top + getMessageTopPadding(font));
            
            //Draw NPC name
            int npcNameWidth = this.messageWindowRect.getWidth() - faceSize - spaceWithFont;
            // In portrait the message window spans the full width, so the name row shares its
            // right end with the close button.
            if (getComponentBounds().getWidth() < getComponentBounds().getHeight()) {
                npcNameWidth -= faceSize; //Portrait: leave extra margin for the close button.
            }
            // This reuses glyphLayout and replaces the message layout, so the message text must
            // already have been drawn above.
            glyphLayout.setText( font, dialogState.getTargetName(), Color.BLACK, npcNameWidth, Align.left, true );
            // The name starts right of the face and gets a FontUtils vertical offset within the
            // faceSize row.
            font.draw(spriteBatch, glyphLayout, this.messageWindowRect.left + faceSize + spaceWithFont, this.messageWindowRect.top - faceSize + FontUtils.getGlyphVerticalAlignedTop(glyphLayout, font, faceSize));
            
            //Draw close button
            this.destRect.setXYWidthHeight(getComponentBounds().right - faceSize, getComponentBounds().top, faceSize, faceSize);
            // The close button sits in the top-right faceSize square of the component.
            spriteBatch.draw(stateProviderService.getSystemImageManager().getCloseButtonUp(), this.destRect.left, this.destRect.top, this.destRect.getWidth(), this.destRect.getHeight());
            // The close box is registered during the sprite pass, after drawMainShapes has cleared
            // the option state.
            this.dialogOptionsState.registerCloseBox(this.destRect);
            
            
            // Computed from the same count as in drawMainShapes, so icons and labels line up with
            // the row backgrounds.
            int singleButtonHeight = getSingleButtonHeight(dialogState.getNrofOptions());
            //Draw action icon + text for all keywords
            for (int optionIndex = 0; optionIndex < dialogState.getDialogStateKeywordOptionsSize(); optionIndex++) {
                DialogStateKeywordOption option = dialogState.getDialogStateKeywordOption(optionIndex);
                //Draw speech action icon
                TextureRegion iconTextureRegion = stateProviderService.getSystemImageManager().getDialogSpeechBubble();
                // A non-zero payment icon replaces the speech bubble, but only when getImage
                // returns an image; on null the bubble stays.
                if (option.getPaymentIcon() != 0) {
                    FaceObject faceImageObject = stateProviderService.getFacesManager().getImage(option.getPaymentIcon(), animationTime);
                    if (faceImageObject != null) {
                        iconTextureRegion = faceImageObject.getBitmap(animationTime);
                    }
                }
                drawDialogOptionContent(option.getKeyword(), iconTextureRegion, spriteBatch, font, faceSize, singleButtonHeight, spaceWithFont, optionIndex);
                
            }
            if (dialogState.getQuestAction() != null && dialogState.getQuestId() != 0) {
                //Draw quest icon instead of speech bubble
                String title = QuestAction.START == dialogState.getQuestAction() ? "accept" : "complete";
                TextureRegion iconTextureRegion = QuestAction.START == dialogState.getQuestAction() ? stateProviderService.getSystemImageManager().getDialogQuestStartIcon() :stateProviderService.getSystemImageManager().getDialogQuestCompleteIcon();
                // The quest row uses the index after the keyword options, matching its background
                // row in drawMainShapes.
                int optionTop = drawDialogOptionContent(title, iconTextureRegion, spriteBatch, font, faceSize, singleButtonHeight, spaceWithFont, dialogState.getDialogStateKeywordOptionsSize());
                
                //Draw quest reward icons, right aligned
                for (int rewardIndex = 0; rewardIndex < dialogState.getDialogStateQuestRewardsSize(); rewardIndex++) {
                    DialogStateQuestReward reward = dialogState.getDialogStateQuestReward(rewardIndex);
                    int rewardFaceId = reward.getFace();
                    // Rewards are placed right to left, one face width each. With a right edge of
                    // 1000 and faceSize 64, reward 0 is at 936 and reward 1 at 872. Each is
                    // centred vertically in the row the same way as the option icon.
                    this.destRect.setXYWidthHeight(this.optionsWindowRect.right - ((rewardIndex + 1) * faceSize), 
                                                   optionTop + Math.round(((float)singleButtonHeight - (float)Math.min(faceSize, singleButtonHeight)) * 0.5f),
                                                   faceSize,
                                                   faceSize);
                    stateProviderService.getFacesManager().drawFaceImage(spriteBatch, rewardFaceId, this.destRect, animationTime);
                }
            }
            
        }
    }
    
    private int getMessageTopPadding(BitmapFont font) {
        // With a line height of 30 the padding is 18 pixels; it is used both for drawing and for
        // the height estimate.
        return Math.round(font.getLineHeight() * 0.6f);
    }
    
    /**
     * Draws a square icon, at most faceSize and at most the row height, at the left of the row and
     * centred vertically, then wraps the title into the remaining width. It returns the row top so
     * callers can align more images. For a row of 133 and faceSize 64, the icon sits 35 pixels
     * down.
     */
    private int drawDialogOptionContent(String title, TextureRegion iconTextureRegion, SpriteBatch spriteBatch, BitmapFont font, int faceSize, int singleButtonHeight, int spaceWithFont, int optionIndex) {
        //Draw speech action icon
        int iconSize = Math.min(faceSize, singleButtonHeight);
        int optionTop = this.optionsWindowRect.top + (optionIndex * singleButtonHeight);
        spriteBatch.draw(iconTextureRegion, 
                         this.optionsWindowRect.left,
                         optionTop + Math.round(((float)singleButtonHeight - (float)iconSize) * 0.5f),
                         iconSize,
                         iconSize);
        
        //Draw text on top
        glyphLayout.setText( font, title, Color.BLACK, this.optionsWindowRect.getWidth() - iconSize - spaceWithFont, Align.left, true );
        font.draw(spriteBatch, glyphLayout, this.optionsWindowRect.left + iconSize + spaceWithFont, optionTop + FontUtils.getGlyphVerticalAlignedTop(glyphLayout, font, singleButtonHeight));
        return optionTop;
    }
    
    /* (non-Javadoc)
     * @see com.valvobex.view.screencomponents.GameScreenComponent#preloadFaceImages(com.valvobex.communication.ServerGameState, com.valvobex.faces.FacesManager, com.valvobex.faces.AnimationTime)
     */
    @Override
    public void preloadFaceImages(ServerGameState stateProviderService, FacesManager facesManager, AnimationTime animationTime) {
        DialogState dialogState = stateProviderService.getDialogState();
        // The same active check as the draw methods, so images are requested only for a dialog
        // that will be drawn.
        if (dialogState != null && dialogState.isActive()) {
            //Target face
            if (dialogState.getTargetFaceId() != 0) {
                // A face id of 0 is skipped here and in both loops below, so no load is requested
                // for it.
                facesManager.loadImageIfMissing(dialogState.getTargetFaceId(), animationTime);
            }
            for (int optionIndex = 0; optionIndex < dialogState.getDialogStateKeywordOptionsSize(); optionIndex++) {
                DialogStateKeywordOption option = dialogState.getDialogStateKeywordOption(optionIndex);
                //Payment icon
                int paymentFaceId = option.getPaymentIcon();
                if (paymentFaceId != 0) {
                    facesManager.loadImageIfMissing(paymentFaceId, animationTime);
                }
            }
            // Reward images are requested whenever rewards are listed, even though the sprite pass
            // draws them only when a quest row is shown.
            for (int rewardIndex = 0; rewardIndex < dialogState.getDialogStateQuestRewardsSize(); rewardIndex++) {
                DialogStateQuestReward reward = dialogState.getDialogStateQuestReward(rewardIndex);
                //Quest reward icon
                int rewardFaceId = reward.getFace();
                if (rewardFaceId != 0) {
                    facesManager.loadImageIfMissing(rewardFaceId, animationTime);
                }
            }
        }
    }
    
    /**
     * Method to be called upon receiving a mouse click.
     * Returns the menu item at the clicked coordinate.
     * @return DialogOption
     */
    public DialogOptionsState.DialogOption getDialogOptionAtCoordinate(int screenX, int screenY) {
        // Looks up the areas registered during the most recent draw passes, so the result follows
        // the last drawn layout, not the current dialog state.
        return this.dialogOptionsState.getOptionAtCoordinate(screenX, screenY);
    }
    
}
