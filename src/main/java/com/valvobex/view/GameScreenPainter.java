package com.valvobex.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.platformspec.PlatformSpecificService;
import com.valvobex.state.DialogState;
import com.valvobex.state.MapState;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.LineUtils;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.ChatToggleController;
import com.valvobex.view.events.QuestLogToggleController;
import com.valvobex.view.events.StatsDialogToggleController;
import com.valvobex.view.events.VisibleMapAreaChangeListener;
import com.valvobex.view.events.state.ChatButtonState;
import com.valvobex.view.events.state.DialogOptionsState;
import com.valvobex.view.events.state.ItemActionMenuState;
import com.valvobex.view.events.state.QuestLogAccordionState;
import com.valvobex.view.events.state.StatsDialogButtonState;
import com.valvobex.view.fonts.FontService;
import com.valvobex.view.screencomponents.ChatComponent;
import com.valvobex.view.screencomponents.DialogScreenComponent;
import com.valvobex.view.screencomponents.GameScreenComponent;
import com.valvobex.view.screencomponents.InventoryAndGroundComponent;
import com.valvobex.view.screencomponents.MapViewOverlayComponent;
import com.valvobex.view.screencomponents.MenuBarComponent;
import com.valvobex.view.screencomponents.QuestLogComponent;
import com.valvobex.view.screencomponents.SidebarComponent;
import com.valvobex.view.screencomponents.SkillButtonToolbarComponent;
import com.valvobex.view.screencomponents.StatsDialogComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to handle all the other screen components
 * <p>
 * All the layout calculation is done at screen resizes and mode
 * changes, not during rendering
 */

public class GameScreenPainter implements StatsDialogToggleController, QuestLogToggleController, ChatToggleController {

    public static final Logger LOG = LoggerFactory.getLogger(GameScreenPainter.class);

    private final MapViewPainter mapViewPainter;
    private final Rect mapViewBounds;
    private final Rect mapViewBoundsVisible;
    private final Rect sidebarComponentBounds;
    private final SpriteBatch spriteBatch;
    private final ShapeRenderer shapeRenderer;
    private FontService fontService;
    private final CameraAndViewportHandler cameraAndViewportHandler;
    private final DarkfireCommunicationService communicationService;
    private final PlatformSpecificService platformSpecificService;
    private VisibleMapAreaChangeListener visibleMapAreaChangeListener;
    private final List<GameScreenComponent> gameScreenComponents;
    private final DialogScreenComponent dialogScreenComponent;
    private final InventoryAndGroundComponent groundComponent;
    private final InventoryAndGroundComponent inventoryComponent;
    private final SidebarComponent sidebarComponent;
    private final SkillButtonToolbarComponent skillButtonToolbarComponent;
    private final MenuBarComponent menuBarComponent;
    private final StatsDialogComponent statsDialogComponent;
    private final QuestLogComponent questLogComponent;
    private final MapViewOverlayComponent mapViewOverlayComponent;
    private final ChatComponent chatComponent;
    private boolean desktopMode;
    private boolean dialogOpen;
    private String dialogOpenMessage;
    /**
     * Inventory items are drawn as square faces: this is the calculated size of a single item
     */
    private int inventoryFaceSize;
    private final Point screenCoords;

    /**
     * The chat component is built first because the sidebar and the map overlay both take it. The
     * first layout pass runs while fontService is still null, so getFont() returns null then. No
     * dialog is open yet at that point, so no dialog sizing reads the font.
     */
    public GameScreenPainter(DarkfireCommunicationService communicationService, PlatformSpecificService platformSpecificService) {
        this.communicationService = communicationService;
        this.platformSpecificService = platformSpecificService;
        this.cameraAndViewportHandler = new CameraAndViewportHandler();
        this.mapViewPainter = new MapViewPainter();
        this.mapViewBounds = new Rect();
        this.mapViewBoundsVisible = new Rect();
        this.chatComponent = new ChatComponent(this, platformSpecificService);
        this.sidebarComponent = new SidebarComponent(this.chatComponent);
        this.sidebarComponentBounds = new Rect();

        // List order is drawing order. In each of the six passes in drawComponents, components
        // later in this list paint over earlier ones, so the menu bar, added last, ends up above
        // everything else.
        this.gameScreenComponents = new ArrayList<>();

        gameScreenComponents.add(this.sidebarComponent);
        this.skillButtonToolbarComponent = new SkillButtonToolbarComponent();
        gameScreenComponents.add(this.skillButtonToolbarComponent);
        this.mapViewOverlayComponent = new MapViewOverlayComponent(this.chatComponent);
        gameScreenComponents.add(this.mapViewOverlayComponent);
        this.dialogScreenComponent = new DialogScreenComponent(mapViewPainter);
        gameScreenComponents.add(this.dialogScreenComponent);
        this.statsDialogComponent = new StatsDialogComponent(this);
        gameScreenComponents.add(this.statsDialogComponent);
        gameScreenComponents.add(this.chatComponent);
        this.questLogComponent = new QuestLogComponent(this);
        gameScreenComponents.add(this.questLogComponent);
        this.groundComponent = new InventoryAndGroundComponent(InventoryAndGroundComponent.InvGroundType.GROUND);
        gameScreenComponents.add(this.groundComponent);
        this.inventoryComponent = new InventoryAndGroundComponent(InventoryAndGroundComponent.InvGroundType.INVENTORY);
        gameScreenComponents.add(this.inventoryComponent);
        this.menuBarComponent = new MenuBarComponent();
        gameScreenComponents.add(this.menuBarComponent);

        this.spriteBatch = new SpriteBatch();
        this.shapeRenderer = new ShapeRenderer();

        this.desktopMode = false;
        // the inventory window is closed by default
        this.inventoryComponent.setActive(false);
        // The ground window is switched on here, and every layout pass switches it on again.
        this.groundComponent.setActive(true);

        this.screenCoords = new Point(0, 0);

        // send a full screen resize event
        this.notifyScreenResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), this.fontService);
    }

    public void registerMapViewChangedListener(VisibleMapAreaChangeListener visibleMapAreaChangeListener) {
        this.visibleMapAreaChangeListener = visibleMapAreaChangeListener;
    }

    /**
     * Here are fired changes in mode: a full resize is fired too
     */
    public void notifyScreenModeChange() {
        // This toggles rather than sets, so each call flips between desktop and emulated mobile.
        // Every component gets the new mode before the layout is recomputed.
        this.desktopMode = !desktopMode;
        // notify to all
        for (GameScreenComponent gameScreenComponent : this.gameScreenComponents)
            gameScreenComponent.setDesktopMode(this.desktopMode);

        // In desktop mode the menu bar is always shown after a mode switch. Going back to mobile
        // mode always hides it.
        if (this.desktopMode)
            this.menuBarComponent.setActive(true);
        else
            this.menuBarComponent.setActive(false);

        // send a full screen resize event
        this.notifyScreenResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), this.fontService);
    }

    /**
     * Here are fired changes between small and full inventory
     */
    public void notifyInventoryModeChange() {
        // Opening the inventory closes the chat, but closing the inventory does not reopen it.
        this.inventoryComponent.setActive(!this.inventoryComponent.isActive());
        // if the inventory component is open and the chat is open, hide the chat
        if (this.isInventoryOpen() && this.isChatOpen())
            this.chatComponent.setActive(false);
        // send a full screen resize event
        this.notifyScreenResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), this.fontService);

    }

    public void notifyToggleMenuBar() {
        this.menuBarComponent.setActive(!this.menuBarComponent.isActive());
    }

    public void notifyCloseMenuBar() {
        // In desktop mode the menu bar is never closed from here. Only the toggle can hide it.
        if (this.desktopMode) return;
        if (this.menuBarComponent.isActive())
            this.menuBarComponent.setActive(false);
    }

    /**
     * Stats dialog, quest log, chat and the server dialog exclude each other. Opening one here
     * closes the others first, and only then recomputes the layout. The map-area listener must
     * already be registered, because it is called on every toggle.
     */
    @Override
    public void notifyToggleStatsDialog() {
        this.statsDialogComponent.setActive(!this.statsDialogComponent.isActive());
        if (this.isStatsDialogOpen()) {
            // stats dialog and dialog should be of mutual exclusive
            DialogState dialogState = this.communicationService.getServerGameState().getDialogState();
            if (dialogState != null && dialogState.isActive())
                dialogState.notifyDialogClosed();
            // stats dialog and quest log and chat should be of mutual exclusive
            if (isQuestLogOpen())
                this.questLogComponent.setActive(false);
            if (isChatOpen())
                this.chatComponent.setActive(false);
        }
        // send a full screen resize event
        this.notifyScreenResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), this.fontService);
        // if the map view is partially hidden, we must request again the map tiles and faces
        this.visibleMapAreaChangeListener.notifyMapAreaChanged();
    }

    @Override
    public void notifyToggleQuestLogDialog() {
        //all 4 dialogs exclude each other
        this.questLogComponent.setActive(!this.questLogComponent.isActive());
        if (this.isQuestLogOpen()) {
            // quest log and dialog should be of mutual exclusive
            DialogState dialogState = this.communicationService.getServerGameState().getDialogState();
            if (dialogState != null && dialogState.isActive())
                dialogState.notifyDialogClosed();
            // stats dialog and quest log and chat should be of mutual exclusive
            if (isStatsDialogOpen())
                this.statsDialogComponent.setActive(false);
            if (isChatOpen())
                this.chatComponent.setActive(false);
        }
        // send a full screen resize event
        this.notifyScreenResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), this.fontService);
        // if the map view is partially hidden, we must request again the map tiles and faces
        this.visibleMapAreaChangeListener.notifyMapAreaChanged();
    }

    @Override
    public void notifyToggleChat() {
        //all 4 dialogs exclude each other
        this.chatComponent.setActive(!this.chatComponent.isActive());
        // Opening the chat also closes the inventory, which the other toggles do not do. The chat
        // and the inventory compete for the same space.
        if (this.isChatOpen()) {
            // chat and dialog should be of mutual exclusive
            DialogState dialogState = this.communicationService.getServerGameState().getDialogState();
            if (dialogState != null && dialogState.isActive())
                dialogState.notifyDialogClosed();
            // stats dialog and quest log and chat should be of mutual exclusive
            if (isStatsDialogOpen())
                this.statsDialogComponent.setActive(false);
            if (isQuestLogOpen())
                this.questLogComponent.setActive(false);
            if (isInventoryOpen())
                this.inventoryComponent.setActive(false);
        }
        // send a full screen resize event
        this.notifyScreenResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), this.fontService);
        // if the map view is partially hidden, we must request again the map tiles and faces
        this.visibleMapAreaChangeListener.notifyMapAreaChanged();
    }

    /**
     * Recalculates the bounds of all screen components for the given screen size and the current mode
     *
     * @param width       the new screen width
     * @param height      the new screen height
     * @param fontService the font service used for the text sizes
     */
    public void notifyScreenResize(int width, int height, FontService fontService) {
        // The font service is stored on every resize, so later internal relayouts that pass
        // this.fontService keep using the last one given.
        this.fontService = fontService;
        // Near-square desktop screens use 6% instead of 8%. The cutoff is a side ratio of 26/18,
        // about 1.444. For example, 1300x900 gives exactly 1.444 and gets 6%, while 1920x1080
        // gives 1.78 and keeps 8%.
        float skillToolbarDepthPercent = 8f;
        // on nearly square desktop screens the skill toolbar gets less space
        if ((this.desktopMode && width > height && ((float) width / (float) height <= 26f / 18f)) ||
                (this.desktopMode && width < height && ((float) height / (float) width <= 26f / 18f)))
            skillToolbarDepthPercent = 6f;
        float groundSidebarPercent = 0.4f;
        float healthToolbarDepthPercent = 8f;
        int statsBarDepthPx = 0; // statsBar's depth in px
        float dialogSizeOfMapViewPercent = 0f;
        // lineStrength depends only on the screen size. It is used below to leave room for borders
        // in the emulated mobile layouts.
        int lineStrength = LineUtils.getLineStrength(width, height);
        // DESKTOP MODE
        if (this.desktopMode) {
            // desktop mode - landscape
            if (width > height) {
                // Desktop landscape uses a square map view as tall as the screen. At 1920x1080:
                // map 1080x1080, skill bar round(153.6)=154, sidebar 1920-1080-154=686, stats bar
                // 154, itemSize 108, menuBarHeight round(40.5)=41.
                int mapViewWidth = height;
                int mapViewHeight = height;
                int skillBarWidth = Math.round(((float) width * skillToolbarDepthPercent / 100f));
                int sidebarWidth = width - mapViewWidth - skillBarWidth;
                statsBarDepthPx = Math.round(((float) width * healthToolbarDepthPercent / 100f));
                // itemSize is 10% of the map view side (1.3/13). The same formula appears in
                // getInventoryFaceSize and defineDialogSizePercentOfMapView, so all three stay
                // consistent.
                int itemSize = Math.round(mapViewWidth * InventoryAndGroundComponent.INVENTORY_ICON_SCALE_FACTOR / MapState.MAPVIEW_SIZE);
                int menuBarHeight = Math.round(height * 0.0375f);
                this.sidebarComponentBounds.set(0, 0, sidebarWidth, height);
                // The ground window fills the bottom two item rows of the sidebar. The chat window
                // below is sized against its bounds, so the ground window must be laid out first.
                this.groundComponent.notifyScreenResize(width, height, 0, height - (itemSize * 2), sidebarWidth, (itemSize * 2), 2, true, false);
                this.menuBarComponent.notifyScreenResize(width, height, 0, 2 * menuBarHeight, sidebarWidth, Math.round(height * 0.075f));
                // adjust the height of the map view and alignment
                int mapViewTop = 0;
                int dialogComponentHeight = 0;
                // The inventory takes two item rows. The map is moved down by one row and
                // shortened by two, so its visible part stays centred.
                if (isInventoryOpen()) {
                    mapViewTop += itemSize;
                    mapViewHeight -= (2 * itemSize);
                }
                // make room for the dialog or the stats dialog
                if (this.dialogOpen || isStatsDialogOpen()) {
                    if (this.dialogOpen)
                        dialogSizeOfMapViewPercent = this.defineDialogSizePercentOfMapView(getFont(), mapViewWidth, true, mapViewWidth, height);
                    else
                        dialogSizeOfMapViewPercent = 0.5f;
                    // The dialog takes a share of the full screen height. The stats dialog always
                    // takes 0.5, and a server dialog takes whatever its content needs.
                    dialogComponentHeight = Math.round(height * dialogSizeOfMapViewPercent);
                    // keep the map view centered in the remaining area
                    mapViewTop -= Math.round(dialogComponentHeight * .5f);
                    mapViewHeight -= (dialogComponentHeight);
                }
                // if the chat is open, show the chat messages window
                if (isChatOpen()) {
                    // The chat window starts at 15% of the sidebar height and reaches down to the
                    // top of the ground window.
                    int chatMessagesWindowTop = Math.round(this.sidebarComponentBounds.getHeight() * 0.15f);
                    this.chatComponent.notifyScreenResize(width, height, 0, chatMessagesWindowTop, this.sidebarComponentBounds.getWidth(), height - chatMessagesWindowTop - this.groundComponent.getComponentBounds().getHeight(), itemSize);
                }
                // now I can set the map views bounds
                this.mapViewBounds.setXYWidthHeight(sidebarWidth, mapViewTop, mapViewWidth, height);
                // mapViewBounds keeps the full square, while mapViewBoundsVisible is the part not
                // covered by the dialog or the inventory. The map painter gets both.
                this.mapViewBoundsVisible.setXYWidthHeight(sidebarWidth, (this.dialogOpen || isStatsDialogOpen()) ? dialogComponentHeight : 0, mapViewWidth, mapViewHeight);
                // set the rest of the screens
                this.inventoryComponent.notifyScreenResize(width, height, this.mapViewBounds.left, height - (itemSize * 2), this.mapViewBounds.getWidth(), (itemSize * 2), 2, true, false);
                this.skillButtonToolbarComponent.notifyScreenResize(width, height, sidebarWidth + mapViewWidth, 0, width - sidebarWidth - mapViewWidth, height);
                this.dialogScreenComponent.notifyScreenResize(width, height, this.mapViewBounds.left, 0, this.mapViewBounds.getWidth(), dialogComponentHeight);

            }
            // desktop-mode portrait mode
            else {
                // Desktop portrait uses a square map as wide as the screen. At 1080x1920: skill
                // bar round(153.6)=154, sidebar 1920-1080-154=686, itemSize 108.
                int mapViewWidth = width;
                int mapViewHeight = width;
                int skillBarHeight = Math.round(((float) height * skillToolbarDepthPercent / 100f));
                int itemSize = Math.round(mapViewWidth * InventoryAndGroundComponent.INVENTORY_ICON_SCALE_FACTOR / MapState.MAPVIEW_SIZE);
                int sidebarHeight = height - mapViewHeight - skillBarHeight;
                statsBarDepthPx = Math.round(((float) height * healthToolbarDepthPercent / 100f));
                // adjust the height of the map view and alignment
                int mapViewLeft = 0;
                int dialogComponentWidth = 0;
                // Here the inventory is a column two items wide on the left, so it is the width
                // that shrinks, not the height.
                int inventoryWidth = 2 * itemSize;
                if (isInventoryOpen()) {
                    mapViewLeft += itemSize;
                    mapViewWidth -= inventoryWidth;
                }
                // make room for the dialog or the stats dialog
                if (this.dialogOpen || isStatsDialogOpen()) {
                    if (this.dialogOpen)
                        dialogSizeOfMapViewPercent = this.defineDialogSizePercentOfMapView(getFont(), mapViewWidth, false, width, mapViewHeight);
                    else
                        dialogSizeOfMapViewPercent = 0.5f;
                    dialogComponentWidth = Math.round(width * dialogSizeOfMapViewPercent);
                    // keep the map view centered in the remaining area
                    mapViewLeft -= Math.round(dialogComponentWidth * .5f);
                    mapViewWidth -= (dialogComponentWidth);
                }
                this.sidebarComponentBounds.set(0, 0, width, sidebarHeight);
                this.groundComponent.notifyScreenResize(width, height, 0, 0, 2 * itemSize, sidebarHeight, 2, false, false);
                this.menuBarComponent.notifyScreenResize(width, height, width - Math.round(width * 0.075f) - Math.round(width * 0.0375f) * 2, 0, Math.round(width * 0.075f), sidebarHeight);
                // if the chat is open, show the chat messages window
                if (isChatOpen()) {
                    int chatMessagesWindowRight = Math.round(this.sidebarComponentBounds.getWidth() * 0.85f);
                    this.chatComponent.notifyScreenResize(width, height, this.groundComponent.getComponentBounds().right, 0, chatMessagesWindowRight - this.groundComponent.getComponentBounds().right, this.sidebarComponentBounds.getHeight(), itemSize);
                }
                // now I can set the map views bounds
                this.mapViewBounds.setXYWidthHeight(mapViewLeft, height - mapViewHeight - sidebarHeight, width, mapViewHeight);
                // The visible map area starts to the right of the inventory column when the
                // inventory is open.
                this.mapViewBoundsVisible.setXYWidthHeight(isInventoryOpen() ? inventoryWidth : 0, sidebarHeight, mapViewWidth, mapViewHeight);
                // set the rest of the screens
                this.inventoryComponent.notifyScreenResize(width, height, 0, height - this.mapViewBounds.bottom, 2 * itemSize, this.mapViewBounds.getHeight(), 2, false, false);
                this.skillButtonToolbarComponent.notifyScreenResize(width, height, 0, sidebarHeight + mapViewHeight, width, height - sidebarHeight - mapViewHeight);
                // Unlike the other three layouts, this dialog is sized from the map view width and
                // is right-aligned to the screen edge.
                this.dialogScreenComponent.notifyScreenResize(width, height, width - Math.round(this.mapViewBounds.getWidth() * dialogSizeOfMapViewPercent), sidebarHeight, Math.round(this.mapViewBounds.getWidth() * dialogSizeOfMapViewPercent), this.mapViewBounds.getHeight());

            }
        }
        // EMULATED MOBILE MODE
        else {
            // emulated mobile mode - landscape
            if (width > height) {
                // In emulated mobile landscape the map gets 84% of the width (100 - 8 - 8). At
                // 1600x900: map 1344, sidebar round(256*8/16)=128, skill bar 128.
                // mapViewTop=-(1344-900)/2=-222, which centres the wider-than-tall map square
                // vertically.
                int mapViewWidth = Math.round(width * (1f - ((skillToolbarDepthPercent + healthToolbarDepthPercent) / 100f)));
                int mapViewHeight = height;
                int sidebarWidth = Math.round(((float) (width - mapViewWidth) * healthToolbarDepthPercent / (skillToolbarDepthPercent + healthToolbarDepthPercent)));
                // The ground window is two line strengths narrower than the sidebar, which leaves
                // room for the separator strip drawn in drawComponents.
                int groundAndInventoryWidth = sidebarWidth - (lineStrength * 2);
                int itemSize = Math.round(mapViewWidth * InventoryAndGroundComponent.INVENTORY_ICON_SCALE_FACTOR / MapState.MAPVIEW_SIZE);
                this.sidebarComponentBounds.set(0, 0, sidebarWidth, Math.round(height * 0.6f));
                this.groundComponent.notifyScreenResize(width, height, 0, this.sidebarComponentBounds.bottom, groundAndInventoryWidth, height - this.sidebarComponentBounds.bottom, 1, false, true);
                // The menu bar is tall enough for four squares as wide as the sidebar plus six
                // line strengths. It is then centred vertically beside the sidebar.
                int menuBarHeight = sidebarWidth * 4 + lineStrength * 3 * 2;
                this.menuBarComponent.notifyScreenResize(width, height, sidebarWidth, Math.round((height - menuBarHeight) * .5f), sidebarWidth, menuBarHeight);
                // adjust the height of the map view and alignment
                int mapViewTop = -(mapViewWidth - height) / 2;
                int dialogComponentHeight = 0;
                if (isInventoryOpen()) {
                    mapViewTop += itemSize;
                    mapViewHeight -= (2 * itemSize);
                }
                // make room for the dialog or the stats dialog
                if (this.dialogOpen || isStatsDialogOpen()) {
                    if (this.dialogOpen)
                        dialogSizeOfMapViewPercent = this.defineDialogSizePercentOfMapView(getFont(), mapViewWidth, true, mapViewWidth, height);
                    else
                        dialogSizeOfMapViewPercent = 0.5f;
                    dialogComponentHeight = Math.round(height * dialogSizeOfMapViewPercent);
                    // keep the map view centered in the remaining area
                    mapViewTop -= Math.round(dialogComponentHeight * .5f);
                    mapViewHeight -= (dialogComponentHeight);
                }
                // if the chat is open, show the chat messages window
                if (isChatOpen()) {
                    // The chat window covers half the map width, starting right after the sidebar.
                    this.chatComponent.notifyScreenResize(width, height, sidebarWidth, 0, Math.round(mapViewWidth * .5f), mapViewHeight, itemSize);
                }
                // now I can set the map views bounds
                this.mapViewBounds.setXYWidthHeight(isChatOpen() ? sidebarWidth + Math.round(this.chatComponent.getComponentBounds().getWidth() * .5f) : sidebarWidth, mapViewTop, mapViewWidth, height);
                // With the chat open, the map is shifted right by half the chat width to stay
                // centred, and the visible area starts at the chat window's right edge.
                this.mapViewBoundsVisible.setXYWidthHeight(isChatOpen() ? sidebarWidth + this.chatComponent.getComponentBounds().getWidth() : sidebarWidth, (this.dialogOpen || isStatsDialogOpen()) ? dialogComponentHeight : 0, isChatOpen() ? mapViewWidth - this.chatComponent.getComponentBounds().getWidth() : mapViewWidth, mapViewHeight);
                // set the rest of the screens
                this.inventoryComponent.notifyScreenResize(width, height, this.mapViewBounds.left, height - (itemSize * 2), this.mapViewBounds.getWidth(), (itemSize * 2), 2, true, false);
                this.skillButtonToolbarComponent.notifyScreenResize(width, height, sidebarWidth + mapViewWidth, 0, width - sidebarWidth - mapViewWidth, height);
                this.dialogScreenComponent.notifyScreenResize(width, height, sidebarWidth, 0, mapViewWidth, dialogComponentHeight);

            }
            // emulated mobile mode - portrait
            else {

                // Emulated mobile portrait mirrors the landscape case with the axes swapped. The
                // map gets 84% of the height and is centred horizontally by the negative
                // mapViewLeft.
                int mapViewHeight = Math.round(height * (1f - ((skillToolbarDepthPercent + healthToolbarDepthPercent) / 100f)));
                int mapViewWidth = width;
                int sidebarHeight = Math.round(((float) (height - mapViewHeight) * healthToolbarDepthPercent / (skillToolbarDepthPercent + healthToolbarDepthPercent)));
                int sidebarHeightWithoutBorder = sidebarHeight - (lineStrength * 2);
                int itemSize = Math.round(mapViewHeight * InventoryAndGroundComponent.INVENTORY_ICON_SCALE_FACTOR / MapState.MAPVIEW_SIZE);
                // The sidebar covers the right 60% of the top strip. The ground window fills the
                // left 40%, minus two line strengths for the separator.
                this.sidebarComponentBounds.set(Math.round(0.4f * width), 0, width, sidebarHeight);
                this.groundComponent.notifyScreenResize(width, height, 0, 0, this.sidebarComponentBounds.left, sidebarHeightWithoutBorder, 1, true, false);
                // Width for four squares as tall as the sidebar plus six line strengths, centred
                // horizontally just below the sidebar.
                int menuBarWidth = sidebarHeight * 4 + lineStrength * 3 * 2;
                // center the menu bar horizontally
                this.menuBarComponent.notifyScreenResize(width, height, Math.round((width - menuBarWidth) * .5f), sidebarHeight, menuBarWidth, sidebarHeight);
                // adjust the alignment of the map view
                int mapViewLeft = -(mapViewHeight - width) / 2;
                int dialogComponentWidth = 0;
                if (isInventoryOpen()) {
                    mapViewLeft += itemSize;
                    mapViewWidth -= (2 * itemSize);
                }
                // make room for the dialog or the stats dialog
                if (this.dialogOpen || isStatsDialogOpen()) {
                    if (this.dialogOpen)
                        dialogSizeOfMapViewPercent = this.defineDialogSizePercentOfMapView(getFont(), mapViewHeight, false, width, mapViewHeight);
                    else
                        dialogSizeOfMapViewPercent = 0.5f;
                    dialogComponentWidth = Math.round(width * dialogSizeOfMapViewPercent);
                    // keep the map view centered in the remaining area
                    mapViewLeft -= Math.round(dialogComponentWidth * .5f);
                    mapViewWidth -= (dialogComponentWidth);
                }
                // if the chat is open, show the chat messages window
                if (isChatOpen()) {
                    this.chatComponent.notifyScreenResize(width, height, 0, sidebarHeight, Math.round(mapViewWidth * .5f), mapViewHeight, itemSize);
                }
                // now I can set the map views bounds
                this.mapViewBounds.setXYWidthHeight(isChatOpen() ? mapViewLeft + Math.round(this.chatComponent.getComponentBounds().getWidth() * .5f) : mapViewLeft, height - mapViewHeight - sidebarHeight, width, mapViewHeight);
                // The visible area starts after the chat window if it is open, otherwise after the
                // inventory column, otherwise at 0.
                this.mapViewBoundsVisible.setXYWidthHeight(isChatOpen() ? this.chatComponent.getComponentBounds().getWidth() : isInventoryOpen() ? (itemSize * 2) : 0, sidebarHeight, isChatOpen() ? mapViewWidth - this.chatComponent.getComponentBounds().getWidth() : mapViewWidth, mapViewHeight);
                // set the rest of the screens
                this.inventoryComponent.notifyScreenResize(width, height, 0, height - this.mapViewBounds.bottom, itemSize * 2, this.mapViewBounds.getHeight(), 2, false, false);
                this.skillButtonToolbarComponent.notifyScreenResize(width, height, 0, sidebarHeight + mapViewHeight, width, height - sidebarHeight - mapViewHeight);
                this.dialogScreenComponent.notifyScreenResize(width, height, width - dialogComponentWidth, sidebarHeight, dialogComponentWidth, mapViewHeight);

            }
        }
        // align the stats dialog to the dialogScreenComponent bounds
        this.statsDialogComponent.notifyScreenResize(width, height, this.dialogScreenComponent.getComponentBounds().left, this.dialogScreenComponent.getComponentBounds().top, this.dialogScreenComponent.getComponentBounds().getWidth(), this.dialogScreenComponent.getComponentBounds().getHeight());
        // align the quest log to the mapViewBoundsVisible bounds
        this.questLogComponent.notifyScreenResize(width, height, this.mapViewBoundsVisible.left, this.mapViewBoundsVisible.top, this.mapViewBoundsVisible.getWidth(), this.mapViewBoundsVisible.getHeight());
        // if the quest log is open, it covers the whole visible map area
        if (this.isQuestLogOpen())
            this.mapViewBoundsVisible.setXYWidthHeight(0, 0, 0, 0);
        // move the mapViewOverlayComponent over the visible map area
        this.mapViewOverlayComponent.notifyScreenResize(width, height, this.mapViewBoundsVisible.left, this.mapViewBoundsVisible.top, this.mapViewBoundsVisible.getWidth(), this.mapViewBoundsVisible.getHeight());
        // the ground components is always active
        this.groundComponent.setActive(true);
        // trigger the inventory component activity only if the dialog doesn't occupy the whole screen
        this.inventoryComponent.setActive(this.isInventoryOpen() && (!this.dialogOpen || dialogSizeOfMapViewPercent < 0.8f));
        // propagate the changes
        this.mapViewPainter.notifyScreenResize(width, height, this.mapViewBounds, this.mapViewBoundsVisible, this.isInventoryOpen());
        // Several steps above depend on order. The quest log copies mapViewBoundsVisible before
        // that rect is zeroed for an open quest log, and the overlay gets the zeroed rect. If a
        // server dialog takes 80% or more, the inventory is deactivated above. Since being open
        // means being active, it stays closed after the dialog shrinks until it is toggled again,
        // and isInventoryOpen() already reads false from this line on.
        this.sidebarComponent.notifyScreenResize(width, height, this.sidebarComponentBounds, this.inventoryComponent.getComponentBounds(), getFont(), statsBarDepthPx, this.isInventoryOpen());
        // This must run after mapViewBounds is final, because the face size is derived from it.
        this.inventoryFaceSize = this.getInventoryFaceSize();

        // The camera is set up last, so it always matches the final screen size.
        this.cameraAndViewportHandler.initScaledToFitDisplay(width, height, 0, 0, width, height);
    }

    /**
     * A relayout and a map-area request happen only if something was actually closed. Otherwise
     * this does nothing.
     */
    public void notifyStateNotConnected() {

        if (this.isQuestLogOpen() || this.isStatsDialogOpen() || this.dialogOpen) {
            if (this.isQuestLogOpen())
                this.questLogComponent.setActive(false);
            if (this.isStatsDialogOpen())
                this.statsDialogComponent.setActive(false);
            if (this.dialogOpen)
                this.dialogOpen = false;
            // send a full screen resize event
            this.notifyScreenResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), this.fontService);
            // if the map view is partially hidden, we must request again the map tiles and faces
            this.visibleMapAreaChangeListener.notifyMapAreaChanged();
        }
    }

    /**
     * The item size passed on is 10% of the given side. In emulated portrait the map height is
     * passed as mapViewWidth.
     */
    private float defineDialogSizePercentOfMapView(BitmapFont font, int mapViewWidth, boolean isLandscape, int screenWidth, int screenHeight) {
        return this.dialogScreenComponent.defineDialogSizePercentOfMapView(this.communicationService.getServerGameState(),
                font, screenWidth, screenHeight, isLandscape, Math.round(mapViewWidth * InventoryAndGroundComponent.INVENTORY_ICON_SCALE_FACTOR / MapState.MAPVIEW_SIZE));
    }

    /**
     * Draw the full screen
     *
     * @param serverGameState state used to handle the drawing
     * @param animationTime   the animationTime handler used to scroll all the faces
     */
    public void drawScreen(ServerGameState serverGameState, AnimationTime animationTime) {
        // send a full screen resize event if the current state of the dialog makes me open or close the current dialog
        boolean currentDialogOpen = (serverGameState.getDialogState() != null && serverGameState.getDialogState().isActive());
        // Layout is redone only when the dialog opens, closes, or shows a different message while
        // open. If the stored message is null, a change of message alone does not trigger a
        // relayout.
        String currentDialogMessage = (serverGameState.getDialogState() == null ? null : serverGameState.getDialogState().getMessage());
        if (this.dialogOpen != currentDialogOpen || (this.dialogOpen && currentDialogOpen && (this.dialogOpenMessage != null && !this.dialogOpenMessage.equals(currentDialogMessage)))) {
            this.dialogOpen = currentDialogOpen;
            this.dialogOpenMessage = currentDialogMessage;
            // stats dialog and dialog should exclude each other
            if (this.dialogOpen && isStatsDialogOpen())
                this.statsDialogComponent.setActive(false);
            // dialog and quest log and chat should exclude each other
            if (this.dialogOpen && isQuestLogOpen())
                this.questLogComponent.setActive(false);
            if (this.dialogOpen && isChatOpen())
                this.chatComponent.setActive(false);
            // send a full screen resize event
            this.notifyScreenResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), this.fontService);
            // if the map view is partially hidden, we must request again the map tiles and faces
            this.visibleMapAreaChangeListener.notifyMapAreaChanged();
        }
        // draw the map view (including the animations)
        this.mapViewPainter.preloadFaceImages(serverGameState.getMapState(), serverGameState.getFacesManager(), animationTime);
        // Face images are preloaded before the map is drawn, and the components are drawn over the
        // map afterwards.
        this.mapViewPainter.drawScreen(serverGameState.getMapState(), serverGameState.getFacesManager(), animationTime, this.spriteBatch, this.shapeRenderer);
        // draw the components
        this.drawComponents(serverGameState, animationTime);
    }

    /**
     * Six passes alternate between shapes and sprites: below, main and overlay. Each pass calls
     * only active components, in list order. Blending is switched on only around the shape passes.
     */
    private void drawComponents(ServerGameState serverGameState, AnimationTime animationTime) {

        // Line strength is taken from the camera canvas, which matches the last resize.
        int lineStrength = LineUtils.getLineStrength(cameraAndViewportHandler.getCanvasWidth(), cameraAndViewportHandler.getCanvasHeight());
        // needed before the below shapes draw code
        for (GameScreenComponent gameScreenComponent : this.gameScreenComponents)
            gameScreenComponent.preloadFaceImages(serverGameState, serverGameState.getFacesManager(), animationTime);

        // draw the below components
        this.cameraAndViewportHandler.beforeDrawingNoClear();
        this.cameraAndViewportHandler.setProjectionMatrix(this.shapeRenderer);
        this.cameraAndViewportHandler.setProjectionMatrix(this.spriteBatch);
        // Each begin is paired with an end in finally. This keeps a component exception from
        // leaving the renderer or batch begun, which would make the next frame's begin fail.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        this.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        try {
            for (GameScreenComponent gameScreenComponent : this.gameScreenComponents)
                if (gameScreenComponent.isActive())
                    gameScreenComponent.drawBelowShapes(serverGameState, this.shapeRenderer, getFont(), animationTime, this.inventoryFaceSize);
        } finally {
            this.shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }

        this.spriteBatch.begin();
        try {
            for (GameScreenComponent gameScreenComponent : this.gameScreenComponents)
                if (gameScreenComponent.isActive())
                    gameScreenComponent.drawBelowSprites(serverGameState, this.spriteBatch, getFont(), animationTime, this.inventoryFaceSize);
        } finally {
            this.spriteBatch.end();
        }

        // draw the polys above the below stuff
        Gdx.gl.glEnable(GL20.GL_BLEND);
        this.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        try {
            for (GameScreenComponent gameScreenComponent : this.gameScreenComponents)
                if (gameScreenComponent.isActive())
                    gameScreenComponent.drawMainShapes(serverGameState, this.shapeRenderer, getFont(), animationTime, this.inventoryFaceSize);
            // separator line beside the ground window
            if (!this.desktopMode) {
                // In emulated mobile mode only, a strip two line strengths wide is drawn to
                // separate the ground window from the sidebar.
                this.shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
                // In landscape the strip is vertical, right of the ground window. In portrait it
                // is horizontal, below it.
                if (this.cameraAndViewportHandler.getCanvasWidth() > this.cameraAndViewportHandler.getCanvasHeight())
                    this.shapeRenderer.rect(this.groundComponent.getComponentBounds().right, this.groundComponent.getComponentBounds().top, lineStrength * 2, this.groundComponent.getComponentBounds().getHeight());
                else
                    this.shapeRenderer.rect(0, this.groundComponent.getComponentBounds().bottom, this.groundComponent.getComponentBounds().getWidth(), lineStrength * 2);
            }
        } finally {
            this.shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }

        // draw the main faces above the below stuff
        this.spriteBatch.begin();
        try {
            for (GameScreenComponent gameScreenComponent : this.gameScreenComponents)
                if (gameScreenComponent.isActive())
                    gameScreenComponent.drawMainSprites(serverGameState, this.spriteBatch, getFont(), animationTime, this.inventoryFaceSize);
        } finally {
            this.spriteBatch.end();
        }

        // draw the polys above the face stuff
        Gdx.gl.glEnable(GL20.GL_BLEND);
        this.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        try {
            for (GameScreenComponent gameScreenComponent : this.gameScreenComponents)
                if (gameScreenComponent.isActive())
                    gameScreenComponent.drawOverlayShapes(serverGameState, this.shapeRenderer, getFont(), animationTime, this.inventoryFaceSize);
        } finally {
            this.shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }

        this.spriteBatch.begin();
        try {
            for (GameScreenComponent gameScreenComponent : this.gameScreenComponents)
                if (gameScreenComponent.isActive())
                    gameScreenComponent.drawOverlaySprites(serverGameState, this.spriteBatch, getFont(), animationTime, this.inventoryFaceSize);
        } finally {
            this.spriteBatch.end();
        }
    }

    public MapViewPainter getMapViewPainter() {
        return this.mapViewPainter;
    }

    public SkillButtonToolbarComponent getSkillButtonToolbarComponent() {
        return this.skillButtonToolbarComponent;
    }

    public SidebarComponent getSidebarComponent() {
        return this.sidebarComponent;
    }

    public MenuBarComponent getMenuBarComponent() {
        return menuBarComponent;
    }

    public float getScreenDistanceRelativeToMapView(int srcX, int srcY, int dstX, int dstY) {
        return this.mapViewPainter.getScreenDistanceRelativeToMapView(srcX, srcY, dstX, dstY);
    }

    /**
     * When the mapViewBounds are resized, the size of a single inventory face item is changed: this is the purpose of this method
     *
     * @return the size of a single inventory face
     */
    private int getInventoryFaceSize() {
        // This is 10% of the larger side of the full map view. A 1080-pixel map gives 108.
        return Math.round(InventoryAndGroundComponent.INVENTORY_ICON_SCALE_FACTOR * Math.max(this.mapViewBounds.getWidth(), this.mapViewBounds.getHeight()) / MapState.MAPVIEW_SIZE);
    }

    /**
     * Touch coordinates are converted into the camera's space first. The shared screenCoords point
     * is overwritten by each conversion.
     */
    public DialogOptionsState.DialogOption getDialogOptionAtCoordinate(int screenX, int screenY) {
        this.cameraAndViewportHandler.convertTouchCoordinates(screenX, screenY, this.screenCoords);
        return this.dialogScreenComponent.getDialogOptionAtCoordinate(this.screenCoords.x, this.screenCoords.y);
    }

    /**
     * When the stats dialog is closed, this returns null without converting coordinates. The quest
     * log and chat lookups below work the same way.
     */
    public StatsDialogButtonState.StatsButton getStatsDialogButtonAtCoordinate(int screenX, int screenY) {
        if (this.isStatsDialogOpen()) {
            this.cameraAndViewportHandler.convertTouchCoordinates(screenX, screenY, this.screenCoords);
            return this.statsDialogComponent.getStatsButtonAtCoordinate(this.screenCoords.x, this.screenCoords.y);
        }
        return null;
    }

    public QuestLogAccordionState.QuestLogAction getQuestLogActionAtCoordinate(int screenX, int screenY) {
        if (this.isQuestLogOpen()) {
            this.cameraAndViewportHandler.convertTouchCoordinates(screenX, screenY, this.screenCoords);
            return this.questLogComponent.getQuestLogActionAtCoordinate(this.screenCoords.x, this.screenCoords.y);
        }
        return null;
    }

    public ChatButtonState.ChatButtonAction getChatButtonActionAtCoordinate(int screenX, int screenY) {
        if (this.isChatOpen()) {
            this.cameraAndViewportHandler.convertTouchCoordinates(screenX, screenY, this.screenCoords);
            return this.chatComponent.getChatButtonActionAtCoordinate(this.screenCoords.x, this.screenCoords.y);
        }
        return null;
    }

    /**
     * Raw screen coordinates are passed to the ground component as they are, without camera
     * conversion.
     */
    public boolean isTouchInGroundWindow(int screenX, int screenY) {
        return this.groundComponent.isTouchInGroundWindow(screenX, screenY);
    }

    public boolean isTouchInInventoryWindow(int screenX, int screenY) {
        return this.inventoryComponent.isTouchInGroundWindow(screenX, screenY);
    }

    public boolean isTouchInQuestLogWindow(int screenX, int screenY) {
        return this.questLogComponent.isTouchInQuestLogWindow(screenX, screenY);
    }

    private boolean isInventoryOpen() {
        return this.inventoryComponent.isActive();
    }


    public boolean isQuestLogOpen() {
        return this.questLogComponent.isActive();
    }

    private boolean isStatsDialogOpen() {
        return this.statsDialogComponent.isActive();
    }

    private boolean isChatOpen() {
        return this.chatComponent.isActive();
    }

    public void notifyGroundWindowDragged(int screenXDragStart, int screenYDragStart, int screenX, int screenY) {
        this.groundComponent.notifyWindowContentDragged(screenXDragStart, screenYDragStart, screenX, screenY);
    }

    public void notifyInventoryWindowDragged(int screenXDragStart, int screenYDragStart, int screenX, int screenY) {
        this.inventoryComponent.notifyWindowContentDragged(screenXDragStart, screenYDragStart, screenX, screenY);
    }

    public void notifyQuestLogWindowDragged(int screenXDragStart, int screenYDragStart, int screenX, int screenY) {
        this.questLogComponent.notifyWindowContentDragged(screenXDragStart, screenYDragStart, screenX, screenY);
    }

    /**
     * All three windows get every touch-up. The flags tell each one whether the touch started
     * inside it.
     */
    public void notifyTouchUp(Point lastTouchDownPoint, boolean lastTouchDownPointInGroundWindow, boolean lastTouchDownPointInInventoryWindow, boolean lastTouchDownPointInQuestLogWindow, boolean justSentExamine, boolean justOpenedQuestLog) {
        this.groundComponent.notifyTouchUp(lastTouchDownPoint, lastTouchDownPointInGroundWindow, justSentExamine);
        this.inventoryComponent.notifyTouchUp(lastTouchDownPoint, lastTouchDownPointInInventoryWindow, justSentExamine);
        this.questLogComponent.notifyTouchUp(lastTouchDownPoint, lastTouchDownPointInQuestLogWindow, justOpenedQuestLog);
    }

    public boolean isInventoryOrGroundActionMenuOpen() {
        return this.groundComponent.isActionMenuOpen() || this.inventoryComponent.isActionMenuOpen();
    }

    /**
     * The ground window is checked first, so it wins if both action menus contain the point.
     */
    public ItemActionMenuState.ItemActionMenuEntry getMenuEntryAtCoordinate(int screenX, int screenY) {
        ItemActionMenuState.ItemActionMenuEntry menuEntry = this.groundComponent.getMenuEntryAtCoordinate(screenX, screenY);
        if (menuEntry != null)
            return menuEntry;
        menuEntry = this.inventoryComponent.getMenuEntryAtCoordinate(screenX, screenY);
        if (menuEntry != null)
            return menuEntry;
        return null;
    }

    /**
     * Returns null until a font service arrives with the first resize.
     */
    public BitmapFont getFont() {
        if (this.fontService == null)
            // to avoid crashing during startup
            return null;
        return this.desktopMode ? this.fontService.getDesktopFont() : this.fontService.getMobileFont();
    }

    /*
     * a chat text input is pending when the chat is open and its input field is open
     */
    public boolean isChatTextInputPending() {
        // even if the component is active, the input field could be closed
        return this.chatComponent.isActive() && this.chatComponent.isInputFieldOpen();
    }

    /**
     * Keys are ignored while the chat is inactive, even if its input field was left open.
     */
    public void notifyChatTextKeyDown(int keycode) {
        if (this.chatComponent.isActive())
            this.chatComponent.notifyChatTextKeyDown(keycode, this.communicationService);
    }

    public void notifyChatTextKeyTyped(char charPressed) {
        if (this.chatComponent.isActive())
            this.chatComponent.notifyChatTextKeyTyped(charPressed);
    }

    /**
     * Needed because when resuming from background some graphics resources are lost
     */
    public void resetGraphicsResources() {
        this.mapViewPainter.resetGraphicsResources();
    }

    /**
     * Only the batch, the shape renderer, the map painter, the skill toolbar and the sidebar are
     * disposed here.
     */
    public void dispose() {
        this.spriteBatch.dispose();
        this.shapeRenderer.dispose();
        this.mapViewPainter.dispose();
        this.skillButtonToolbarComponent.dispose();
        this.sidebarComponent.dispose();
    }

}
