/*
 * Displays one wrapped message centered in a box, with the text laid out once by init, which must
 * run before drawing. The box height is the wrapped text's height plus one line height. The
 * translucent white background is skipped for the NOT_CONNECTED_TERMS query type.
 */
package com.valvobex.view.query;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.valvobex.communication.QueryTypeId;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.utils.ColorUtils;

public class QueryScreenComponentMessage extends QueryScreenComponent {
    /**
     * White at 70% opacity.
     */
    public static final Color COLOR_BG = ColorUtils.parseColor( "ffffff", 0.7f );
    private final GlyphLayout messageGlyphLayout = new GlyphLayout();

    QueryScreenComponentMessage() {
    }

    /**
     * The extra line of height pads the text, e.g. 40 px of text with a 20 px line height gives 60
     * px, leaving 10 px above and below.
     */
    public void init( String message, int width, BitmapFont font ) {
        messageGlyphLayout.setText( font, message, ColorUtils.COLOR_UI_TEXT_DARKGREY, width, Align.left, true );
        this.height = Math.round( messageGlyphLayout.height + font.getLineHeight() );
        this.width = width;
    }

    @Override
    public void drawBackgroundShapes( ServerGameState serverGameState, ShapeRenderer shapeRenderer, BitmapFont font ) {
        if ( QueryTypeId.NOT_CONNECTED_TERMS != getQueryTypeId() ) {
            shapeRenderer.setColor( COLOR_BG );
            shapeRenderer.rect( bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight() );
        }
    }

    @Override
    public void drawTextAndSprites( ServerGameState serverGameState, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime ) {
        // Centers using the stored width and height rather than the bounds size.
        font.draw( spriteBatch, messageGlyphLayout, bounds.left + Math.round( ( width - messageGlyphLayout.width ) * 0.5f ), bounds.top + Math.round( ( height - messageGlyphLayout.height ) * 0.5f ) );
    }

}
