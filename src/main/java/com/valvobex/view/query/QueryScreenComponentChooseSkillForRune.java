/*
 * Shows the player's skills as a grid of face icons and turns a touch on an icon into a USE_RUNE
 * command that applies the rune held in the query state to that skill. Both draw passes go through
 * drawSkillIconButtons, which draws shadows when given only a shape renderer and face images when
 * given a sprite batch and an animation time. IconLayoutMeasures derives the icon size and column
 * count from the skill count and the component size. notifyTouchDown recomputes the same layout so
 * its hit test matches what was drawn.
 */
package com.valvobex.view.query;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.CommandToServerId;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.FacesManager;
import com.valvobex.state.PlayerSkill;
import com.valvobex.state.PlayerSkillState;
import com.valvobex.state.QueryState;
import com.valvobex.utils.LineUtils;
import com.valvobex.utils.Rect;

import java.util.List;

public class QueryScreenComponentChooseSkillForRune extends QueryScreenComponent {
    private final Rect destRect = new Rect();
    /**
     * Recomputed on each draw and touch from the current skill list, so a change in skill count
     * takes effect at once.
     */
    private final IconLayoutMeasures iconLayoutMeasures = new IconLayoutMeasures();


    public void init( int width, int height ) {
        this.height = height;
        this.width = width;
    }


    @Override
    public void drawBackgroundShapes( ServerGameState serverGameState, ShapeRenderer shapeRenderer, BitmapFont font ) {
        // Passing null for the sprite batch and the animation time selects the shadow-only branch.
        drawSkillIconButtons( serverGameState, null, shapeRenderer, null );
    }

    @Override
    public void drawTextAndSprites( ServerGameState serverGameState, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime ) {
        drawSkillIconButtons( serverGameState, spriteBatch, null, animationTime );
    }

    /**
     * The early returns for missing state or an empty list keep setIconLayoutMeasures from
     * dividing by a zero skill count.
     */
    void drawSkillIconButtons( ServerGameState serverGameState, SpriteBatch spriteBatch, ShapeRenderer shapeRenderer, AnimationTime animationTime ) {
        if ( serverGameState == null ) {
            return;
        }
        final PlayerSkillState playerSkillState = serverGameState.getPlayerSkillState();
        if ( playerSkillState == null ) {
            return;
        }
        final List<PlayerSkill> playerSkills = playerSkillState.getSkills();
        if ( playerSkills == null || playerSkills.isEmpty() ) {
            return;
        }

        iconLayoutMeasures.setIconLayoutMeasures( playerSkills );
        final FacesManager facesManager = serverGameState.getFacesManager();
        // Insets each icon by about 3% of its size, rounded up, e.g. a 64 px icon gets 2 px (ceil
        // of 1.92).
        final int padding = (int) Math.ceil( iconLayoutMeasures.iconSize * 0.03f );

        int i = 0;
        for ( PlayerSkill skill : playerSkills ) {
            final int faceId = skill.getFace();
            iconLayoutMeasures.setRectToIconPosition( destRect, i );
            destRect.top += padding;
            destRect.left += padding;
            destRect.bottom -= padding;
            destRect.right -= padding;

            // The sprite branch wins when both renderers are given; if neither is usable, nothing
            // is drawn.
            if ( spriteBatch != null && animationTime != null ) {
                facesManager.drawFaceImage( spriteBatch, faceId, destRect, animationTime );
            } else if ( shapeRenderer != null ) {
                LineUtils.drawClickableShadow( shapeRenderer, destRect );
            }

            i++;
        }
    }


    @Override
    public void preloadFaceImages( ServerGameState serverGameState, FacesManager facesManager, AnimationTime animationTime ) {
        if ( serverGameState == null || facesManager == null ) {
            return;
        }
        final PlayerSkillState playerSkillState = serverGameState.getPlayerSkillState();
        if ( playerSkillState == null ) {
            return;
        }
        final List<PlayerSkill> playerSkills = playerSkillState.getSkills();
        if ( playerSkills == null ) {
            return;
        }
        for ( final PlayerSkill skill : playerSkills ) {
            facesManager.loadImageIfMissing( skill.getFace(), animationTime );
        }
    }

    /**
     * Hit-testing uses the unpadded cells, so a touch in an icon's padding still selects it, and
     * every matching cell sends a command.
     */
    public void notifyTouchDown( int x, int y, DarkfireCommunicationService darkfireCommunicationService ) {
        final ServerGameState serverGameState = darkfireCommunicationService.getServerGameState();
        if ( serverGameState == null ) {
            return;
        }
        final PlayerSkillState playerSkillState = serverGameState.getPlayerSkillState();
        if ( playerSkillState == null ) {
            return;
        }
        final List<PlayerSkill> playerSkills = playerSkillState.getSkills();
        if ( playerSkills == null || playerSkills.isEmpty() ) {
            return;
        }

        iconLayoutMeasures.setIconLayoutMeasures( playerSkills );

        int i = 0;
        for ( PlayerSkill skill : playerSkills ) {
            iconLayoutMeasures.setRectToIconPosition( destRect, i );
            if ( destRect.isPointInside( x, y ) ) {
                sendUseRuneCommand( darkfireCommunicationService, serverGameState, skill );
            }
            i++;
        }
    }

    /**
     * The payload is two ints, the rune object id written as an int and then the skill id,
     * matching the 8 bytes reserved. Nothing is sent when there is no query state.
     */
    void sendUseRuneCommand( DarkfireCommunicationService darkfireCommunicationService, ServerGameState serverGameState, PlayerSkill skill ) {
        final QueryState queryState = serverGameState.getQueryState();
        if ( queryState == null ) {
            return;
        }
        final long objectIdSource = queryState.getRuneObjectIdToApply();
        final int skillId = skill.getSkillId();

        CommandToServerBuilder outputSocketStreamBuilder = null;
        try {
            outputSocketStreamBuilder = new CommandToServerBuilder( CommandToServerId.USE_RUNE, Integer.BYTES + Integer.BYTES );
            outputSocketStreamBuilder.writeInt( (int) objectIdSource );
            outputSocketStreamBuilder.writeInt( skillId );
            darkfireCommunicationService.enqueueCommandToSend( outputSocketStreamBuilder.build() );
        } finally {
            if ( outputSocketStreamBuilder != null ) {
                outputSocketStreamBuilder.close();
            }
        }
        // Reached only when enqueueing did not throw, so a failed send leaves the reply unmarked.
        queryState.notifyReplySent();
    }


    /**
     * Reads the outer width, height and bounds, so the layout follows the component size set in
     * init.
     */
    private class IconLayoutMeasures {
        private int iconSize;
        private int nrofCols;
        private int totalIconsWidth;

        private void setIconLayoutMeasures( List<PlayerSkill> playerSkills ) {
            // A single row is tried first; if two rows of that size fit in the height, two rows
            // are used instead. E.g. width 400, height 200 and 5 skills: one row gives 80, 160 <
            // 200, so the icon becomes min(100, 400/3 = 133) = 100.
            iconSize = Math.min( height, width / playerSkills.size() );
            if ( iconSize * 2 < height ) {
                iconSize = Math.min( height / 2, width / (int)Math.ceil( playerSkills.size() * 0.5f ) );
            }
            // In that example there are 4 columns and the total width is 400; capping by the skill
            // count lets a short single row be centered.
            nrofCols = width / iconSize;
            totalIconsWidth = iconSize * Math.min( nrofCols, playerSkills.size() );
        }

        /**
         * The cell sits at column i % nrofCols and row i / nrofCols, shifted by half the spare
         * bounds width, e.g. bounds width 400 and total 300 shift it by 50.
         */
        private void setRectToIconPosition( final Rect rect, int i ) {
            rect.setXYWidthHeight(
                    bounds.left + iconSize * ( i % nrofCols ) + Math.round( ( bounds.getWidth() - totalIconsWidth ) * 0.5f ),
                    bounds.top + iconSize * ( i / nrofCols ),
                    iconSize, iconSize );
        }
    }

}
