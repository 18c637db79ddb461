/*
 * Sets up an orthographic camera and a fit or fill viewport that map a fixed-size canvas onto a
 * rectangle of the screen. Callers run one of the init methods first, which sets or resets the
 * camera and viewport. Each frame they call a beforeDrawing method and then pass the camera's
 * combined matrix to a SpriteBatch or ShapeRenderer. The same viewport turns screen touches back
 * into canvas coordinates and helps work out scissor rectangles.
 */
package com.valvobex.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.valvobex.utils.Point;

public class CameraAndViewportHandler {

	private int canvasWidth;
	private int canvasHeight;
	
	private int displayWidth;
	private int displayHeight;
	
	private OrthographicCamera camera;
	private Viewport viewport; 

	/**
	 * Scratch vector reused by every touch conversion, so nothing is allocated per touch.
	 */
	private Vector2 convertTouchCoords;

	/**
	 * Passed to setToOrtho; true makes the y axis point down.
	 */
	private boolean yDown = true;
	
	public CameraAndViewportHandler() {
		super();
		convertTouchCoords = new Vector2();
	}
	
	public CameraAndViewportHandler(boolean yDown) {
		this();
		this.yDown = yDown;
	}

	public void initCanvasEqualsDisplay(int canvasWidth, int canvasHeight) {
		this.init(canvasWidth, canvasHeight, 0, 0, canvasWidth, canvasHeight, true);
	}
	
	public void initScaledToFitDisplay(int canvasWidth, int canvasHeight, int displayX, int displayY, int displayWidth, int displayHeight) {
		this.init(canvasWidth, canvasHeight, displayX, displayY, displayWidth, displayHeight, true);
	}
	
	public void initScaledToFillDisplay(int canvasWidth, int canvasHeight, int displayX, int displayY, int displayWidth, int displayHeight) {
		this.init(canvasWidth, canvasHeight, displayX, displayY, displayWidth, displayHeight, false);
	}
	
	private void init(int canvasWidth, int canvasHeight, int displayX, int displayY, int displayWidth, int displayHeight, boolean scaleToFit) {
		
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		
		// The camera is created once and kept across later init calls, so objects that already
		// hold it still see the changes.
		if (camera == null) {
			camera = new OrthographicCamera(displayWidth, displayHeight);
		}
		
		camera.setToOrtho(yDown, displayWidth, displayHeight);

		// A viewport of the requested kind is kept and resized, and a new one is built only when
		// the kind changes.
		if (scaleToFit) {
			if (!(viewport instanceof FitViewport)) {
				viewport = new FitViewport(this.canvasWidth, this.canvasHeight, camera);
			} else { 
				viewport.setWorldSize(this.canvasWidth, this.canvasHeight);
				viewport.setCamera(camera);
			}
		} else {
			if (!(viewport instanceof FillViewport)) {
				viewport = new FillViewport(this.canvasWidth, this.canvasHeight, camera);
			} else { 
				viewport.setWorldSize(this.canvasWidth, this.canvasHeight);
				viewport.setCamera(camera);
			}
		}
		
		// update calls apply, which sets the camera's viewport size to the canvas size, so the
		// centering below uses canvas dimensions.
		viewport.update(this.displayWidth, this.displayHeight);
		// Replaces the screen offset that update worked out, placing the viewport's lower-left
		// corner at displayX, displayY.
		viewport.setScreenX(displayX);
		viewport.setScreenY(displayY);
		
		camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
		
	}
	
	/**
	 * Needs an init call first, since the viewport is null until then; a clear alpha of 0 leaves a
	 * transparent background.
	 */
	public void beforeDrawingWithClear(boolean clearToTransparent) {		
		viewport.apply();
		camera.update();
		
		if (clearToTransparent) {
			Gdx.gl.glClearColor(0, 0, 0, 0);				
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		} else {
			Gdx.gl.glClearColor(0, 0, 0, 1);				
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		}
	}
	
	public void beforeDrawingNoClear() {		
		viewport.apply();
		camera.update();		
	}
	
	
	public void setProjectionMatrix(SpriteBatch batch) {
		batch.setProjectionMatrix(camera.combined);
	}
	
	public void setProjectionMatrix(ShapeRenderer shapeRenderer) {
		shapeRenderer.setProjectionMatrix(camera.combined);
	}
	
	/**
	 * Unprojects through the viewport's screen bounds, then rounds to whole canvas pixels, so 12.5
	 * becomes 13.
	 */
	public void convertTouchCoordinates(int touchX, int touchY, Point resultCoords) {
		viewport.unproject(convertTouchCoords.set(touchX, touchY));
		resultCoords.x = Math.round(convertTouchCoords.x);
		resultCoords.y = Math.round(convertTouchCoords.y);
	}

	public int getCanvasWidth() {
		return canvasWidth;
	}

	public int getCanvasHeight() {
		return canvasHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	/**
	 * Uses the camera and the batch's transform to turn clipBounds into a screen-space scissor
	 * rectangle.
	 */
	public void calculateScissors(SpriteBatch spriteBatch, Rectangle clipBounds, Rectangle scissors) {
		ScissorStack.calculateScissors(camera, spriteBatch.getTransformMatrix(), clipBounds, scissors);
	}
	
}
