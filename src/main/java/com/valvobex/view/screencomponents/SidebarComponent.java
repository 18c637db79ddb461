/*
 * Lays out and draws the game screen's sidebar: health and stamina bars, an expand button, an
 * inventory button and, in desktop mode, a message window. notifyScreenResize must run first,
 * since it fills every bounds rectangle and the line strength that the draw methods and touch
 * handling read. It picks one of four layouts from orientation (screen width against height) and
 * desktop mode. The draw methods then paint shapes and sprites into these rectangles, using player
 * attributes and messages from the ServerGameState. notifyTouchDown and notifyTouchUp keep
 * currentlyPressedPoint, which drawImageButton reads to darken the pressed button.
 */
package com.valvobex.view.screencomponents;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.MessageState;
import com.valvobex.state.PlayerAttributesState;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.LineUtils;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;
import com.valvobex.view.MenuButtonAction;
import com.valvobex.view.MessageWindowPainter;
import com.valvobex.view.ResourceBarHelper;

/**
 * Seitenleiste mit Ressourcenbalken, Nachrichtenfenster und den Buttons für
 * Inventar und Menü.
 */
public class SidebarComponent extends GameScreenComponent {

    /** Logger. */
    @SuppressWarnings("unused")
    public static final Logger LOG = LoggerFactory.getLogger(SidebarComponent.class);

    /**
     * Background colour for the sidebar area in desktop mode, filled again behind the bars in
     * drawOverlayShapes.
     */
    private static final Color COLOR_BG = ColorUtils.COLOR_WINDOW_BG;

    /**
     * Fill and dark shade pairs handed to ResourceBarHelper; life pairs go with
     * resourceBarBoundArray[0], stamina pairs with resourceBarBoundArray[1].
     */
    private static final Color COLOR_RESOURCE_BAR_LIFE = ColorUtils.parseColor("ff2f2f");
    private static final Color COLOR_RESOURCE_BAR_LIFE_DARK = ColorUtils.parseColor("b40000");
    private static final Color COLOR_RESOURCE_BAR_STAMINA = ColorUtils.parseColor("eab600");
    private static final Color COLOR_RESOURCE_BAR_STAMINA_DARK = ColorUtils.parseColor("927500");

    /**
     * Draws the message text inside messageWindowBounds; it gets its size from notifyScreenResize
     * and is released in dispose.
     */
    private final MessageWindowPainter messageWindowPainter;

    /**
     * Area of the message window, set only in desktop layouts; it also limits the background fills
     * in drawMainShapes and drawOverlayShapes.
     */
    private final Rect messageWindowBounds;

    /**
     * Wider variant of the message window, set only in the landscape desktop layout when the
     * normal window is too narrow; otherwise all zero.
     */
    private final Rect messageWindowBoundsExpanded;

    /**
     * Index 0 holds the health bar bounds and index 1 the stamina bar bounds.
     */
    private final Rect[] resourceBarBoundArray;
    private final Rect expandButtonBounds;
    private final Rect inventoryButtonBounds;

    /** Lebenspunkteleiste Höhe / Breite in Pixeln. */
    private int healthBarDepthPx;

    /** Strichstärke in Pixeln. */
    private int lineStrengthPx;

    /**
     * Copy of the inventoryOpen flag from the last resize.
     */
    private boolean inventoryWindowOpen;

    /**
     * Queried while drawing so the message window is left out while the chat is active.
     */
    private final ChatComponent chatComponent;

    /**
     * Point of the current press on a button, or (-1, -1) when there is none; drawImageButton
     * darkens the button that contains it.
     */
    public final Point currentlyPressedPoint;

    /**
     * Erzeugt einen neuen SidebarComponent.
     * 
     * @param chatComponent
     *        der ChatComponent
     */
    public SidebarComponent(final ChatComponent chatComponent) {
        // Every Rect is created empty here and only gets a size in notifyScreenResize, so drawing
        // before the first resize uses zero-sized areas.
        this.chatComponent = chatComponent;

        messageWindowPainter = new MessageWindowPainter(false);
        messageWindowBounds = new Rect();
        messageWindowBoundsExpanded = new Rect();
        // Exactly two bars: health and stamina.
        resourceBarBoundArray = new Rect[2];
        for (int i = 0; i < resourceBarBoundArray.length; i++) {
            resourceBarBoundArray[i] = new Rect();
        }
        expandButtonBounds = new Rect();
        inventoryButtonBounds = new Rect();
        // Placeholder stroke width until the first resize computes it from the screen size.
        lineStrengthPx = 1;
        inventoryWindowOpen = false;
        // Starts with the no-press value so no button is drawn pressed.
        currentlyPressedPoint = new Point(-1, -1);
    }

    /**
     * Setzt die Bildschirm-Größe und berechnet Bounds der Komponenten neu.
     * 
     * @param screenWidth
     *        Bildschirmbreite
     * @param screenHeight
     *        Bildschirmhöhe
     * @param boundsInScreenCoords
     *        SidebarComponent-Bounds in Bildschirm-Koordinaten
     * @param inventoryWindowBoundsInScreenCoords
     *        Bounds der Inventarleiste in Bildschirm-Koordinaten
     * @param font
     *        die Schriftart
     * @param healthBarDepthPx
     *        Lebenspunkteleiste Höhe / Breite in Pixeln
     * @param inventoryOpen
     *        ist das Inventar offen?
     */
    public void notifyScreenResize(final int screenWidth, final int screenHeight,
            final Rect boundsInScreenCoords, final Rect inventoryWindowBoundsInScreenCoords, final BitmapFont font,
            final int healthBarDepthPx,
            final boolean inventoryOpen) {

        // Hands the sidebar's position and size to the base class; the getComponentBounds() reads
        // below depend on it being called first.
        super.notifyScreenResize(screenWidth, screenHeight, boundsInScreenCoords.left, boundsInScreenCoords.top,
                boundsInScreenCoords.getWidth(), boundsInScreenCoords.getHeight());

        lineStrengthPx = LineUtils.getLineStrength(screenWidth, screenHeight);
        inventoryWindowOpen = inventoryOpen;
        this.healthBarDepthPx = healthBarDepthPx;

        // Landscape screens use the first two layouts and portrait or square screens use the other
        // two; isDesktopMode picks within each pair.
        if (screenWidth > screenHeight) {
            if (!isDesktopMode()) {
                // Landscape touch layout: the buttons sit stacked at the bottom of the sidebar,
                // and the two bars fill the space above them side by side. With a screen height of
                // 720, buttonHeight is 72, so for a 720-high sidebar the inventory button spans y
                // 648 to 720 and the expand button spans 576 to 648.
                final int buttonHeight = Math.round(screenHeight * 0.1f);
                inventoryButtonBounds.setXYWidthHeight(0, getComponentBounds().getHeight() - buttonHeight,
                        getComponentBounds().getWidth(), buttonHeight);
                expandButtonBounds.setXYWidthHeight(0, getComponentBounds().getHeight() - buttonHeight * 2,
                        getComponentBounds().getWidth(),
                        buttonHeight);
                final int resourceBarWidth = (int) (getComponentBounds().getWidth() * 0.5f);
                // The stamina bar takes the left half and the health bar the right half, both
                // reaching down to the top of the expand button.
                resourceBarBoundArray[1].setXYWidthHeight(0, 0, resourceBarWidth,
                        expandButtonBounds.top);
                resourceBarBoundArray[0].setXYWidthHeight(resourceBarWidth, 0, resourceBarWidth,
                        expandButtonBounds.top);
            } else {
                // Landscape desktop layout: the bars are thin strips at the top left, the buttons
                // are in a column to their right, and the message window fills the rest. For a 400
                // by 800 sidebar, buttonWidth is 80, the bars are 30 high each (0 to 30 and 30 to
                // 60), and the message window starts at y 120.
                final int buttonWidth = Math.round(getComponentBounds().getWidth() * 0.2f);
                final int resourceBarRight = getComponentBounds().getWidth() - buttonWidth;

                final int resourceBarHeight = Math.round(getComponentBounds().getHeight() * 0.0375f);

                final int messageWindowTop = Math.round(getComponentBounds().getHeight() * 0.15f);

                resourceBarBoundArray[0].setXYWidthHeight(0, 0,
                        getComponentBounds().getWidth() - buttonWidth,
                        resourceBarHeight);
                resourceBarBoundArray[1].setXYWidthHeight(0,
                        resourceBarBoundArray[0].bottom,
                        getComponentBounds().getWidth() - buttonWidth,
                        resourceBarHeight);

                // Rect.set takes left, top, right and bottom, so the expand button spans x 320 to
                // 400 and y 0 to 60 in the example, level with both bars.
                expandButtonBounds.set(resourceBarRight, 0,
                        getComponentBounds().getWidth(), resourceBarBoundArray[1].bottom);

                // The inventory button sits below the expand button and reaches down to
                // messageWindowTop.
                inventoryButtonBounds.set(resourceBarRight, resourceBarBoundArray[1].bottom, getComponentBounds()
                        .getWidth(), messageWindowTop);

                // The message window spans the full width and ends where the inventory window
                // begins.
                messageWindowBounds.set(0, messageWindowTop, getComponentBounds().right,
                        inventoryWindowBoundsInScreenCoords.top);

                // Minimum width of about 45 space widths of the current font; with a space advance
                // of 8 that is 360 pixels.
                final int minimumMessageWindowWidth = Math.round(font.getSpaceXadvance() * 45);

                // The window only counts as too narrow below 90 percent of the minimum. In the
                // example, 400 is not below 324, so the expanded bounds are zeroed. A 300 pixel
                // window would get expanded bounds running from its left edge to left + 360.
                if (messageWindowBounds.getWidth() < minimumMessageWindowWidth * 0.9f) {
                    messageWindowBoundsExpanded.set(messageWindowBounds);
                    messageWindowBoundsExpanded.right = messageWindowBounds.left + minimumMessageWindowWidth;
                } else {
                    messageWindowBoundsExpanded.set(0, 0, 0, 0);
                }
            }
        } else {
            if (!isDesktopMode()) {
                // Portrait touch layout: the inventory and expand buttons sit side by side at the
                // left, each 10 percent of the screen width, and the bars are stacked in the
                // remaining width. Here the bounds are offset by the component's left and top,
                // unlike in the other layouts.
                final int buttonWidth = Math.round(screenWidth * 0.1f);
                inventoryButtonBounds.setXYWidthHeight(getComponentBounds().left, 0, buttonWidth,
                        getComponentBounds().getHeight());
                expandButtonBounds.setXYWidthHeight(getComponentBounds().left + buttonWidth, 0, buttonWidth,
                        getComponentBounds().getHeight());
                final int resourceBarHeight = (int) (getComponentBounds().getHeight() * 0.5f);
                final int resourceBarWidth = getComponentBounds().right - expandButtonBounds.right;
                // The stamina bar takes the top half and the health bar the bottom half.
                resourceBarBoundArray[1].setXYWidthHeight(expandButtonBounds.right, getComponentBounds().top,
                        resourceBarWidth,
                        resourceBarHeight);
                resourceBarBoundArray[0].setXYWidthHeight(expandButtonBounds.right,
                        getComponentBounds().top + resourceBarHeight, resourceBarWidth, resourceBarHeight);
            } else {
                // Portrait desktop layout: two vertical bars, each 3.75 percent of the width, sit
                // at the right edge above a row of buttons, and the message window lies between
                // the inventory window and 85 percent of the width.
                final int buttonHeight = Math.round(getComponentBounds().getHeight() * 0.2f);
                final int resourceBarWidth = Math.round(getComponentBounds().getWidth() * 0.0375f);

                final int messageWindowRight = Math.round(getComponentBounds().getWidth() * 0.85f);

                // The health bar is the rightmost strip and the stamina bar sits just left of it;
                // both end buttonHeight above the bottom.
                resourceBarBoundArray[0].setXYWidthHeight(boundsInScreenCoords.getWidth()
                        - resourceBarWidth, 0, resourceBarWidth, boundsInScreenCoords.getHeight() - buttonHeight);
                resourceBarBoundArray[1].setXYWidthHeight(boundsInScreenCoords.getWidth()
                        - resourceBarWidth * 2, 0, resourceBarWidth, boundsInScreenCoords.getHeight() - buttonHeight);

                // The expand button lies below both bars, from the stamina bar's left edge to the
                // right edge. The inventory button fills the gap between the message window's
                // right edge and the expand button.
                expandButtonBounds.set(resourceBarBoundArray[1].left, resourceBarBoundArray[1].bottom,
                        boundsInScreenCoords.getWidth(), boundsInScreenCoords.getHeight());
                inventoryButtonBounds.set(messageWindowRight, resourceBarBoundArray[1].bottom,
                        expandButtonBounds.left, boundsInScreenCoords.getHeight());
                messageWindowBounds.set(inventoryWindowBoundsInScreenCoords.right, 0,
                        messageWindowRight, getComponentBounds().getHeight());

                // This layout never needs the wider message window variant.
                messageWindowBoundsExpanded.set(0, 0, 0, 0);
            }
        }

        // Passes the new message window bounds on, so text layout follows every resize; in touch
        // layouts these are the bounds left over from earlier calls.
        messageWindowPainter.notifyScreenResize(messageWindowBounds);
    }

    /** {@inheritDoc} */
    @Override
    public void drawMainShapes(final ServerGameState stateProviderService, final ShapeRenderer shapeRenderer,
            final BitmapFont font, final AnimationTime animationTime, final int inventoryFaceSize) {

        // Fills the sidebar background. In desktop layouts the part the message window covers is
        // left out, so that part only gets the white fill below.
        shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
        if (isDesktopMode() && isHorizontal()) {
            shapeRenderer.rect(getComponentBounds().left, getComponentBounds().top,
                    getComponentBounds().getWidth(),
                    messageWindowBounds.top);
        } else if (isDesktopMode() && !isHorizontal()) {
            shapeRenderer.rect(messageWindowBounds.right, getComponentBounds().top, getComponentBounds().getWidth()
                    - messageWindowBounds.right, getComponentBounds().getHeight());
        } else {
            shapeRenderer.rect(getComponentBounds().left, getComponentBounds().top,
                    getComponentBounds().getWidth(),
                    getComponentBounds().getHeight());
        }

        // The white message area and the message text in drawMainSprites use the same condition,
        // so text is only drawn over this white area.
        if (isDesktopMode() && !chatComponent.isActive()) {
            shapeRenderer.setColor(Color.WHITE);
            shapeRenderer.rect(messageWindowBounds.left, messageWindowBounds.top,
                    messageWindowBounds.getWidth(), messageWindowBounds.getHeight());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void drawMainSprites(final ServerGameState stateProviderService, final SpriteBatch spriteBatch,
            final BitmapFont font, final AnimationTime animationTime, final int inventoryFaceSize) {

        // Nachrichtenfenster malen (nur im Desktop-Mode und wenn der Chat nicht aktiv ist)
        if (isDesktopMode() && !chatComponent.isActive()) {
            // A null message state means there is nothing to show yet, so the painter is skipped.
            final MessageState messageState = stateProviderService.getMessageState();
            if (messageState != null) {
                messageWindowPainter.drawMessageArea(stateProviderService.getMessageState(), spriteBatch, font);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void drawOverlayShapes(final ServerGameState stateProviderService, final ShapeRenderer shapeRenderer,
            final BitmapFont font, final AnimationTime animationTime, final int inventoryFaceSize) {

        // Hintergrundfarbe
        if (isDesktopMode()) {
            // Fills the desktop background again from the top down to the message window, behind
            // the bars and buttons drawn next.
            shapeRenderer.setColor(COLOR_BG);
            shapeRenderer.rect(0, 0, getComponentBounds().getWidth(), messageWindowBounds.top);
        }

        // Expand-Button
        shapeRenderer.setColor(isDesktopMode() ? ColorUtils.COLOR_CLICKABLE_BG_LIGHT
                : ColorUtils.COLOR_CLICKABLE_BG_DARK);
        shapeRenderer.rect(expandButtonBounds.left, expandButtonBounds.top,
                expandButtonBounds.getWidth(), expandButtonBounds.getHeight());

        // Inventar-Button
        if (!isDesktopMode()) {
            // The inventory button gets a fill only in touch mode; in desktop mode it is not drawn
            // here and ignores touches.
            shapeRenderer.setColor(ColorUtils.COLOR_CLICKABLE_FG_DARK);
            shapeRenderer.rect(inventoryButtonBounds.left, inventoryButtonBounds.top,
                    inventoryButtonBounds.getWidth(), inventoryButtonBounds.getHeight());
        }

        // Balken für Lebenspunkte und Ausdauer
        final PlayerAttributesState playerAttributesState = stateProviderService.getPlayerAttributesState();
        if (playerAttributesState != null) {
            // A bar is only drawn when its maximum is above 1, so a maximum of 0 or 1 shows no bar
            // at all.
            if (playerAttributesState.getMaxHp() > 1) {
                ResourceBarHelper.drawResourceBars(playerAttributesState.getHp(), playerAttributesState.getMaxHp(),
                        COLOR_RESOURCE_BAR_LIFE, COLOR_RESOURCE_BAR_LIFE_DARK,
                        shapeRenderer, resourceBarBoundArray[0], lineStrengthPx);
            }
            if (playerAttributesState.getMaxStamina() > 1) {
                ResourceBarHelper.drawResourceBars(playerAttributesState.getStamina(),
                        playerAttributesState.getMaxStamina(),
                        COLOR_RESOURCE_BAR_STAMINA, COLOR_RESOURCE_BAR_STAMINA_DARK,
                        shapeRenderer, resourceBarBoundArray[1], lineStrengthPx);
            }
        }

        // Dreieck im Expand-Button
        final boolean drawButtonVertical = (isDesktopMode() && getScreenWidth() > getScreenHeight())
                || (!isDesktopMode() && getComponentBounds().getWidth() < getComponentBounds().getHeight());
        // Passing isDesktopMode() as the expanded flag means the triangle is only drawn in desktop
        // mode; touch mode shows the dots graphic from drawOverlaySprites instead.
        renderExpandButton(shapeRenderer, expandButtonBounds,
                drawButtonVertical, isDesktopMode());

    }

    /** {@inheritDoc} */
    @Override
    public void drawOverlaySprites(final ServerGameState stateProviderService, final SpriteBatch spriteBatch,
            final BitmapFont font, final AnimationTime animationTime, final int inventoryFaceSize) {

        // Grafiken für Inventar-Button und Expand-Button
        if (!isDesktopMode()) {
            // The icon graphics are touch-mode only; desktop mode shows the triangle from
            // drawOverlayShapes in their place.
            drawImageButton(spriteBatch, inventoryButtonBounds,
                    stateProviderService.getSystemImageManager().getInventoryButton());
            drawImageButton(spriteBatch, expandButtonBounds,
                    stateProviderService.getSystemImageManager().getMenuButtonDots());
        }
    }

    /**
     * Zeichnet einen Button mit der angegebenen Grafik.
     * 
     * @param spriteBatch
     *        SpriteBatch
     * @param buttonBounds
     *        Bounds des Buttons
     * @param buttonTextureRegion
     *        Grafik für den Button
     */
    private void drawImageButton(final SpriteBatch spriteBatch, final Rect buttonBounds,
            final TextureRegion buttonTextureRegion) {
        // Holds a copy of the batch colour only when this button is pressed; otherwise it stays
        // null and nothing is restored.
        Color oldColor = null;
        if (buttonBounds.isPointInside(currentlyPressedPoint.getX(), currentlyPressedPoint.getY())) {
            oldColor = spriteBatch.getColor().cpy();
            // Darkens the icon to 80 percent brightness as press feedback.
            spriteBatch.setColor(0.8f, 0.8f, 0.8f, 1.0f);
        }
        try {
            // Draws the icon as a square of the button's shorter side, centred on the button. For
            // a 100 by 60 button the size is 60, the x offset is 20 and the y offset is 0.
            final int buttonSize = Math.min(buttonBounds.getWidth(),
                    buttonBounds.getHeight());
            spriteBatch.draw(buttonTextureRegion, buttonBounds.left + (buttonBounds
                    .getWidth() - buttonSize)
                    * 0.5f, buttonBounds.top + (buttonBounds.getHeight() - buttonSize)
                    * 0.5f, buttonSize, buttonSize);
        }
        finally {
            // Restores the old colour in finally, so an exception from draw cannot leave later
            // sprites darkened.
            if (oldColor != null) {
                spriteBatch.setColor(oldColor);
            }
        }
    }

    /**
     * Zeichnet einen Expand-Button mit einem Triangle im Innern.
     * 
     * @param shapeRenderer
     *        der ShapeRenderer
     * @param buttonBounds
     *        Bounds des Buttons
     * @param vertical
     *        Ausgabe in vertikaler Richtung
     * @param expanded
     *        Zustand des Buttons
     */
    private static void renderExpandButton(final ShapeRenderer shapeRenderer, final Rect buttonBounds,
            final boolean vertical,
            final boolean expanded) {
        // Only draws the triangle; the button's background is filled by the caller beforehand.
        shapeRenderer.setColor(ColorUtils.COLOR_CLICKABLE_FG_DARK);
        if (vertical) {
            if (expanded) {
                // Vertical variant: the base runs along the right edge and the tip sits at the
                // middle of the left edge.
                shapeRenderer.triangle(buttonBounds.right,
                        buttonBounds.top,
                        buttonBounds.left, buttonBounds.top + Math.round(buttonBounds.getHeight() / 2f),
                        buttonBounds.right,
                        buttonBounds.bottom);
            }
        } else {
            if (expanded) {
                // Horizontal variant: the base runs along the bottom edge and the tip sits at the
                // middle of the top edge.
                shapeRenderer.triangle(buttonBounds.left, buttonBounds.bottom,
                        buttonBounds.left + Math.round(buttonBounds.getWidth() / 2f), buttonBounds.top,
                        buttonBounds.right, buttonBounds.bottom);
            }
        }
    }

    /**
     * Bei Touch auf dem SidebarComponent aufzurufen. Prüft, ob die Koordinaten innerhalb
     * eines der Buttons liegen (Inventar-Button oder Expand-Button) und, falls ja,
     * merkt sich den gedrückten Punkt und gibt die entsprechende MenuButtonAction zurück.
     * 
     * @param screenX
     *        Bildschirm-X-Koordinate
     * @param screenY
     *        Bildschirm-Y-Koordinate
     * @return MenuButtonAction oder null, falls Touch nicht innerhalb eines Buttons
     *         liegt.
     */
    public MenuButtonAction notifyTouchDown(final int screenX,
            final int screenY) {
        // The expand button is checked first, so a point inside both buttons counts as the expand
        // button. Its action depends on the mode: TOGGLE_DESKTOP_MODE in desktop mode,
        // TOGGLE_MENU_BAR in touch mode.
        if (expandButtonBounds.isPointInside(screenX, screenY)) {
            currentlyPressedPoint.set(screenX, screenY);
            return (isDesktopMode()) ? MenuButtonAction.TOGGLE_DESKTOP_MODE
                    : MenuButtonAction.TOGGLE_MENU_BAR;
        } else if (inventoryButtonBounds.isPointInside(screenX, screenY) && !isDesktopMode()) {
            currentlyPressedPoint.set(screenX, screenY);
            return MenuButtonAction.TOGGE_INVENTORY_OPEN;
        } else {
            // A touch that misses clears any earlier press, so no button stays darkened.
            currentlyPressedPoint.set(-1, -1);
            return null;
        }
    }

    /**
     * Bei Touch-Up auf dem SidebarComponent aufzurufen.
     */
    public void notifyTouchUp() {
        // Clears the press on release, so drawImageButton draws both icons in their normal colour
        // again.
        currentlyPressedPoint.set(-1, -1);
    }

    @SuppressWarnings("unused")
    private boolean isInventoryWindowOpen() {
        return inventoryWindowOpen;
    }

    /**
     * Räumt auf.
     */
    public void dispose() {
        // Releases the message window painter's resources; the component should not be drawn after
        // this.
        messageWindowPainter.dispose();
    }

}
