/*
 * Draws one item window, either the ground or the inventory, as a scrolling grid of item faces,
 * opens an action or examine menu for a tapped item, and maps touches to selection and menu
 * entries. Each frame runs four passes: main shapes paint the window and the selected cell, main
 * sprites draw faces and refresh the cached item count and scroll length, overlay shapes paint
 * menu backgrounds and register click regions in ItemActionMenuState, and overlay sprites draw
 * menu text and the face. Both overlay passes recompute the same menu geometry, so the registered
 * regions line up with the drawn rows. destRect is shared scratch state, repositioned by
 * setDestRectToGroundOrInventoryFace before each use.
 */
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
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.GameObject;
import com.valvobex.state.GameObjectState;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.FontUtils;
import com.valvobex.utils.LineUtils;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;
import com.valvobex.view.ItemAction;
import com.valvobex.view.events.ScrollStateController;
import com.valvobex.view.events.state.ItemActionMenuState;

import java.util.ArrayList;
import java.util.List;

public class InventoryAndGroundComponent extends GameScreenComponent {

    public static final Logger LOG = LoggerFactory.getLogger(InventoryAndGroundComponent.class);

    /**
     * Selects which list getGameObjectList reads from GameObjectState, and whether the window
     * background is white (inventory) or the window color (ground).
     */
    public enum InvGroundType {
        GROUND,
        INVENTORY;
    }

    private static final Color COLOR_MENU_LIGHT = ColorUtils.COLOR_CLICKABLE_BG_LIGHT;
    private static final Color COLOR_MENU_DARK = ColorUtils.COLOR_CLICKABLE_BG_DARK;

    public static final float INVENTORY_ICON_SCALE_FACTOR = 1.3f;

    //number of item rows (landscape) or columns (portrait)
    private int itemRows = 2;

    private final InvGroundType type;

    /**
     * Working rectangle shared by the drawing and touch handling methods.
     */
    private final Rect destRect;
    /**
     * Can be used separately from {@link #destRect}, this is the case in render**Menu()
     */
    private final Rect destRectShadow;

    /**
     * glyphLayout is reused for the item name, action titles and slider counters, while
     * glyphLayoutExamineString keeps the examine text laid out by renderItemMenu until
     * renderItemMenuContent draws it in the same call.
     */
    private final GlyphLayout glyphLayout;
    private final GlyphLayout glyphLayoutExamineString;
    /**
     * Rebuilt by setActionListForObject on every menu render; its order fixes the row order of
     * both the backgrounds and the titles, so both passes must see the same list.
     */
    private final List<Integer> actionList;
    /**
     * Supplies the scroll offset added to every cell position, and receives the content length on
     * each sprite pass.
     */
    private final ScrollStateController scrollStateController;

    /**
     * Item count cached by the sprite passes; notifyTouchUp hit-tests only this many cells, and it
     * is 0 whenever the window is inactive or has no list.
     */
    private int itemsNrof;

    //-1 means no menu open
    private int itemSelected;

    /**
     * Unique id of the object whose menu shows examine text instead of actions; 0 is used as
     * "none" by closeMenu, dispose and notifyTouchUp.
     */
    private long itemExaminedObjectId;

    private final StringBuilder examineStringBuilder;

    /**
     * If true, items are laid out in rows and scroll horizontally,
     * otherwise they are laid out in columns and scroll vertically.
     */
    private boolean landscape;
    /**
     * If true, order of items will be inverted, placing the first items at the bottom of the window.
     */
    private boolean invertOrder;

    /**
     * State of the item action menu, including the clickable regions and the item amounts
     * chosen with the + and - slider.
     */
    private ItemActionMenuState itemActionMenuListener;

    /**
     * itemSelected starts at -1, so no menu or highlight is drawn until a tap selects a cell.
     */
    public InventoryAndGroundComponent(InvGroundType type) {
        this.type = type;
        glyphLayout = new GlyphLayout();
        glyphLayoutExamineString = new GlyphLayout();
        scrollStateController = new ScrollStateController();
        actionList = new ArrayList<>();

        destRect = new Rect();
        destRectShadow = new Rect();

        itemSelected = -1;
        itemActionMenuListener = new ItemActionMenuState(this);
        examineStringBuilder = new StringBuilder();
    }

    /**
     * itemRows is the divisor in both getInventoryFaceSize and the cell layout, so it must be set
     * here before the next draw for faces and hit-testing to agree.
     */
    public void notifyScreenResize(int screenWidth, int screenHeight, int boundsLeft, int boundsTop,
                                   int boundsWidth, int boundsHeight, int itemRows, boolean landscape,
                                   boolean invertOrder) {
        super.notifyScreenResize(screenWidth, screenHeight, boundsLeft, boundsTop, boundsWidth, boundsHeight);
        this.itemRows = itemRows;
        this.landscape = landscape;
        this.invertOrder = invertOrder;
    }


    @Override
    public void drawMainShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font, AnimationTime animationTime, int inventoryFaceSize) {
        if (!isActive()) {
            return;
        }
        if (InvGroundType.INVENTORY == type) {
            shapeRenderer.setColor(Color.WHITE);
        } else {
            shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
        }
        shapeRenderer.rect(getComponentBounds().left, getComponentBounds().top, getComponentBounds().getWidth(), getComponentBounds().getHeight());
        // The highlight follows the current scroll offset, so it stays under the selected face
        // while the content scrolls.
        if (itemSelected >= 0) {
            renderHighlightedBackgrounds(shapeRenderer);
        }
    }

    /**
     * Besides drawing, this pass updates itemsNrof and tells the scroll controller how long the
     * content is.
     */
    @Override
    public void drawMainSprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime, int inventoryFaceSize) {
        GameObjectState gameObjectState = stateProviderService.getGameObjectState();
        if (gameObjectState != null && isActive()) {
            List<GameObject> itemList = getGameObjectList(gameObjectState);
            if (itemList != null) {
                itemsNrof = itemList.size();
                drawGroundOrInventoryFaces(itemList, stateProviderService.getFacesManager(), stateProviderService.getSystemImageManager(), spriteBatch, animationTime, true);
            } else {
                itemsNrof = 0;
            }
            int windowLengthVisible = landscape ? getComponentBounds().getWidth() : getComponentBounds().getHeight();
            // Items fill itemRows per column (or row), so the count of columns is rounded up; e.g.
            // 7 items, itemRows 2 and face size 50 give ceil(3.5) = 4 columns, so 200 px of
            // content.
            int windowLengthItemsTotal = getInventoryFaceSize() * (int) Math.ceil((float) itemsNrof / itemRows);
            scrollStateController.setContentLength(windowLengthItemsTotal, windowLengthVisible, inventoryFaceSize);
            scrollStateController.setInvertOrder(invertOrder);
        }
        else {
            itemsNrof = 0;
        }
    }

    @Override
    public void drawOverlayShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font, AnimationTime animationTime, int inventoryFaceSize) {
        if (isActive()) {
            GameObjectState gameObjectState = stateProviderService.getGameObjectState();
            if (gameObjectState != null) {
                List<GameObject> itemList = getGameObjectList(gameObjectState);
                // The bounds check covers a list that shrank after the item was selected, so a
                // stale index draws no menu.
                if (itemList != null && itemSelected >= 0 && itemSelected < itemList.size()) {
                    //this draw actions (apply/drop/get) menu shape
                    renderItemMenu(stateProviderService.getFacesManager(), itemList, shapeRenderer, null, font, animationTime);
                }
            }
        }
    }

    private void renderHighlightedBackgrounds(ShapeRenderer shapeRenderer) {
        int scrollLength = scrollStateController.getDisplayScrollLength();

        setDestRectToGroundOrInventoryFace(scrollLength, itemSelected);
        shapeRenderer.setColor(COLOR_MENU_DARK);
        shapeRenderer.rect(destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
    }

    @Override
    public void drawOverlaySprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime, int inventoryFaceSize) {
        GameObjectState gameObjectState = stateProviderService.getGameObjectState();
        if (gameObjectState != null && isActive()) {
            List<GameObject> itemList = getGameObjectList(gameObjectState);
            if (itemList != null) {
                itemsNrof = itemList.size();
                // Passing a null ShapeRenderer makes renderItemMenu take the text and face branch.
                renderItemMenu(stateProviderService.getFacesManager(), itemList, null, spriteBatch, font, animationTime);
            } else {
                itemsNrof = 0;
            }
        } else {
            itemsNrof = 0;
        }
    }

    private void renderItemMenu(FacesManager facesManager, List<GameObject> itemList, ShapeRenderer shapeRenderer, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime) {
        if (itemList != null && itemSelected >= 0 && itemSelected < itemList.size()) {
            GameObject selectedObject = itemList.get(itemSelected);
            renderItemMenu(facesManager, shapeRenderer, spriteBatch, font, selectedObject, animationTime, itemSelected);
        }
    }

    /**
     * Computes the menu size and position from the selected cell, then hands off to the background
     * or the content routine, depending on which renderer is non-null.
     */
    private void renderItemMenu(FacesManager facesManager, ShapeRenderer shapeRenderer, SpriteBatch spriteBatch, BitmapFont font, GameObject selectedObject, AnimationTime animationTime, int itemSelected) {
        if (selectedObject != null) {
            setActionListForObject(selectedObject);

            int faceImageSize = getInventoryFaceSize();
            //fixed width in space widths, no need for more complicated code that obtains length of titles
            int menuWidth = Math.min(
                    //extra space for wrapping in examine string
                    Math.round(font.getSpaceXadvance() * (itemExaminedObjectId == selectedObject.getUniqueId() ? 30 : 20) + faceImageSize),
                    landscape ?
                            getScreenWidth() //no left limit in landscape
                            : getScreenWidth() - getComponentBounds().right
            );
            int scrollLength = scrollStateController.getDisplayScrollLength();
            int menuHeight;
            // The examine menu is wrapped text height plus one line and the title row; otherwise
            // it is one face row per action plus the title row, e.g. 3 actions with face 50 give
            // 200 px.
            if(itemExaminedObjectId == selectedObject.getUniqueId()){
                buildExamineString(selectedObject);
                // The wrap width leaves one space advance, which matches the left indent used when
                // the text is drawn.
                glyphLayoutExamineString.setText(font, examineStringBuilder.toString(), Color.BLACK,
                        menuWidth - Math.round(font.getSpaceXadvance()), Align.left, true);
                menuHeight = Math.round(glyphLayoutExamineString.height + font.getLineHeight() + faceImageSize);
            } else {
                //face + actions count
                menuHeight = Math.round(faceImageSize * (actionList.size() + 1));
            }

            setDestRectToGroundOrInventoryFace(scrollLength, itemSelected);

            // In landscape, destRect is moved to the window top and the menu is drawn above it,
            // since menuTop is destRect.top minus menuHeight.
            if (landscape) {
                //align top
                destRect.offset(0, getComponentBounds().top - destRect.top);
                // A window at screen top has no room above, so destRect.top is set to bottom +
                // menuHeight, which makes menuTop equal the window bottom and places the menu
                // directly below.
                if(getComponentBounds().top == 0 && destRect.top < getComponentBounds().bottom){
                    //is top window, menu will be opened below it
                    destRect.top = getComponentBounds().bottom + menuHeight;
                    destRect.bottom = destRect.top + faceImageSize + menuHeight;
                } else if (!selectedObject.isOnGround() && destRect.left + menuWidth > getComponentBounds().right) {
                    //align right if it's the inventory window
                    destRect.offset(getComponentBounds().right - destRect.left - menuWidth, 0);
                }
                // Applied after either branch, so a menu wider than the space to its left is
                // pinned to x = 0.
                if (destRect.left < 0) {
                    //too large to fit screen width, force align left
                    destRect.offset(-destRect.left, 0);
                }
            } else {
                //place menu right of the window
                destRect.offset(getComponentBounds().right - destRect.left, 0);
                // Inventory menus are lifted so their bottom meets the window bottom; ground menus
                // are lifted only when they would pass the screen bottom.
                if (!selectedObject.isOnGround() && destRect.top + menuHeight > getComponentBounds().bottom) {
                    //align to window bottom if it's the inventory window
                    destRect.offset(0, getComponentBounds().bottom - destRect.top - menuHeight);
                } else if (destRect.top + menuHeight > getScreenHeight()) {
                    //too large to fit screen bottom, force align bottom
                    destRect.offset(0, getScreenHeight() - destRect.top - menuHeight);
                }
            }


            int menuTop = landscape ? destRect.top - menuHeight : destRect.top;

            if(shapeRenderer != null){
                renderItemMenuBackground(shapeRenderer, font, selectedObject, faceImageSize, menuWidth, menuHeight, menuTop);
            } else if(spriteBatch != null){
                renderItemMenuContent(facesManager, spriteBatch, font, selectedObject, animationTime, faceImageSize, menuWidth, menuHeight, menuTop);
            }
        }
    }

    /**
     * Paints the menu background and registers every clickable region in the menu state, which
     * getMenuEntryAtCoordinate later reads.
     */
    private void renderItemMenuBackground(ShapeRenderer shapeRenderer, BitmapFont font, GameObject selectedObject, int faceImageSize, int menuWidth, int menuHeight, int menuTop) {
        shapeRenderer.setColor(COLOR_MENU_LIGHT);
        shapeRenderer.rect(destRect.left, menuTop, menuWidth, menuHeight);
        // Regions are cleared each frame so that rows from an earlier layout can't be hit.
        itemActionMenuListener.clear();
        itemActionMenuListener.setSelectedObjectNrof(selectedObject.getNrof());
        // An examined menu keeps the light title row, paints the body white, and registers the
        // whole menu as one close region.
        if(itemExaminedObjectId == selectedObject.getUniqueId()){
            shapeRenderer.setColor(Color.WHITE);
            shapeRenderer.rect(destRect.left, menuTop + faceImageSize, menuWidth, menuHeight - faceImageSize);
            destRect.setXYWidthHeight(destRect.left, menuTop, menuWidth, menuHeight);
            itemActionMenuListener.registerActionMenuClose(destRect);
        } else {
            shapeRenderer.setColor(COLOR_MENU_DARK);
            destRect.setXYWidthHeight(destRect.left, menuTop, menuWidth, faceImageSize);
            itemActionMenuListener.registerActionMenuTitle(selectedObject.getUniqueId(), destRect);
            // destRect starts on the title row and moves down one face before each row, so action
            // i occupies menuTop + (i + 1) * faceImageSize; only even rows get the dark stripe.
            for (int i = 0; i < actionList.size(); i++) {
                int itemActionId = actionList.get(i);
                destRect.offset(0, faceImageSize);
                if (i % 2 == 0) {
                    shapeRenderer.rect(destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
                }
                itemActionMenuListener.registerActionMenu(selectedObject.getUniqueId(), itemActionId, destRect);
                // The amount slider is shown only for GET or DROP on stacks larger than 1;
                // lineOriginY is 0 because this pass draws no text.
                if((itemActionId == ItemAction.GET.getId() || itemActionId == ItemAction.DROP.getId())
                        && selectedObject.getNrof() > 1){
                    drawAmountSliderShapes(itemActionId, shapeRenderer, null, font, faceImageSize, menuWidth, 0f);
                    //slider drawing changed the color, restore it
                    shapeRenderer.setColor(COLOR_MENU_DARK);
                }
            }
        }
    }

    /**
     * Lays out the +/- picker in the right half of the current row, given by destRect; e.g. face
     * 50, line height 20 and width 210 give padding 7, inner padding 4, picker left at left + 105,
     * picker width 98, box height 36 and buttons 28 px square.
     */
    private void drawAmountSliderShapes(int itemActionId, ShapeRenderer shapeRenderer, SpriteBatch spriteBatch, BitmapFont font, int faceImageSize, int menuWidth, float lineOriginY) {
        //dropSliderPaddingY is white empty padding
        int dropSliderPaddingY = (int) Math.floor((faceImageSize - font.getLineHeight()) * 0.5f * 0.5f);
        int dropSliderInnerPadding = Math.round((faceImageSize - dropSliderPaddingY * 2) * 0.1f);
        int pickerLeft = destRect.left + Math.round(menuWidth * 0.5f);
        int pickerWidth = menuWidth - Math.round(menuWidth * 0.5f) - dropSliderPaddingY;
        if(shapeRenderer != null){
            //full picker background
            int whitePickerBoxHeight = destRect.getHeight() - dropSliderPaddingY * 2;
            destRectShadow.setXYWidthHeight(pickerLeft, destRect.top + dropSliderPaddingY, pickerWidth, whitePickerBoxHeight);
            shapeRenderer.setColor(Color.WHITE);
            shapeRenderer.rect(destRectShadow.left, destRectShadow.top, destRectShadow.getWidth(), destRectShadow.getHeight());

            //register clicks for -1 and +1 buttons
            if(itemActionId != 0) {
                destRectShadow.setXYWidthHeight(destRectShadow.left, destRect.top, whitePickerBoxHeight, destRect.getHeight());
                itemActionMenuListener.registerActionMenuSlider(itemActionId, false, destRectShadow);
                destRectShadow.setXYWidthHeight(pickerLeft + pickerWidth - whitePickerBoxHeight, destRect.top, whitePickerBoxHeight, destRect.getHeight());
                itemActionMenuListener.registerActionMenuSlider(itemActionId, true, destRectShadow);
            }

            //left button background
            int buttonWidth = destRect.getHeight() - dropSliderPaddingY * 2 - dropSliderInnerPadding * 2;
            destRectShadow.setXYWidthHeight(pickerLeft + dropSliderInnerPadding, destRect.top + dropSliderPaddingY + dropSliderInnerPadding, buttonWidth, destRect.getHeight() - dropSliderPaddingY * 2 - dropSliderInnerPadding * 2);
            shapeRenderer.setColor(ColorUtils.COLOR_CLICKABLE_BG_LIGHT);
            shapeRenderer.rect(destRectShadow.left, destRectShadow.top, destRectShadow.getWidth(), destRectShadow.getHeight());

            //right button background
            destRectShadow.setXYWidthHeight(pickerLeft + pickerWidth - buttonWidth - dropSliderInnerPadding, destRectShadow.top, buttonWidth, destRectShadow.getHeight());
            shapeRenderer.rect(destRectShadow.left, destRectShadow.top, destRectShadow.getWidth(), destRectShadow.getHeight());

            int plusMinusShapePadding = dropSliderInnerPadding * 2;
            //minus shape
            shapeRenderer.setColor(ColorUtils.COLOR_CLICKABLE_FG_DARK);
            // The minus bar is inner-padding thick and vertically centered in the button, with
            // plusMinusShapePadding trimmed from each side; with the numbers above it is 12 by 4
            // px.
            destRectShadow.setXYWidthHeight(pickerLeft + dropSliderInnerPadding + plusMinusShapePadding, destRectShadow.top + Math.round((destRectShadow.getHeight() - dropSliderInnerPadding) * 0.5f), destRectShadow.getWidth() - plusMinusShapePadding * 2, dropSliderInnerPadding);
            shapeRenderer.rect(destRectShadow.left, destRectShadow.top, destRectShadow.getWidth(), destRectShadow.getHeight());

            //plus shape
            destRectShadow.setXYWidthHeight(pickerLeft + pickerWidth - buttonWidth - dropSliderInnerPadding + plusMinusShapePadding, destRectShadow.top, destRectShadow.getWidth(), dropSliderInnerPadding);
            shapeRenderer.rect(destRectShadow.left, destRectShadow.top, destRectShadow.getWidth(), destRectShadow.getHeight());
            destRectShadow.setXYWidthHeight(pickerLeft + pickerWidth - buttonWidth - dropSliderInnerPadding + Math.round((buttonWidth - dropSliderInnerPadding) * 0.5f), destRect.top + dropSliderPaddingY + dropSliderInnerPadding + plusMinusShapePadding, dropSliderInnerPadding, buttonWidth - plusMinusShapePadding * 2);
            shapeRenderer.rect(destRectShadow.left, destRectShadow.top, destRectShadow.getWidth(), destRectShadow.getHeight());
        }
        if(spriteBatch != null) {
            // The text "all" stands for a negative count; otherwise the chosen GET or DROP count
            // is shown, centered in the picker on the title line's baseline.
            String counterValue = "all";
            if (itemActionId == ItemAction.GET.getId() && itemActionMenuListener.getCountGet() >= 0) {
                counterValue = String.valueOf(itemActionMenuListener.getCountGet());
            } else if(itemActionId == ItemAction.DROP.getId() && itemActionMenuListener.getCountDrop() >= 0){
                counterValue = String.valueOf(itemActionMenuListener.getCountDrop());
            }
            glyphLayout.setText(font, counterValue, Color.BLACK, menuWidth, Align.left, false);
            font.draw(spriteBatch, glyphLayout, pickerLeft + Math.round((pickerWidth - glyphLayout.width) * 0.5f), lineOriginY);
        }
    }

    private void drawMenuShadow(ShapeRenderer shapeRenderer, int faceImageSize, int menuWidth, int menuHeight, int menuTop) {
        // Points the shadow at the menu, but when the menu sits beside the selected face its left
        // edge is pushed to the cell's right edge; this leaves destRect on the selected cell.
        if (landscape && isHorizontal()) {
            //this align shadow to not overlap with the selected item face
            destRectShadow.setXYWidthHeight(destRect.left + faceImageSize, menuTop, menuWidth - faceImageSize, menuHeight);
            setDestRectToGroundOrInventoryFace(scrollStateController.getDisplayScrollLength(), itemSelected);
            if(destRectShadow.left < destRect.right){
                destRectShadow.left = destRect.right;
            }
        } else {
            destRectShadow.setXYWidthHeight(destRect.left, menuTop, menuWidth, menuHeight);
        }
        LineUtils.drawClickableShadow(shapeRenderer, destRectShadow);
    }

    /**
     * Draws the title (stack count prefix for stacks above 1, colored by mod count), then either
     * the examine text or the action titles, and finally the face.
     */
    private void renderItemMenuContent(FacesManager facesManager, SpriteBatch spriteBatch, BitmapFont font, GameObject selectedObject, AnimationTime animationTime, int faceImageSize, int menuWidth, int menuHeight, int menuTop) {
        String name;
        if(selectedObject.getNrof() > 1){
            name = selectedObject.getNrof() + " " + selectedObject.getName();
        } else {
            name = selectedObject.getName();
        }
        //TODO: need to limit size of name or long names affect the action menu
        glyphLayout.setText(font, name, getItemNameColor(selectedObject.getNrofMods()), menuWidth - faceImageSize - font.getSpaceXadvance() / 2f, Align.left, true);
        font.draw(spriteBatch, glyphLayout, destRect.left + faceImageSize + font.getSpaceXadvance() / 2f, menuTop + FontUtils.getGlyphVerticalAlignedTop(glyphLayout, font, faceImageSize));

        if(itemExaminedObjectId == selectedObject.getUniqueId()){
            int leftIndent = Math.round(font.getSpaceXadvance());
            // The examine text goes below the title row and is vertically aligned within the
            // remaining menu height.
            font.draw(spriteBatch, glyphLayoutExamineString, destRect.left + leftIndent, menuTop + faceImageSize + FontUtils.getGlyphVerticalAlignedTop(glyphLayoutExamineString, font, menuHeight - faceImageSize));
        } else {
            //paint actions
            int leftIndent = Math.round(font.getSpaceXadvance());
            for (int i = 0; i < actionList.size(); i++) {
                ItemAction itemAction = ItemAction.getActionById(actionList.get(i));
                if(itemAction != null){
                    //align top, left
                    glyphLayout.setText(font, itemAction.getActionTitle(), Color.BLACK, menuWidth - leftIndent, Align.left, true);
                    // Each title is aligned within its own face-height row; the same origin is
                    // passed to the slider so that its counter shares the baseline.
                    float lineOriginY = menuTop + Math.round(faceImageSize * (i + 1) + FontUtils.getGlyphVerticalAlignedTop(glyphLayout, font, faceImageSize));
                    font.draw(spriteBatch, glyphLayout, destRect.left + leftIndent, lineOriginY);

                    if((itemAction == ItemAction.GET || itemAction == ItemAction.DROP) && selectedObject.getNrof() > 1){
                        drawAmountSliderShapes(itemAction.getId(), null, spriteBatch, font, faceImageSize, menuWidth, lineOriginY);
                    }
                } else {
                    // An unknown id is logged and its row stays blank, while the background pass
                    // still gives it a row and a click region.
                    LOG.error("Undefined action id {}.", actionList.get(i));
                }
            }
        }

        //draw the item face in the menu title row
        destRect.setXYWidthHeight(destRect.left, menuTop, faceImageSize, faceImageSize);
        facesManager.drawFaceImage(spriteBatch, selectedObject.getFace(), destRect, animationTime);
    }

    /**
     * Builds the equipment text followed by ".\n", then the value text; null or empty parts are
     * skipped, so with neither present the string is empty.
     */
    private void buildExamineString(GameObject selectedObject) {
        examineStringBuilder.setLength(0);
        String equipmentText = selectedObject.getEquipmentText();
        if(equipmentText != null && equipmentText.length() > 0){
            examineStringBuilder.append(equipmentText);
            examineStringBuilder.append(".\n");
        }
        String valueText = selectedObject.getValueText();
        if(valueText != null && valueText.length() > 0){
            examineStringBuilder.append(valueText);
        }
    }

    private Color getItemNameColor(int nrofMods) {
        // The mod count indexes the name color table; a negative value or one past its end falls
        // back to black.
        if(nrofMods >= 0 && nrofMods < ColorUtils.COLOR_ITEM_NAME_ARRAY.length){
            return ColorUtils.COLOR_ITEM_NAME_ARRAY[nrofMods];
        } else {
            return Color.BLACK;
        }
    }

    /**
     * GET (on ground) or DROP (carried) comes first and only for items with positive weight; the
     * object's own actions are appended after it.
     */
    private void setActionListForObject(GameObject selectedObject) {
        actionList.clear();
        if(selectedObject.getWeight() > 0){
            if(selectedObject.isOnGround()){
                actionList.add(ItemAction.GET.getId());
            } else {
                actionList.add(ItemAction.DROP.getId());
            }
        }
        selectedObject.copyAllActionsTo(actionList);
    }

    /**
     * Draws the face of every object in the list, together with its state icons.
     */
    private void drawGroundOrInventoryFaces(List<GameObject> itemListGround, FacesManager facesManager, SystemImageManager systemImageManager, SpriteBatch spriteBatch, AnimationTime animationTime, boolean ground) {
        // Each face is clipped to the window bounds, so cells partly scrolled out don't spill over
        // neighbouring components.
        int scrollLength = scrollStateController.getDisplayScrollLength();

        for (int i = 0; i < itemListGround.size(); i++) {
            GameObject object = itemListGround.get(i);
            setDestRectToGroundOrInventoryFace(scrollLength, i);

            int faceId = object.getFace();

            //draw item face with nrof
            facesManager.drawFaceImage(spriteBatch, faceId, destRect, getComponentBounds(), animationTime, object.getNrof());

            //draw status icons on right top of face
            int iconSize = getInventoryFaceIconSize();
            // Icons stack leftward from the cell's top-right corner; after the first icon destRect
            // is that icon, whose right edge is still the cell's right, so the second lands at
            // right - 2 * iconSize.
            int stateIconIndex = 1;
            if(object.isStateEquipped()){
                destRect.setXYWidthHeight(destRect.right - iconSize * stateIconIndex, destRect.top, iconSize, iconSize);
                facesManager.drawTextureRegionWithClipping(spriteBatch, systemImageManager.getFaceIconEquipped(), destRect, getComponentBounds(), true);
                stateIconIndex++;
            }
            if(object.isStateUnpaid()){
                destRect.setXYWidthHeight(destRect.right - iconSize * stateIconIndex, destRect.top, iconSize, iconSize);
                facesManager.drawTextureRegionWithClipping(spriteBatch, systemImageManager.getFaceIconUnpaid(), destRect, getComponentBounds(), true);
                stateIconIndex++;
            }
        }
    }

    /**
     * Sets destRect dimensions to correct screen rectangle for item found by given i index
     * and given current scroll state.
     */
    private void setDestRectToGroundOrInventoryFace(int scrollLength, int i) {
        // Landscape: column i / itemRows plus scroll on x, row i % itemRows counted upward from
        // the bottom; e.g. itemRows 2, face 50, left 0, bottom 100, i = 3 gives x 50, y 0.
        int faceSize = getInventoryFaceSize();
        if (landscape) {
            destRect.setXYWidthHeight(getComponentBounds().left + (i / itemRows) * faceSize + scrollLength,
                    getComponentBounds().bottom - faceSize - (faceSize * (i % itemRows)), faceSize, faceSize);
        } else {
            // Portrait: column i % itemRows, row i / itemRows from the top, or from the bottom
            // when inverted with scroll subtracted; e.g. bottom 400, face 50, i = 3 gives y 300 -
            // scroll.
            destRect.setXYWidthHeight(getComponentBounds().left + (faceSize * (i % itemRows)),
                    invertOrder ? getComponentBounds().bottom - ((i / itemRows) + 1) * faceSize - scrollLength
                    : getComponentBounds().top + ((i / itemRows) * faceSize + scrollLength),
                    faceSize, faceSize);
        }
    }

    /**
     * The shorter side split into itemRows cells, rounded; e.g. a 640 x 100 window with 2 rows
     * gives 50 px faces.
     */
    public int getInventoryFaceSize(){
        return Math.round(((float) Math.min(getComponentBounds().getWidth(), getComponentBounds().getHeight())) / itemRows);
    }

    private int getInventoryFaceIconSize(){
        return Math.round(getInventoryFaceSize() * 0.25f);
    }


    public boolean isTouchInGroundWindow(int screenX, int screenY) {
        if (isActive()) {
            return getComponentBounds().isPointInside(screenX, screenY);
        }
        return false;
    }

    public boolean isActionMenuOpen(){
        return itemSelected >= 0;
    }

    public void notifyWindowContentDragged(int screenXScr, int screenYSrc, int screenXDst, int screenYDst) {
        if (isActive()) {
            // Only the movement along the scroll axis is passed on, as source minus destination.
            scrollStateController.notifyWindowContentDragged(landscape ? (screenXScr - screenXDst) : (screenYSrc - screenYDst));
        }
    }

    /**
     * Clears the selection first and selects only a cell other than the previous one, so tapping
     * the open item again closes its menu; examine mode survives only when an examine was just
     * sent.
     */
    public void notifyTouchUp(Point lastTouchDownPoint, boolean lastTouchDownPointInThisWindow, boolean justSentExamine) {
        int groundItemSelectedPreviously = itemSelected;
        itemSelected = -1;
        if(!justSentExamine){
            itemExaminedObjectId = 0;
        }
        itemActionMenuListener.clear();
        // Only a tap, not a real drag, selects an item; it is tested before notifyTouchUp resets
        // the scroll controller's drag state.
        if (lastTouchDownPointInThisWindow && scrollStateController.isActiveDragOfInsignificantLength()) {
            //check touched item, and remember item selected for later actions menu drawing
            int scrollLength = scrollStateController.getDisplayScrollLength();
            for (int i = 0; i < itemsNrof; i++) {
                setDestRectToGroundOrInventoryFace(scrollLength, i);
                if (destRect.isPointInside(lastTouchDownPoint.x, lastTouchDownPoint.y)) {
                    if(i != groundItemSelectedPreviously){
                        itemSelected = i;
                        itemActionMenuListener.resetMenuState();
                    }
                }
            }
        }
        scrollStateController.notifyTouchUp();
    }

    @Override
    public void preloadFaceImages(ServerGameState stateProviderService, FacesManager facesManager, AnimationTime animationTime) {
        GameObjectState gameObjectState = stateProviderService.getGameObjectState();
        if (gameObjectState != null && isActive()) {
            List<GameObject> itemList = getGameObjectList(gameObjectState);
            if (itemList != null) {
                int i = 0;
                for (GameObject object : itemList) {
                    int faceId = object.getFace();
                    facesManager.loadImageIfMissing(faceId, animationTime);
                    //open the menu of the examined object
                    if(itemExaminedObjectId == object.getUniqueId() && object.isExamined()){
                        itemSelected = i;
                    }
                    i++;
                }
            }
        }
    }

    public void setExamineObject(long objectId){
        itemExaminedObjectId = objectId;
    }

    /**
     * Closes the menu and leaves examine mode, so the next tap on any cell, including the last
     * one, opens a fresh action menu.
     */
    public void closeMenu() {
        itemSelected = -1;
        itemExaminedObjectId = 0;
        itemActionMenuListener.resetMenuState();
    }

    /**
     * Returns whatever the state holds, possibly null, so every caller checks the result before
     * use.
     */
    private List<GameObject> getGameObjectList(GameObjectState gameObjectState) {
        List<GameObject> itemList;
        if (type == InvGroundType.GROUND) {
            itemList = gameObjectState.getGround();
        } else {
            itemList = gameObjectState.getInventory();
        }
        return itemList;
    }

    /**
     * Returns null when no menu is open; otherwise looks up the regions registered by the most
     * recent background pass.
     */
    public ItemActionMenuState.ItemActionMenuEntry getMenuEntryAtCoordinate(int screenX, int screenY) {
        if(itemSelected >= 0){
            //either slider or apply/get/drop menu button
            return itemActionMenuListener.getMenuEntryAtCoordinate(screenX, screenY);
        }
        return null;
    }

    /**
     * Resets the glyph layouts, scroll state, cached count, selection and examined id.
     */
    public void dispose() {
        glyphLayout.reset();
        glyphLayoutExamineString.reset();
        scrollStateController.clear();
        itemsNrof = 0;
        itemSelected = -1;
        itemExaminedObjectId = 0;
    }
}
