/*
 * Shows a scrollable terms text read from the internal file terms.txt. The text is loaded lazily
 * and kept once read, so isTextExisting and init can both trigger the read. init must run before
 * drawing, because it wraps the text into the cached layout and gives the scroll controller the
 * content height. The background pass paints a white area and the scrollbar thumb. The text pass
 * draws the layout clipped to the bounds and shifted by the current scroll offset. Vertical drag
 * distances and touch-up events are passed on to the scroll controller.
 */
package com.valvobex.view.query;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.ColorUtils;
import com.valvobex.view.CameraAndViewportHandler;
import com.valvobex.view.events.ScrollStateController;

/**
 * User interface component shown in queries to display the terms of service.
 */
public class QueryScreenComponentTerms extends QueryScreenComponent {

    public static final Logger LOG = LoggerFactory.getLogger(QueryScreenComponentTerms.class);

	public static final String TERMS_FILE_NAME = "terms.txt";
    
    private String text;
    private int faceImageSize;

    private final GlyphLayout messageGlyphLayout;
    private final Rectangle scissors;
    private final Rectangle clipBounds;
    private final CameraAndViewportHandler cameraAndViewportHandler;

    private final ScrollStateController scrollStateController;

    QueryScreenComponentTerms(CameraAndViewportHandler pCameraAndViewportHandler) {
        super();
        cameraAndViewportHandler = pCameraAndViewportHandler;

        messageGlyphLayout = new GlyphLayout();
        scissors = new Rectangle();
        clipBounds = new Rectangle();
        
        scrollStateController = new ScrollStateController();
    }

    private void readTextFromFile() {
        // The file is only read while text is null or empty, so one successful read is reused on
        // later calls. A missing or unreadable file leaves text unchanged, and the read is tried
        // again on the next call.
        if(text == null || text.length() == 0) {
        	final FileHandle handle = Gdx.files.internal(TERMS_FILE_NAME);
        	if(handle.exists()) {
        		try {
        			text = handle.readString("utf-8");
        		}catch(GdxRuntimeException e) {
        			// A read failure is logged rather than thrown, so text stays as it was and
        			// isTextExisting reports false.
        			LOG.error("Could not read terms file '{}': {}", TERMS_FILE_NAME, e.getMessage(), e);        			
        		}
        	}
        }
    }

    public boolean isTextExisting() {
        readTextFromFile();
        return text != null && text.length() > 0;
    }

    /**
     * Initializes this component.
     * @param widthScr Screen coordinates.
     * @param heightScr Screen coordinates.
     */
    public void init(int widthScr, int heightScr, BitmapFont font) {
        width = widthScr;
        height = heightScr;

        // Set to 10% of the screen width and handed to the scroll controller as its third
        // argument; for example, 800 gives 80.
        faceImageSize = Math.round(widthScr * 0.1f);
        final int paddingLeft = getTextPaddingLeft(font);
        final int paddingTop = Math.round(font.getLineHeight() * 0.5f);
        
        readTextFromFile();
        
        // The wrap width leaves three space widths free; for example, a width of 800 with a space
        // advance of 10 gives 770.
        messageGlyphLayout.setText(font, text, ColorUtils.COLOR_UI_TEXT_DARKGREY,
                widthScr - paddingLeft * 3, Align.left, true);

        // The content length is the wrapped text height plus half a line above and half a line
        // below.
        scrollStateController.setContentLength(Math.round(messageGlyphLayout.height + paddingTop * 2),
                heightScr, faceImageSize);
    }

    @Override
    public void drawBackgroundShapes(ServerGameState pServerGameState, ShapeRenderer shapeRenderer, BitmapFont font) {
        shapeRenderer.setColor(Color.WHITE); 
		shapeRenderer.rect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());

        // The bar is two space widths wide, and its padding is 10% of that but at least 1. For
        // example, a space advance of 10 gives a width of 20, a padding of 2 and a body of 16, set
        // 2 pixels in from the right edge.
        final int scrollBarWidth = getTextPaddingLeft(font) * 2;
        final int scrollBarPadding = Math.max(Math.round(scrollBarWidth * 0.1f), 1);
        final int scrollBarBodyWidth = scrollBarWidth - scrollBarPadding * 2;
        final int scrollBarButtonStartScr = scrollStateController.getScrollBarButtonStart(bounds.getHeight());
        final int scrollBarButtonHeightScr = scrollStateController.getScrollBarButtonLength(bounds.getHeight());
        shapeRenderer.setColor(ColorUtils.COLOR_WINDOW_BG);
        shapeRenderer.rect(bounds.right - scrollBarBodyWidth - scrollBarPadding,
                bounds.top + scrollBarButtonStartScr, 
                scrollBarBodyWidth,
                scrollBarButtonHeightScr);
    }
    
    @Override
	public void drawTextAndSprites(ServerGameState gameState, SpriteBatch batch, BitmapFont font, AnimationTime animationTime) {
        final int linePadding = Math.round(font.getLineHeight() * 0.5f);
        
        clipBounds.set(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        cameraAndViewportHandler.calculateScissors(batch, clipBounds, scissors);
        // The flush draws already batched sprites before the clip applies. The flush in finally
        // draws the text while the clip is still active. The finally block also keeps the scissor
        // stack balanced if drawing throws.
        batch.flush();
        ScissorStack.pushScissors(scissors);
        try {
            final int paddingLeft = getTextPaddingLeft(font);
            font.draw(batch, messageGlyphLayout, bounds.left + paddingLeft,
                    bounds.top + linePadding + scrollStateController.getDisplayScrollLength());
        }finally {
            batch.flush();
            ScissorStack.popScissors();
        }
    }
    
    private int getTextPaddingLeft(BitmapFont font) {
        return Math.round(font.getSpaceXadvance());
    }

	public void notifyTemplateDragged(int xPushDownScr, int yPushDownScr, int xCurrentScr, int yCurrentScr) {
        // Only the vertical change counts, taken as push-down y minus current y.
        scrollStateController.notifyWindowContentDragged(yPushDownScr - yCurrentScr);
	}

	public void notifyTouchUp(DarkfireCommunicationService communicationService) {
        scrollStateController.notifyTouchUp();
	}
}
