package com.valvobex.view.query;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.communication.QueryTypeId;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.FacesManager;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;

/**
 * Defines a visual component in a query screen.
 */
public abstract class QueryScreenComponent {

    protected final Rect bounds;
    private final Point currentlyPressedCoordinate;

    /**
     * Subclasses set these, typically in init, before setOrigin copies them into bounds.
     */
    protected int width;
    protected int height;
    private QueryTypeId queryTypeId;

    QueryScreenComponent() {
        this.bounds = new Rect();
        // (-1, -1) means no press. A press counts if either coordinate is at least 0, so clearing
        // needs both set negative.
        this.currentlyPressedCoordinate = new Point(-1, -1);
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Lay out and store component bounds based on the given coordinates. The coordinates may or may not extend beyond the
     * current screen vertically depending on the necessities of the layout.
     */
    public void setOrigin(int left, int top, int totalScreenWidth, int totalScreenHeight) {
        // Uses the current width and height, so callers must size the component before placing it.
        bounds.setXYWidthHeight(left, top, width, height);
    }

    public boolean isUserCurrentlyPressingDown() {
        return (currentlyPressedCoordinate.getX() >= 0 || currentlyPressedCoordinate.getY() >= 0);
    }

    public Point getCurrentlyPressedCoordinate() {
        // The live point is returned, not a copy; changes through it alter the press state.
        return currentlyPressedCoordinate;
    }

    public void setUserPressingDown(int x, int y) {
        this.currentlyPressedCoordinate.set(x, y);
    }

    public void setQueryTypeId(QueryTypeId queryTypeId) {
        this.queryTypeId = queryTypeId;
    }

    public QueryTypeId getQueryTypeId() {
        return queryTypeId;
    }

    public void drawBackgroundShapes(ServerGameState serverGameState, ShapeRenderer shapeRenderer, BitmapFont font) {
        // Do nothing in default implementation.
    }

    public void drawOverlayShapes(ShapeRenderer shapeRenderer, BitmapFont font) {
        // Do nothing in default implementation.
    }

    public void drawTextAndSprites(ServerGameState serverGameState, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime) {
        // Do nothing in default implementation.
    }

    public void preloadFaceImages(ServerGameState serverGameState, FacesManager facesManager, AnimationTime animationTime) {
        // Do nothing in default implementation.
    }

}
