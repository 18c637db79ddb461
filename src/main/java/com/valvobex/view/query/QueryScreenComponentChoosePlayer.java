/*
 * Draws the account's player profiles as stacked full-width rows, each showing a face image, the
 * name and level, and in delete mode a red close icon at the right edge. drawBackgroundShapes
 * clears choosePlayerButtonState and registers a selection region for every row, plus a deletion
 * region in delete mode, so getButtonAtCoordinate answers only for the most recently drawn layout.
 * drawTextAndSprites recomputes the same row height and icon size so that images and labels line
 * up with those regions. destRect is scratch state reused by both passes, and notifyQueryInactive
 * turns delete mode off.
 */
package com.valvobex.view.query;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Align;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.FacesManager;
import com.valvobex.state.UserAccountPlayerProfile;
import com.valvobex.state.UserAccountSettings;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.FontUtils;
import com.valvobex.utils.LineUtils;
import com.valvobex.utils.Rect;
import com.valvobex.view.events.QueryButton;
import com.valvobex.view.events.state.ChoosePlayerButtonState;

import java.util.List;

public class QueryScreenComponentChoosePlayer extends QueryScreenComponent {
    /**
     * Holds the hit regions registered during the background pass; it is emptied at the start of
     * every pass.
     */
    private final ChoosePlayerButtonState choosePlayerButtonState = new ChoosePlayerButtonState();
    /**
     * Scratch rectangle that is fully reset before each use, so no value carries over between rows
     * or passes.
     */
    private final Rect destRect = new Rect();
    private final GlyphLayout messageGlyphLayout = new GlyphLayout();
    /**
     * When true, the selection rows are narrowed to leave room for a deletion button at the right
     * edge.
     */
    private boolean deleteMode = false;


    /**
     * Stores the size; row placement reads bounds, while the icon size and the label wrapping
     * width read width.
     */
    public void init( int width, int height ) {
        this.height = height;
        this.width = width;
    }

    /**
     * @return True if the close-buttons are visible next to each player-button.
     */
    public boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * Make the close-buttons visible next to each player-button.
     */
    public void setDeleteMode( boolean deleteMode ) {
        this.deleteMode = deleteMode;
    }

    /**
     * Leaving the query always returns to plain selection, so close buttons do not reappear the
     * next time it opens.
     */
    public void notifyQueryInactive() {
        deleteMode = false;
    }

    @Override
    public void drawBackgroundShapes( ServerGameState serverGameState, ShapeRenderer shapeRenderer, BitmapFont font ) {
        // Clearing first means that a removed profile, or an early return on null settings or a
        // null list, leaves no stale clickable regions.
        choosePlayerButtonState.clear();
        final UserAccountSettings userAccountSettings = serverGameState.getUserAccountSettings();
        if ( userAccountSettings == null ) {
            return;
        }

        final List<UserAccountPlayerProfile> profileList = userAccountSettings.getProfileList();
        if ( profileList == null ) {
            return;
        }

        final int nrofProfiles = profileList.size();
        // Each row gets an equal, rounded share of the bounds height, e.g. 300 px with 4 profiles
        // gives 75 px rows.
        final int singleProfileHeight = getSingleProfileHeight( nrofProfiles );
        int singleProfileWidth = bounds.getWidth();
        final int faceIconSize = getFaceIconSize( singleProfileHeight );
        // In delete mode the selection row stops one icon width plus a space short of the right
        // edge, keeping it apart from the deletion region.
        if ( deleteMode ) {
            singleProfileWidth -= faceIconSize + font.getSpaceXadvance();
        }

        int i = 0;
        for ( final UserAccountPlayerProfile profile : profileList ) {
            destRect.setXYWidthHeight( bounds.left, bounds.top + i * singleProfileHeight, singleProfileWidth, singleProfileHeight );

            // Rows alternate dark and light, starting dark at index 0; a row under an active press
            // switches to the pressed color.
            Color backgroundColor = ( i % 2 == 0 ) ? ColorUtils.COLOR_CLICKABLE_BG_DARK : ColorUtils.COLOR_CLICKABLE_BG_LIGHT;
            if ( isUserCurrentlyPressingDown() && destRect.isPointInside( getCurrentlyPressedCoordinate().getX(), getCurrentlyPressedCoordinate().getY() ) ) {
                backgroundColor = ColorUtils.COLOR_CLICKABLE_BG_DARK_PRESSDOWN;
            }
            shapeRenderer.setColor( backgroundColor );
            shapeRenderer.rect( destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight() );

            // Registered before destRect is overwritten with the deletion rectangle below.
            choosePlayerButtonState.registerProfileSelectionButton( destRect, profile.getName() );

            // After the last row, destRect's top is moved up to bounds.top, so a single shadow
            // outlines the whole stack instead of each row.
            if ( i == nrofProfiles - 1 ) {
                destRect.top = bounds.top;
                LineUtils.drawClickableShadow( shapeRenderer, destRect );
            }

            if ( deleteMode ) {
                // The deletion region is icon-wide at the right edge and as tall as the row, e.g.
                // a 75 px row and 60 px icon give a 60x75 region.
                destRect.setXYWidthHeight( bounds.right - faceIconSize, bounds.top + i * singleProfileHeight, faceIconSize, singleProfileHeight );
                choosePlayerButtonState.registerProfileDeletionButton( destRect, profile.getName() );
            }


            i++;
        }
    }

    @Override
    public void drawTextAndSprites( ServerGameState serverGameState, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime ) {
        final UserAccountSettings userAccountSettings = serverGameState.getUserAccountSettings();
        if ( userAccountSettings == null ) {
            return;
        }
        final List<UserAccountPlayerProfile> profileList = userAccountSettings.getProfileList();
        if ( profileList == null ) {
            return;
        }
        final int singleProfileHeight = getSingleProfileHeight( profileList.size() );
        final int faceIconSize = getFaceIconSize( singleProfileHeight );

        int i = 0;
        for ( final UserAccountPlayerProfile profile : profileList ) {
            // The face square sits at the row's left, vertically centered, e.g. a 75 px row with a
            // 60 px icon starts 8 px down, since 7.5 rounds to 8.
            destRect.setXYWidthHeight( bounds.left, bounds.top + i * singleProfileHeight + Math.round( ( singleProfileHeight - faceIconSize ) * 0.5f ), faceIconSize, faceIconSize );
            serverGameState.getFacesManager().drawFaceImage( spriteBatch, profile.getFaceId(), destRect, animationTime );

            // The label space is based on width, not the bounds width, and shrinks by the same
            // icon plus space in delete mode.
            float nameWidth = width - faceIconSize;
            if ( deleteMode ) {
                nameWidth -= faceIconSize + font.getSpaceXadvance();
            }

            final String buttonLabel = profile.getName() + " (" + profile.getLevel() + ")";
            // The label wraps within nameWidth, and the x offset centers it in the space to the
            // right of the face.
            messageGlyphLayout.setText( font, buttonLabel, Color.BLACK, nameWidth, Align.left, true );
            font.draw( spriteBatch, messageGlyphLayout,
                    bounds.left + faceIconSize + Math.round( ( nameWidth - messageGlyphLayout.width ) * 0.5f ),
                    bounds.top + i * singleProfileHeight + FontUtils.getGlyphVerticalAlignedTop( messageGlyphLayout, font, singleProfileHeight ) );

            if ( deleteMode ) {
                // Moves the face square to the right edge, so the close icon falls inside the
                // deletion region registered in the background pass.
                destRect.offset( bounds.getWidth() - faceIconSize, 0 );
                spriteBatch.draw( serverGameState.getSystemImageManager().getMenuButtonCloseRed(), destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight() );
            }

            i++;
        }
    }


    /**
     * The icon is 15% of the width, capped at the row height, e.g. width 400 gives 60, but a 50 px
     * row limits it to 50.
     */
    private int getFaceIconSize( int singleProfileHeight ) {
        return Math.min( singleProfileHeight, Math.round( width * 0.15f ) );
    }

    @Override
    public void preloadFaceImages( ServerGameState serverGameState, FacesManager facesManager, AnimationTime animationTime ) {
        if ( serverGameState == null || facesManager == null ) {
            return;
        }
        final UserAccountSettings userAccountSettings = serverGameState.getUserAccountSettings();
        if ( userAccountSettings == null ) {
            return;
        }

        final List<UserAccountPlayerProfile> profileList = userAccountSettings.getProfileList();
        if ( profileList == null ) {
            return;
        }
        for ( UserAccountPlayerProfile profile : profileList ) {
            facesManager.loadImageIfMissing( profile.getFaceId(), animationTime );
        }
    }

    /**
     * The height is rounded to the nearest pixel, e.g. 100 px over 3 profiles gives 33 px rows.
     */
    private int getSingleProfileHeight( int nrofProfiles ) {
        return Math.round( (float) bounds.getHeight() / nrofProfiles );
    }

    /**
     * Relies on the regions from the latest drawBackgroundShapes call; before the first call it
     * sees an empty state.
     */
    public QueryButton getButtonAtCoordinate( int x, int y ) {
        return choosePlayerButtonState.getButtonAtCoordinate( x, y );
    }

}
