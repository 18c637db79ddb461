package com.valvobex.view.screencomponents;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.communication.ServerGameState;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.FacesManager;
import com.valvobex.utils.Rect;

/**
 * Base class for components that can be shown from the main map view.
 */
public abstract class GameScreenComponent {
    
    private int screenWidth;
    private int screenHeight;
    
    private final Rect componentBounds; //The calculated bounds by the game engine. Your implementing class might itself draw on the full screen.
    /**
     * Components start active.
     */
    private boolean active = true;
    private boolean desktopMode;
    
    
    protected GameScreenComponent() {
        this.componentBounds = new Rect();
        this.desktopMode = false;
    }
    
    
    /**
     * This would be called whenever the game engine did a resize on us. The actual size might differ from the screen size.
     */
    public void notifyScreenResize(int screenWidth, int screenHeight, int componentLeft, int componentTop, int componentWidth, int componentHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Component bounds and screen size are stored separately. The bounds may be smaller than
        // the screen.
        this.componentBounds.setXYWidthHeight(componentLeft, componentTop, componentWidth, componentHeight);
    }
    
    public int getScreenWidth() {
        return screenWidth;
    }


    public int getScreenHeight() {
        return screenHeight;
    }


    /**
     * This returns the live Rect, so a caller that changes it moves this component's bounds.
     */
    public Rect getComponentBounds() {
        return this.componentBounds;
    }
    
    
    public boolean isActive() {
        return active;
    }


    public void setActive(boolean active) {
        this.active = active;
    }


    public boolean isDesktopMode() {
        return desktopMode;
    }


    public void setDesktopMode(boolean desktopMode) {
        this.desktopMode = desktopMode;
    }


    /**
     * Compares the full screen, not the component bounds, so it can disagree with a component's
     * own shape.
     */
    protected boolean isHorizontal() {
        return this.screenWidth > this.screenHeight;
    }


    /**
     * The default does nothing. Overriding components load the face images they will draw before
     * the draw passes use them.
     */
    public void preloadFaceImages(ServerGameState stateProviderService, FacesManager facesManager, AnimationTime animationTime) {
    }
    
    
    /**
     * @param faceSize Convenience parameter for easier screen component calculations.
     */
    public void drawBelowShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font, AnimationTime animationTime, int faceSize) {
    }
    
    /**
     * @param faceSize Convenience parameter for easier screen component calculations.
     */
    public void drawBelowSprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime, int faceSize) {
    }

    public void drawMainShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font, AnimationTime animationTime, int faceSize) {
    }
    
    public void drawMainSprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime, int faceSize) {
    }

    public void drawOverlayShapes(ServerGameState stateProviderService, ShapeRenderer shapeRenderer, BitmapFont font, AnimationTime animationTime, int faceSize) {
    }

    public void drawOverlaySprites(ServerGameState stateProviderService, SpriteBatch spriteBatch, BitmapFont font, AnimationTime animationTime, int faceSize) {
    }

    
}
