/*
 * Draws the full-screen query dialog and routes user input to it. Each drawScreen call first works
 * out the pending query type from the server's query state, the connection state and the account
 * settings. It then rebuilds the visible component list for that type, stacks the components
 * vertically and draws them in three passes: filled background shapes, then text and sprites, then
 * overlay shapes. The key and touch callbacks read the same pendingQueryType and the focus flags
 * of the two text fields to pick the component that gets each event. notifyScreenResize must run
 * before the first draw, because it supplies the font service and the window size.
 */
package com.valvobex.view.query;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.communication.CommandToServer;
import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.CommandToServerId;
import com.valvobex.communication.CommandUtils;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.QueryTypeId;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.platformspec.PlatformSpecificService;
import com.valvobex.state.QueryState;
import com.valvobex.state.UserAccountSettings;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.OpenGlUtils;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;
import com.valvobex.view.CameraAndViewportHandler;
import com.valvobex.view.events.QueryButton;
import com.valvobex.view.fonts.FontService;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a query (messages, text fields and buttons) on the game screen.
 */
public class QueryScreenPainter {

    public static final Logger LOG = LoggerFactory.getLogger(QueryScreenPainter.class);
    /**
     * Returned by getMessageString only for NOT_CONNECTED_ASK_RECONNECT.
     */
    private static final String NOT_CONNECTED_QUERY_MESSAGE =
            "The Darkfire RPG server could not be reached. Please make sure your device is connected. If the problem persists, please contact me on http://support-site.example.";
    /**
     * Compared with the device's maximum texture size, so the background image is never loaded on
     * devices that cannot hold a texture this large.
     */
    private static final int BACKGROUND_IMAGE_SIZE = 1024;
    private static final String BACKGROUND_IMAGE_FILE_NAME = "spash_image_bl.png";
    /**
     * Alpha is 0.2, so each of the ten nested ellipses adds a little brightness; the centre is
     * covered by all of them and ends up lightest.
     */
    private static final Color BACKGROUND_OVERLAY_ELLIPSE_COLOR = ColorUtils.parseColor("d4d4d4", 0.2f);

    private final CameraAndViewportHandler cameraAndViewportHandler;
    /**
     * Always has origin (0,0) and the full screen size once notifyScreenResize has run; every
     * width, height and layout fraction in this class is taken from it.
     */
    private final Rect windowBounds;
    /**
     * Assigned only in notifyScreenResize, and getFont dereferences it, so a resize notification
     * must come before the first drawScreen or any font lookup.
     */
    private FontService fontService;

    private final SpriteBatch spriteBatch;
    private final ShapeRenderer shapeRenderer;
    /**
     * Created lazily in drawBackgroundImage and disposed in notifyQueryInactive and dispose, so it
     * is loaded again the next time a query with an image background is drawn.
     */
    private Texture backgroundImageTexture;
    /**
     * Reused output point for converted touch coordinates, shared by getButtonAtCoordinate and
     * notifyTouchDown.
     */
    private final Point screenCoords;

    /**
     * Both inner buttons are handed to the button line and read or change this painter's
     * pendingQueryType when executed.
     */
    private final CreateCharSelectTemplateButton createCharSelectTemplateButton;
    private final CreateCharFinalSubmitButton createCharFinalSubmitButton;

    private final QueryScreenComponentMessage componentMessage;
    private final QueryScreenComponentMessage componentMessage2;
    private final QueryScreenComponentTextField componentTextField1;
    private final QueryScreenComponentTextField componentTextField2;
    private final QueryScreenComponentButtonLine componentButtonLine;
    private final QueryScreenComponentTemplateSelect componentTemplateSelect;
    private final QueryScreenComponentChooseSkillForRune componentChooseSkillForRune;
    private final QueryScreenComponentStart componentStart;
    private final QueryScreenComponentTerms componentTerms;
    private final QueryScreenComponentChoosePlayer componentChoosePlayer;

    /**
     * Rebuilt on every frame by initComponents; its order is both the top-to-bottom layout order
     * and the drawing order.
     */
    private final List<QueryScreenComponent> visibleComponents;
    /**
     * Text fields that the button line receives on each frame; it holds only the first field, or
     * both fields for the two-password queries.
     */
    private final List<TextInputProvider> textInputProviderList;

    /**
     * Null means no query is pending (see isQueryPending). It is set on each drawScreen, switched
     * to CREATE_CHAR_NAME by the template button, and cleared by notifyQueryInactive.
     */
    private QueryTypeId pendingQueryType;
    /**
     * Set only when the on-screen keyboard was opened on a non-desktop device; layoutComponents
     * then uses the visible display height instead of the full window height.
     */
    private boolean onScreenKeyboardVisible;
    private final DarkfireCommunicationService communicationService;
    private PlatformSpecificService platformSpecificService;

    /**
     * Creates the sprite batch and shape renderer, which in libGDX need the GL context, so
     * construction belongs on the rendering thread. The button line gets the two inner buttons,
     * the player chooser and this painter, and the terms component shares this painter's camera
     * handler.
     */
    public QueryScreenPainter(DarkfireCommunicationService communicationService, PlatformSpecificService platformSpecificService) {
        this.communicationService = communicationService;
        this.platformSpecificService = platformSpecificService;
        cameraAndViewportHandler = new CameraAndViewportHandler();
        windowBounds = new Rect();
        spriteBatch = new SpriteBatch();
        shapeRenderer = new ShapeRenderer();

        screenCoords = new Point(0, 0);
        createCharSelectTemplateButton = new CreateCharSelectTemplateButton();
        createCharFinalSubmitButton = new CreateCharFinalSubmitButton();

        componentChoosePlayer = new QueryScreenComponentChoosePlayer();
        componentMessage = new QueryScreenComponentMessage();
        componentMessage2 = new QueryScreenComponentMessage();
        componentTextField1 = new QueryScreenComponentTextField();
        componentTextField2 = new QueryScreenComponentTextField();
        componentButtonLine = new QueryScreenComponentButtonLine(createCharSelectTemplateButton, createCharFinalSubmitButton, componentChoosePlayer, this);
        componentTemplateSelect = new QueryScreenComponentTemplateSelect();
        componentChooseSkillForRune = new QueryScreenComponentChooseSkillForRune();
        componentStart = new QueryScreenComponentStart();
        componentTerms = new QueryScreenComponentTerms(cameraAndViewportHandler);

        textInputProviderList = new ArrayList<>();
        visibleComponents = new ArrayList<>();
        onScreenKeyboardVisible = false;
    }

    /**
     * The camera is set up so the virtual size equals the window size; a 1080x1920 screen gives
     * windowBounds (0,0,1080,1920) and a 1080x1920 viewport at the origin.
     */
    public void notifyScreenResize(int screenWidth, int screenHeight, FontService fontService) {
        this.fontService = fontService;
        windowBounds.setXYWidthHeight(0, 0, screenWidth, screenHeight);
        cameraAndViewportHandler.initScaledToFitDisplay(windowBounds.getWidth(), windowBounds.getHeight(), windowBounds.left, windowBounds.top, windowBounds.getWidth(), windowBounds.getHeight());
    }

    public void drawScreen(ServerGameState serverGameState, AnimationTime animationTime) {
        final QueryState queryState = serverGameState.getQueryState();
        // The returned faces manager is not used here; preloadFaceImages fetches it again.
        serverGameState.getFacesManager();

        // Three cases: while connected with a server query, that query's type is adopted; a
        // LOGIN_EXISTING_ACCOUNT query is adopted even without a running connection; otherwise a
        // client-side NOT_CONNECTED type is chosen from the account settings.
        if ((queryState != null) && serverGameState.isCommunicationThreadRunning()) {
            // do not overwrite if this is the second stage of creating a char
            if (QueryTypeId.CREATE_CHAR_PWD != pendingQueryType && QueryTypeId.CREATE_CHAR_NAME != pendingQueryType) {
                // In case we receive a query from the server
                pendingQueryType = queryState.getQueryTypeId();
            }
        } else if ((queryState != null) && (QueryTypeId.LOGIN_EXISTING_ACCOUNT == queryState.getQueryTypeId())) {
            // In that case we simulate a query from the server
            // letting the user login to the old account or not
            pendingQueryType = queryState.getQueryTypeId();
        } else {
            // not connected and not trying to switch to an existing account

            if (!serverGameState.getUserAccountSettings().isTermsAccepted() && componentTerms.isTextExisting()) {
                // If text for the terms and conditions exists we show them until they are accepted.
                pendingQueryType = QueryTypeId.NOT_CONNECTED_TERMS;
            } else if (serverGameState.getUserAccountSettings().isCreatedNotPersistedOnServer()) {
                // The account is not yet persisted on the server: show the start screen.
                pendingQueryType = QueryTypeId.NOT_CONNECTED_START_SCREEN;
            } else {
                // Try to connect again!
                pendingQueryType = QueryTypeId.NOT_CONNECTED_ASK_RECONNECT;
            }
        }
        // The four queries that start with a focused text field open the keyboard. The flag keeps
        // this to once until notifyQueryInactive hides it again.
        if ((QueryTypeId.LOGIN == pendingQueryType) ||
                (QueryTypeId.WRONG_PWD == pendingQueryType) ||
                (QueryTypeId.LOGIN_EXISTING_ACCOUNT == pendingQueryType) ||
                (QueryTypeId.CREATE_CHAR_PWD == pendingQueryType)) {

            if (!onScreenKeyboardVisible) {
                openOnscreenKeyboardIfNotDesktop();
            }
        }

        // This runs before initComponents rebuilds the list, so it reaches the components that
        // were visible on the previous frame.
        for (QueryScreenComponent component : visibleComponents) {
            component.setQueryTypeId(pendingQueryType);
        }

        // draw the background
        cameraAndViewportHandler.beforeDrawingWithClear(false);
        // Both renderers need the camera projection before anything is drawn this frame.
        cameraAndViewportHandler.setProjectionMatrix(shapeRenderer);
        cameraAndViewportHandler.setProjectionMatrix(spriteBatch);

        // Init each component (and append them to the visible component collection)
        initComponents(queryState, pendingQueryType);

        // Preloading runs after initComponents so that it covers exactly this frame's components.
        preloadFaceImages(serverGameState, animationTime);

        // Layout must follow initialisation because a component's height is only known after its
        // init call.
        layoutComponents();

        // The image is drawn in its own sprite batch before the shape pass, so the ellipses and
        // component shapes end up on top of it.
        drawBackgroundImage(pendingQueryType);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        try {
            // Image-background queries get the translucent ellipses; any other query gets a solid
            // fill, in the window colour for the terms and white otherwise.
            if (isDisplayBackground(pendingQueryType)) {
                drawGreyEllipsesOverImageBackground();
            } else {
                if (QueryTypeId.NOT_CONNECTED_TERMS == pendingQueryType) {
                    shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
                } else {
                    shapeRenderer.setColor(Color.WHITE);
                }
                shapeRenderer.rect(windowBounds.left, windowBounds.top, windowBounds.getWidth(), windowBounds.getHeight());
            }

            // This is needed to enable the semi transparent buttons and components
            Gdx.gl.glEnable(GL20.GL_BLEND);
            // Blending stays on until the finally block, so translucent component backgrounds
            // drawn in this pass blend with the image or fill beneath.
            for (QueryScreenComponent component : visibleComponents) {
                component.drawBackgroundShapes(serverGameState, shapeRenderer, getFont());
            }
        } finally {
            // Ending the renderer in finally keeps it from staying active if a component throws;
            // the next begin call would otherwise fail.
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }

        // The second pass draws text and sprites after all background shapes, so labels are never
        // hidden by the fills.
        spriteBatch.begin();
        try {
            for (QueryScreenComponent component : visibleComponents) {
                BitmapFont font = getFont();
                if (component instanceof QueryScreenComponentTerms) { // the terms are drawn with the desktop font
                    font = fontService.getDesktopFont();
                }
                component.drawTextAndSprites(serverGameState, spriteBatch, font, animationTime);
            }
        } finally {
            spriteBatch.end();
        }

        // The third pass draws overlay shapes above the text, with blending already switched off
        // again.
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        try {
            for (QueryScreenComponent component : visibleComponents) {
                component.drawOverlayShapes(shapeRenderer, getFont());
            }
        } finally {
            shapeRenderer.end();
        }
    }

    /**
     * Each ellipse is inset by a further 5% of the window width and height on every side. For a
     * 1000x2000 window, i=0 covers the whole window, i=3 is inset 150 and 300 (700x1400), and i=9
     * is inset 450 and 900 (100x200).
     */
    private void drawGreyEllipsesOverImageBackground() {
        shapeRenderer.setColor(BACKGROUND_OVERLAY_ELLIPSE_COLOR);
        for (int i = 0; i < 10; i++) {
            // The 5% step is rounded before the multiplication by i, so every ring is inset by the
            // same whole number of pixels.
            int paddingTop = Math.round(windowBounds.getHeight() * 0.05f) * i;
            int paddingLeft = Math.round(windowBounds.getWidth() * 0.05f) * i;

            shapeRenderer.ellipse(windowBounds.left + paddingLeft,
                    windowBounds.top + paddingTop,
                    windowBounds.getWidth() - paddingLeft * 2,
                    windowBounds.getHeight() - paddingTop * 2);
        }
    }

    /**
     * The texture is large, so it is only loaded if the maximum texture size
     * of the device is big enough.
     */
    private void drawBackgroundImage(QueryTypeId queryTypeId) {

        if (isDisplayBackground(queryTypeId) && (OpenGlUtils.getMaxTextureSize() >= BACKGROUND_IMAGE_SIZE)) {
            // Loaded only once; later frames reuse the texture until notifyQueryInactive or
            // dispose frees it.
            if (backgroundImageTexture == null) {
                backgroundImageTexture = new Texture(Gdx.files.internal(BACKGROUND_IMAGE_FILE_NAME));
                backgroundImageTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }

            spriteBatch.begin();
            try {
                // A centred source rectangle with the window's aspect ratio is cut from the
                // texture so the image fills the window without stretching. For a 1024x1024
                // texture and a 1920x1080 window: sourceHeight = 1024*1080/1920 = 576, sourceTop =
                // (1024-576)/2 = 224, sourceWidth = 1024 and sourceLeft = 0.
                final int sourceHeight = (windowBounds.getWidth() < windowBounds.getHeight()) ?
                        backgroundImageTexture.getHeight() :
                        Math.round((backgroundImageTexture.getWidth() * windowBounds.getHeight()) / windowBounds.getWidth());
                final int sourceTop = Math.round((backgroundImageTexture.getHeight() - sourceHeight) * 0.5f);
                final int sourceWidth = (windowBounds.getWidth() > windowBounds.getHeight()) ?
                        backgroundImageTexture.getWidth() :
                        Math.round((backgroundImageTexture.getHeight() * windowBounds.getWidth()) / windowBounds.getHeight());
                final int sourceLeft = Math.round((backgroundImageTexture.getWidth() - sourceWidth) * 0.5f);

                spriteBatch.draw(backgroundImageTexture,
                        windowBounds.left,
                        windowBounds.top,
                        windowBounds.getWidth(),
                        windowBounds.getHeight(),
                        sourceLeft,
                        sourceTop,
                        sourceWidth,
                        sourceHeight,
                        false, true);
            } finally {
                spriteBatch.end();
            }
        }
    }

    /**
     * Lists the queries drawn over the background image; drawScreen gives every other query a
     * solid fill.
     */
    private boolean isDisplayBackground(QueryTypeId queryType) {
        return (QueryTypeId.LOGIN == queryType)
                || (QueryTypeId.WRONG_PWD == queryType)
                || (QueryTypeId.CREATE_CHAR == queryType)
                || (QueryTypeId.NOT_CONNECTED_START_SCREEN == queryType)
                || (QueryTypeId.CHOOSE_PLAYER_TO_LOGIN == queryType)
                || (QueryTypeId.LOGIN_EXISTING_ACCOUNT == queryType);
    }

    /**
     * Most components get 70% of the window width; the message in the two character-creation
     * stages gets 80% so that its longer instructions fit.
     */
    private void initComponents(QueryState queryState, QueryTypeId queryTypeId) {
        final int defaultComponentWidth = Math.round(windowBounds.getWidth() * 0.7f);
        final String message = getMessageString(queryState, queryTypeId);
        if ((QueryTypeId.CREATE_CHAR_PWD == queryTypeId) || (QueryTypeId.CREATE_CHAR_NAME == queryTypeId)) {
            componentMessage.init(message, Math.round(windowBounds.getWidth() * 0.8f), getFont());
        } else {
            componentMessage.init(message, defaultComponentWidth, getFont());
        }
        // The provider list is rebuilt on every frame. The second field is handed to the button
        // line for the two queries that show it, LOGIN_EXISTING_ACCOUNT and CREATE_CHAR_PWD.
        textInputProviderList.clear();
        textInputProviderList.add(componentTextField1);
        if ((QueryTypeId.LOGIN_EXISTING_ACCOUNT == queryTypeId) || (QueryTypeId.CREATE_CHAR_PWD == queryTypeId)) {
            textInputProviderList.add(componentTextField2);
        }
        // The button line is 10% of the window height tall, and its buttons are added below on
        // every frame according to the query type.
        componentButtonLine.init(queryTypeId, textInputProviderList, defaultComponentWidth, Math.round(windowBounds.getHeight() * 0.1f));

        // Each label is added with a number that differs between the buttons of one query; every
        // Cancel button here uses 0.
        if ((QueryTypeId.YES_NO == queryTypeId) || (QueryTypeId.YES_NO_NEW_ACCOUNT == queryTypeId)) {
            componentButtonLine.addButton("Yes", 1);
            componentButtonLine.addButton("No", 2);
        } else if (QueryTypeId.LOGIN == queryTypeId) {
            componentButtonLine.addButton("Create New", 1);
            componentButtonLine.addButton("Login", 2);
        } else if (QueryTypeId.LOGIN_EXISTING_ACCOUNT == queryTypeId) {
            componentButtonLine.addButton("Login", 1);
            componentButtonLine.addButton("Cancel", 0, QueryScreenButtonStyle.DISCOURAGED);
        } else if (QueryTypeId.NOT_CONNECTED_ASK_RECONNECT == queryTypeId) {
            componentButtonLine.addButton("Try to Connect Again", 1);
        } else if (QueryTypeId.WRONG_PWD == queryTypeId) {
            componentButtonLine.addButton("Submit", 1);
        } else if (QueryTypeId.CREATE_CHAR == queryTypeId) {
            // pendingQueryType is CREATE_CHAR only when the current queryState supplied it in
            // drawScreen, so queryState is not null here.
            componentTemplateSelect.init(queryState.getQueryCharCreationInfo(), defaultComponentWidth, getFont());
            componentButtonLine.addButton(componentTemplateSelect.getButtonText(), 1);
        } else if ((QueryTypeId.CREATE_CHAR_PWD == queryTypeId) || (QueryTypeId.CREATE_CHAR_NAME == queryTypeId)) {
            componentButtonLine.addButton("OK", 1);
            componentButtonLine.addButton("Cancel", 0, QueryScreenButtonStyle.DISCOURAGED);
        } else if (QueryTypeId.CHOOSE_SKILL_FOR_RUNE == queryTypeId) {
            componentButtonLine.addButton("Cancel", 0);
        } else if (QueryTypeId.CHOOSE_PLAYER_TO_LOGIN == queryTypeId) {
            componentButtonLine.addButton("Create New Character", 1);
            // The label shows what the button will do: it reads Disable Delete while the player
            // chooser is in delete mode, and Delete otherwise.
            componentButtonLine.addButton(
                    componentChoosePlayer.isDeleteMode() ? "Disable Delete" : "Delete", 2, QueryScreenButtonStyle.DISCOURAGED);
        } else if (QueryTypeId.NOT_CONNECTED_TERMS == queryTypeId) {
            componentButtonLine.addButton("Accept Terms", 1);
        } else if (QueryTypeId.NOT_CONNECTED_START_SCREEN == queryTypeId) {
            // No Buttons needed
        } else {
            componentButtonLine.addButton("OK", 1);
        }

        // What is added here sets the vertical order: the message or the template selector comes
        // first, then any fields or other widget, and the button line last.
        visibleComponents.clear();
        if (QueryTypeId.CREATE_CHAR == queryTypeId) {
            visibleComponents.add(componentTemplateSelect);
        } else {
            // Message
            visibleComponents.add(componentMessage);
        }
        // Text field
        if (QueryTypeId.CREATE_CHAR_PWD == queryTypeId) {
            final int maxInputLength = 24;
            componentTextField1.init(queryTypeId, defaultComponentWidth, maxInputLength, getFont());
            visibleComponents.add(componentTextField1);
            componentTextField2.init(queryTypeId, defaultComponentWidth, maxInputLength, getFont());
            visibleComponents.add(componentTextField2);
        } else if (QueryTypeId.LOGIN_EXISTING_ACCOUNT == queryTypeId) {
            final int maxInputLength = 24;
            // Focus goes to the first field only when neither field has it, so a focus moved to
            // the second field by Tab or touch survives the per-frame rebuild.
            if (!componentTextField1.isListenForEvents() && !componentTextField2.isListenForEvents()) {
                componentTextField1.setListenForEvents(true);
            }
            componentTextField1.init(queryTypeId, defaultComponentWidth, maxInputLength, getFont());
            visibleComponents.add(componentTextField1);
            // The second message labels the password field between the two text fields.
            componentMessage2.init("Password:", defaultComponentWidth, getFont());
            visibleComponents.add(componentMessage2);
            componentTextField2.init(queryTypeId, defaultComponentWidth, maxInputLength, getFont());
            visibleComponents.add(componentTextField2);
        } else if ((QueryTypeId.LOGIN == queryTypeId) || (QueryTypeId.WRONG_PWD == queryTypeId)) {
            // The login name accepts up to 16 characters, and the WRONG_PWD retry accepts up to
            // 20.
            final int maxInputLength = (QueryTypeId.LOGIN == queryTypeId) ? 16 : 20;
            componentTextField1.setListenForEvents(true);
            componentTextField1.init(queryTypeId, defaultComponentWidth, maxInputLength, getFont());
            visibleComponents.add(componentTextField1);
        } else if (QueryTypeId.TEXT_INPUT_ONLY == queryTypeId) {
            final int maxInputLength = 24;
            componentTextField1.setListenForEvents(true);
            componentTextField1.init(queryTypeId, defaultComponentWidth, maxInputLength, getFont());
            visibleComponents.add(componentTextField1);
        } else if (QueryTypeId.CREATE_CHAR_NAME == queryTypeId) {
            final int maxInputLength = UserAccountSettings.MAX_PLAYER_NAME_LENGTH;
            componentTextField1.setListenForEvents(true);
            componentTextField1.init(queryTypeId, defaultComponentWidth, maxInputLength, getFont());
            visibleComponents.add(componentTextField1);
        } else if (QueryTypeId.CHOOSE_SKILL_FOR_RUNE == queryTypeId) {
            // The rune skill chooser uses 90% of the width and 25% of the height, wider than the
            // default 70%.
            componentChooseSkillForRune.init(Math.round(windowBounds.getWidth() * 0.9f), Math.round(windowBounds.getHeight() * 0.25f));
            visibleComponents.add(componentChooseSkillForRune);
        } else if (QueryTypeId.CHOOSE_PLAYER_TO_LOGIN == queryTypeId) {
            componentChoosePlayer.init(defaultComponentWidth, Math.round(windowBounds.getHeight() * 0.6f));
            visibleComponents.add(componentChoosePlayer);
        } else if (QueryTypeId.NOT_CONNECTED_START_SCREEN == queryTypeId) {
            componentStart.init(defaultComponentWidth, Math.round(windowBounds.getHeight() * 0.6f), getFont());
            visibleComponents.add(componentStart);
        } else if (QueryTypeId.NOT_CONNECTED_TERMS == queryTypeId) {
            // The terms use the full width, 65% of the height and the desktop font, which
            // drawScreen also passes when drawing them.
            componentTerms.init(windowBounds.getWidth(), Math.round(windowBounds.getHeight() * 0.65f), fontService.getDesktopFont());
            visibleComponents.add(componentTerms);
        }
        // The start screen gets no buttons from the chain above, so its button line is left out of
        // the layout.
        if (QueryTypeId.NOT_CONNECTED_START_SCREEN != queryTypeId) {
            // Button bar
            visibleComponents.add(componentButtonLine);
        }
    }

    /**
     * Whitespace is what remains of the usable height after all components. 15% of it becomes the
     * gap between neighbours, and the rest is split evenly above and below. For a usable height of
     * 1000 and heights 100, 80 and 120, whitespace is 700 and the gap is 105. The top padding is
     * (700-210)/2 = 245, giving origins 245, 450 and 635, and 245 pixels are left below.
     */
    private void layoutComponents() {
        final int usableDisplayHeight;
        if (onScreenKeyboardVisible) {
            // With the keyboard open, only the visible display height is used, unless it reports
            // 10% of the window or less.
            if (platformSpecificService.getVisibleDisplayHeight() > Math.round(windowBounds.getHeight() * 0.10f)) {
                usableDisplayHeight = platformSpecificService.getVisibleDisplayHeight();
            } else {
                // It is quite unusual for the keyboard to have a height below 10%
                usableDisplayHeight = windowBounds.getHeight();
            }
        } else {
            usableDisplayHeight = windowBounds.getHeight();
        }

        // First calc the vertical padding (whitespace distribution)
        final float verticalPaddingWhitespacePercent = 0.15f;
        int sumOfAllComponentHeights = 0;
        for (QueryScreenComponent component : visibleComponents) {
            sumOfAllComponentHeights += component.getHeight();
        }
        // When the components are taller than the usable height this goes negative, and the gap
        // and top padding become negative too, so components overlap.
        final int sumOfAllWhitespaceHeight = usableDisplayHeight - sumOfAllComponentHeights;
        final int verticalPadding = Math.round(sumOfAllWhitespaceHeight * verticalPaddingWhitespacePercent);
        final int topVertPadding = Math.round((sumOfAllWhitespaceHeight - verticalPadding * (visibleComponents.size() - 1)) * 0.5f);
        int topOrigin = topVertPadding;
        for (QueryScreenComponent component : visibleComponents) {
            // Each component is centred horizontally; for a 1000-wide window, a 700-wide component
            // starts at x=150.
            component.setOrigin(Math.round((windowBounds.getWidth() - component.getWidth()) * 0.5f),
                    topOrigin,
                    windowBounds.getWidth(),
                    windowBounds.getHeight());
            topOrigin += component.getHeight() + verticalPadding;
        }
    }

    /**
     * Client-side query types get fixed texts; any other type shows the server's query text, or
     * the literal "<empty>" when that text is null.
     */
    private String getMessageString(QueryState queryState, QueryTypeId queryTypeId) {
        final String message;

        if (QueryTypeId.NOT_CONNECTED_START_SCREEN == queryTypeId) {
            message = "Welcome to the Darkfire RPG";
        } else if (QueryTypeId.NOT_CONNECTED_TERMS == queryTypeId) {
            message = "Darkfire RPG - Terms and Conditions";
        } else if (QueryTypeId.NOT_CONNECTED_ASK_RECONNECT == queryTypeId) {
            message = NOT_CONNECTED_QUERY_MESSAGE;
        } else if (QueryTypeId.CREATE_CHAR_NAME == queryTypeId) {
            message = "What is your name?\nPlease choose a name that fits with a medieval fantasy setting:";
        } else if (QueryTypeId.CREATE_CHAR_PWD == queryTypeId) {
            message = "Set your Password:\nChoose five characters or more. Please retype your password in the field below.";
        } else {
            final String queryText = queryState.getQueryText();
            message = queryText == null ? "<empty>" : queryText;
        }
        return message;
    }

    /**
     * Touch coordinates are converted into the camera's space first. Component-specific buttons of
     * the template selector, start screen or player chooser are tried before the shared button
     * line, so they win where the two overlap.
     */
    private QueryButton getButtonAtCoordinate(int x, int y) {
        if (isQueryPending()) {
            cameraAndViewportHandler.convertTouchCoordinates(x, y, screenCoords);

            // Check the component specific buttons first
            if ((QueryTypeId.CREATE_CHAR == pendingQueryType)) {
                final QueryButton templateButton = componentTemplateSelect.getButtonAtCoordinate(screenCoords.x, screenCoords.y);
                if (templateButton != null) {
                    return templateButton;
                }
            } else if (QueryTypeId.NOT_CONNECTED_START_SCREEN == pendingQueryType) {
                final QueryButton queryButton = componentStart.getButtonAtCoordinate(screenCoords.x, screenCoords.y);
                if (queryButton != null) {
                    return queryButton;
                }

            } else if (QueryTypeId.CHOOSE_PLAYER_TO_LOGIN == pendingQueryType) {
                final QueryButton queryButton = componentChoosePlayer.getButtonAtCoordinate(screenCoords.x, screenCoords.y);
                if (queryButton != null) {
                    return queryButton;
                }
            }
            return componentButtonLine.getButtonAtCoordinate(screenCoords.x, screenCoords.y);
        }
        // no button found
        return null;
    }

    public boolean isQueryPending() {
        return (pendingQueryType != null);
    }

    /**
     * @param keyCode will be treated specially in case it originates from the enter or tab key.
     */
    public void notifyKeyDown(int keyCode, DarkfireCommunicationService communicationService) {
        // Enter or Tab submits the name in the CREATE_CHAR_NAME stage and switches fields in
        // LOGIN_EXISTING_ACCOUNT. Any other key goes to the focused text field, with the first
        // field checked first.
        if (isQueryPending()) {
            if ((QueryTypeId.CREATE_CHAR_NAME == pendingQueryType) && ((Input.Keys.ENTER == keyCode) || (Input.Keys.TAB == keyCode))) {
                // Fire OK
                createCharFinalSubmitButton.executeButton(communicationService);
            } else if ((QueryTypeId.LOGIN_EXISTING_ACCOUNT == pendingQueryType) && ((Input.Keys.ENTER == keyCode)
                    || (Input.Keys.TAB == keyCode))) {
                // Move focus to the other text input field if it is still empty
                if (componentTextField1.isListenForEvents() && componentTextField2.isTextInputEmpty()) {
                    // Focus moves only towards an empty field; if both fields hold text, Enter or
                    // Tab leaves the focus where it is.
                    componentTextField1.setListenForEvents(false);
                    componentTextField2.setListenForEvents(true);
                } else if (componentTextField2.isListenForEvents() && componentTextField1.isTextInputEmpty()) {
                    componentTextField1.setListenForEvents(true);
                    componentTextField2.setListenForEvents(false);
                }
            } else if (componentTextField1.isListenForEvents()) {
                componentTextField1.notifyKeyDown(keyCode, communicationService);
            } else if (componentTextField2.isListenForEvents()) {
                componentTextField2.notifyKeyDown(keyCode, communicationService);
            }
        }
    }

    /**
     * @param keyCharacter is passed to the text field that currently listens for events.
     */
    public void notifyKeyTyped(char keyCharacter, DarkfireCommunicationService communicationService) {
        // Typed characters go only to the field that has focus; with neither field focused they
        // are dropped.
        if (isQueryPending()) {
            if (componentTextField1.isListenForEvents()) {
                componentTextField1.notifyKeyTyped(keyCharacter, communicationService);
            } else if (componentTextField2.isListenForEvents()) {
                componentTextField2.notifyKeyTyped(keyCharacter, communicationService);
            }
        }
    }

    /**
     * Drags are passed on in raw screen coordinates, and only the template selector and the terms
     * react to them.
     */
    public void notifyTouchDragged(int screenXScr, int screenYSrc, int screenXDst, int screenYDst) {
        if (isQueryPending()) {
            if (QueryTypeId.CREATE_CHAR == pendingQueryType) {
                componentTemplateSelect.notifyTemplateDragged(screenXScr, screenYSrc, screenXDst, screenYDst);
            } else if (QueryTypeId.NOT_CONNECTED_TERMS == pendingQueryType) {
                componentTerms.notifyTemplateDragged(screenXScr, screenYSrc, screenXDst, screenYDst);
            }
        }
    }

    /**
     * Notify of a user press event. On non-desktop devices this also
     * opens the on-screen keyboard if necessary.
     *
     * @param x is the screen coordinate.
     * @param y is the screen coordinate.
     */
    public void notifyTouchDown(int x, int y) {
        if (isQueryPending()) {
            // In the two-field queries a touch on a field gives it focus, takes focus from the
            // other field and opens the keyboard; touches elsewhere leave the focus unchanged.
            if ((QueryTypeId.CREATE_CHAR_PWD == pendingQueryType) || (QueryTypeId.LOGIN_EXISTING_ACCOUNT == pendingQueryType)) {
                cameraAndViewportHandler.convertTouchCoordinates(x, y, screenCoords);
                if (componentTextField1.isPointInTouchRange(screenCoords.x, screenCoords.y)) {
                    componentTextField1.setListenForEvents(true);
                    componentTextField2.setListenForEvents(false);
                    openOnscreenKeyboardIfNotDesktop();
                } else if (componentTextField2.isPointInTouchRange(screenCoords.x, screenCoords.y)) {
                    componentTextField1.setListenForEvents(false);
                    componentTextField2.setListenForEvents(true);
                    openOnscreenKeyboardIfNotDesktop();
                }
            } else if ((QueryTypeId.LOGIN == pendingQueryType)
                    || (QueryTypeId.WRONG_PWD == pendingQueryType)
                    || (QueryTypeId.CREATE_CHAR_NAME == pendingQueryType)) {
                // The single-field queries only ever give focus to the first field.
                cameraAndViewportHandler.convertTouchCoordinates(x, y, screenCoords);
                if (componentTextField1.isPointInTouchRange(screenCoords.x, screenCoords.y)) {
                    componentTextField1.setListenForEvents(true);
                    openOnscreenKeyboardIfNotDesktop();
                }
            } else if (QueryTypeId.CHOOSE_SKILL_FOR_RUNE == pendingQueryType) {
                // The rune chooser gets the raw screen coordinates and the communication service
                // passed in at construction.
                componentChooseSkillForRune.notifyTouchDown(x, y, communicationService);
            }
            // Every visible component records the raw press position; notifyTouchUp and
            // notifyQueryInactive reset it to (-1,-1).
            for (QueryScreenComponent component : visibleComponents) {
                component.setUserPressingDown(x, y);
            }
        }
    }

    /**
     * On desktop nothing happens and the flag stays false, so layoutComponents keeps using the
     * full window height.
     */
    private void openOnscreenKeyboardIfNotDesktop() {
        if (Application.ApplicationType.Desktop != Gdx.app.getType()) {
            Gdx.input.setOnscreenKeyboardVisible(true);
            onScreenKeyboardVisible = true;
        }
    }

    /**
     * The button hit test uses the point where the touch started, not where it ended, so a press
     * that begins on a button fires it on release.
     */
    public void notifyTouchUp(Point pointOfInitialTouchDown) {
        if (isQueryPending()) {
            if (QueryTypeId.CREATE_CHAR == pendingQueryType) {
                // The drag-aware components finish their gesture before the button hit test runs.
                componentTemplateSelect.notifyTouchUp(communicationService);
            } else if (QueryTypeId.NOT_CONNECTED_TERMS == pendingQueryType) {
                componentTerms.notifyTouchUp(communicationService);
            }
            final QueryButton queryButton = getButtonAtCoordinate(pointOfInitialTouchDown.getX(), pointOfInitialTouchDown.getY());
            if (queryButton != null) {
                queryButton.executeButton(communicationService);
            }
        }

        // The press state is cleared even when no query is pending, so no component keeps drawing
        // a stale press.
        for (QueryScreenComponent component : visibleComponents) {
            component.setUserPressingDown(-1, -1);
        }
    }

    private void preloadFaceImages(ServerGameState serverGameState, AnimationTime animationTime) {
        // Preloading is skipped when no query is pending or no game state is given.
        if (isQueryPending() && (serverGameState != null)) {
            for (QueryScreenComponent component : visibleComponents) {
                component.preloadFaceImages(serverGameState, serverGameState.getFacesManager(), animationTime);
            }
        }
    }

    /**
     * After this, drawScreen chooses the query type afresh on its next call. The keyboard flag
     * resets, and the background texture is freed here and loaded again when needed.
     */
    public void notifyQueryInactive() {
        if (isQueryPending()) {
            pendingQueryType = null;

            componentTextField1.notifyQueryInactive();
            componentTextField2.notifyQueryInactive();
            componentTemplateSelect.notifyQueryInactive();
            componentChoosePlayer.notifyQueryInactive();

            for (QueryScreenComponent component : visibleComponents) {
                component.setUserPressingDown(-1, -1);
            }
        }
        // The keyboard is hidden whether or not a query was pending, as long as this painter
        // opened it.
        if (onScreenKeyboardVisible) {
            Gdx.input.setOnscreenKeyboardVisible(false);
            onScreenKeyboardVisible = false;
        }

        if (backgroundImageTexture != null) {
            backgroundImageTexture.dispose();
            backgroundImageTexture = null;
        }
    }

    /**
     * Depends on fontService, which is only set in notifyScreenResize.
     */
    public BitmapFont getFont() {
        return fontService.getMobileFont();
    }

    /**
     * Frees the GL resources created in the constructor and the background texture if it is
     * loaded.
     */
    public void dispose() {
        spriteBatch.dispose();
        shapeRenderer.dispose();
        if (backgroundImageTexture != null) {
            backgroundImageTexture.dispose();
            backgroundImageTexture = null;
        }
    }

    /**
     * Ends the template step of character creation without asking the server. Setting
     * pendingQueryType to CREATE_CHAR_NAME makes drawScreen keep that stage and show the name
     * field, prefilled with the suggested name when a query state exists. It also enqueues a
     * KEEP_ALIVE command without data.
     */
    public class CreateCharSelectTemplateButton implements QueryButton {

        private final Rect buttonBounds;

        CreateCharSelectTemplateButton() {
            buttonBounds = new Rect();
        }

        @Override
        public void executeButton(DarkfireCommunicationService communicationService) {
            // Does nothing outside the CREATE_CHAR query, so a stale press in another stage cannot
            // switch stages.
            if (QueryTypeId.CREATE_CHAR == pendingQueryType) {
                final QueryState queryState = communicationService.getServerGameState().getQueryState();

                pendingQueryType = QueryTypeId.CREATE_CHAR_NAME;
                // Open the second stage text input field asking for the name of the character
                componentTextField1.setListenForEvents(true);
                if (queryState != null) {
                    componentTextField1.setTextInput(queryState.getQueryCharCreationInfo().getSuggestedName());
                }

                // Send a keep alive command to the server
                CommandToServer command = CommandToServerBuilder.createCommandWithoutData(CommandToServerId.KEEP_ALIVE);
                communicationService.enqueueCommandToSend(command);
            }
        }

        public void setButtonBounds(Rect buttonBounds) {
            this.buttonBounds.set(buttonBounds);
        }

        @Override
        public Rect getButtonBounds() {
            return buttonBounds;
        }
    }

    /**
     * Submits the character: only in the CREATE_CHAR_NAME stage, it builds the reply from the
     * first text field's input and the template chosen earlier, then enqueues it. notifyKeyDown
     * fires it for Enter or Tab in that stage as well.
     */
    public class CreateCharFinalSubmitButton implements QueryButton {

        private final Rect buttonBounds;

        CreateCharFinalSubmitButton() {
            buttonBounds = new Rect();
        }

        @Override
        public void executeButton(DarkfireCommunicationService communicationService) {
            if (QueryTypeId.CREATE_CHAR_NAME == pendingQueryType) {
                // Submit the new character name and the selected template back to the server
                // to create a character
                final String charName = componentTextField1.getTextInput();
                // The template selector still holds the choice from the CREATE_CHAR stage, because
                // its notifyQueryInactive is not called between the two stages.
                final int selectedTemplate = componentTemplateSelect.getSelectedTemplate();
                final CommandToServer commandToServer = CommandUtils.createReplyCreateCharCommand(selectedTemplate, charName);
                communicationService.enqueueCommandToSend(commandToServer);
            }
        }

        public void setButtonBounds(Rect buttonBounds) {
            this.buttonBounds.set(buttonBounds);
        }

        @Override
        public Rect getButtonBounds() {
            return buttonBounds;
        }
    }

}
