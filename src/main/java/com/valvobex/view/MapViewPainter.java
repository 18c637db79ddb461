/*
 * Renders the tile map view into an off-screen frame buffer and then stretches that buffer onto
 * the screen. drawScreen is the per-frame entry point: it creates the buffer on first use, paints
 * a black background, draws three face layers and any one-time animations with a scroll offset,
 * and then adds blended black edge fades and the darkness strategy's environment overlay.
 * notifyScreenResize must run before drawing, because an empty visible rectangle suppresses all
 * drawing and also makes touch lookups return 9. The fields screenCoords, directionPoint and
 * destRect are scratch objects reused by several methods, so each result must be read before the
 * next such call.
 */
package com.valvobex.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.faces.AnimationTime;
import com.valvobex.faces.FaceObject;
import com.valvobex.faces.FacesManager;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.state.Direction;
import com.valvobex.state.MapState;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;
import com.valvobex.view.environment.DarknessPaintStrategy;
import com.valvobex.view.environment.DarknessPaintStrategyMovingImpl;

import java.util.HashSet;
import java.util.Set;

public class MapViewPainter {
	public static final Logger LOG = LoggerFactory.getLogger(MapViewPainter.class);
	
	/**
	 * Side length of the square buffer in pixels; because it is a whole multiple of MAPVIEW_SIZE,
	 * dividing it by MAPVIEW_SIZE later gives exactly FACE_IMAGE_SIZE with no remainder.
	 */
	private static final int MAP_VIEW_SIZE_PIXELS = MapState.MAPVIEW_SIZE * FaceObject.FACE_IMAGE_SIZE;
	/**
	 * Black at falling opacity, indexed by a stripe's distance in pixels from a tile edge: index 0
	 * is the outermost and darkest stripe, index 5 the innermost and lightest.
	 */
	private static final Color[] FADEOUT_COLOR = {
		ColorUtils.parseColor("000000", 0.8f),
		ColorUtils.parseColor("000000", 0.7f),
		ColorUtils.parseColor("000000", 0.6f),
		ColorUtils.parseColor("000000", 0.475f),
		ColorUtils.parseColor("000000", 0.35f),
		ColorUtils.parseColor("000000", 0.25f)
	};
	
	private final CameraAndViewportHandler screenCameraAndViewportHandler;
	private final CameraAndViewportHandler bufferCameraAndViewportHandler;
	/**
	 * Null until the first drawScreen and again after dispose; initMapFrameBufferIfNecessary
	 * relies on that null to know when to recreate it.
	 */
	private FrameBuffer mapViewFrameBuffer;
	private final DarknessPaintStrategy darknessPaintStrategy;
	private Set<Integer> faceIdSet = new HashSet<>();
	private final Rect destRect;
	private final Rect boundingRectRelativeCoords;
	private final Rect visibleRectScreenCoords;
	private final Point screenCoords = new Point(0, 0);
	private final Point directionPoint = new Point(0, 0);
		
	public MapViewPainter() {
		screenCameraAndViewportHandler = new CameraAndViewportHandler();
		bufferCameraAndViewportHandler = new CameraAndViewportHandler();
		// One buffer pixel per canvas unit, so tile rectangles computed in pixels land directly in
		// the buffer.
		bufferCameraAndViewportHandler.initCanvasEqualsDisplay(MAP_VIEW_SIZE_PIXELS, MAP_VIEW_SIZE_PIXELS);
		darknessPaintStrategy = new DarknessPaintStrategyMovingImpl(this);
		destRect = new Rect();
		// Buffer-space bounds of the map with origin 0,0; every tile rectangle and every touch
		// test is measured against it.
		boundingRectRelativeCoords = new Rect(0, 0, MAP_VIEW_SIZE_PIXELS, MAP_VIEW_SIZE_PIXELS);
		// Stays empty until notifyScreenResize, and drawScreen does nothing while it is empty.
		visibleRectScreenCoords = new Rect();
	}

	public Rect getBoundingRectRelativeCoords() {
		return boundingRectRelativeCoords;
	}

	private void initMapFrameBufferIfNecessary() {
		if (mapViewFrameBuffer == null) {
			// RGB888 has no alpha, so the buffer is opaque; the fades blend inside it and the
			// result is copied to the screen as a plain image.
			mapViewFrameBuffer = new FrameBuffer(Pixmap.Format.RGB888, MAP_VIEW_SIZE_PIXELS, MAP_VIEW_SIZE_PIXELS, false);
			mapViewFrameBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);		
		}
	}

	public void notifyScreenResize(int screenWidth, int screenHeight, Rect mapViewBoundsInScreenCoords, Rect visibleRectInScreenCoords,
			boolean inventoryOpen) {		
		// The screen camera is only re-initialised for a visible, non-empty area, but the visible
		// rectangle is stored either way so an empty size can switch drawing off.
		if (visibleRectInScreenCoords.getWidth() > 0 && visibleRectInScreenCoords.getHeight() > 0) {
			screenCameraAndViewportHandler.initScaledToFillDisplay(MAP_VIEW_SIZE_PIXELS, MAP_VIEW_SIZE_PIXELS, mapViewBoundsInScreenCoords.left, mapViewBoundsInScreenCoords.top, mapViewBoundsInScreenCoords.getWidth(), mapViewBoundsInScreenCoords.getHeight());
		}
		
		this.visibleRectScreenCoords.set(visibleRectInScreenCoords);
	}

	public void drawScreen(MapState mapState, FacesManager facesManager, AnimationTime animationTime, SpriteBatch spriteBatch, ShapeRenderer shapeRenderer) {
		// Checked before the buffer is created, so a hidden map view never allocates GPU memory.
		if (visibleRectScreenCoords.getWidth() <= 0 || visibleRectScreenCoords.getHeight() <= 0) {
			return; //map view is not visible on screen, do not draw it
		}
						
		//draw map view into frame buffer
		initMapFrameBufferIfNecessary();
		drawMapViewIntoBuffer(mapState, facesManager, animationTime, spriteBatch, shapeRenderer);
		
		//draw frame buffer on screen
		drawBufferToScreen(spriteBatch);
	}

	private void drawMapViewIntoBuffer(
			MapState mapState, FacesManager facesManager, AnimationTime animationTime, 
			SpriteBatch spriteBatch, ShapeRenderer shapeRenderer) {
		// The black fill below covers the whole canvas, so no clear is needed here.
		bufferCameraAndViewportHandler.beforeDrawingWithClear(false);
		bufferCameraAndViewportHandler.setProjectionMatrix(spriteBatch);
		bufferCameraAndViewportHandler.setProjectionMatrix(shapeRenderer);
		// Every later step sits inside this try so that end() always unbinds the buffer, even on
		// the early return for missing state.
		mapViewFrameBuffer.begin();
		try {
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			try {
				shapeRenderer.setColor(Color.BLACK);
				// The black fill is drawn even with no map state, so the screen shows black rather
				// than the previous frame's contents.
				shapeRenderer.rect(0, 0, bufferCameraAndViewportHandler.getCanvasWidth(), bufferCameraAndViewportHandler.getCanvasHeight());
			} finally {
				shapeRenderer.end();
			}

			// During the death splash or without state the buffer stays black.
			if (mapState == null || facesManager == null || mapState.isDeathSplashImageDisplayed()) {
				return;
			}
			
			// A positive horizontal scroll adds column 0 and a negative one adds column
			// MAPVIEW_SIZE+1, so the tiles just outside the view are painted while the scroll
			// offset moves them in; with no scroll the range is 1..MAPVIEW_SIZE.
			int indexMinX = 1 + (mapState.getMapScrollX() > 0 ? -1 : 0); 
			int indexMaxX = MapState.MAPVIEW_SIZE + (mapState.getMapScrollX() < 0 ? 1 : 0);
			int indexMinY = 1 + (mapState.getMapScrollY() > 0 ? -1 : 0);
			int indexMaxY = MapState.MAPVIEW_SIZE + (mapState.getMapScrollY() < 0 ? 1 : 0);

			spriteBatch.begin();
			try {
				drawMapImages(mapState, facesManager, animationTime, spriteBatch, indexMinX, indexMaxX, indexMinY, indexMaxY);
			} finally {
				spriteBatch.end();
			}							
			
			// The fade colours have alpha below 1, so blending has to be on while the shape
			// renderer draws them; the finally block turns it off again.
			Gdx.gl.glEnable(GL20.GL_BLEND);
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			try {
				drawMapFadeoutMasks(mapState, animationTime, shapeRenderer, indexMinX, indexMaxX, indexMinY, indexMaxY);			
				darknessPaintStrategy.drawMapEnvironment(mapState, animationTime, shapeRenderer, indexMinX, indexMaxX, indexMinY, indexMaxY);
			} finally {
				shapeRenderer.end();
				Gdx.gl.glDisable(GL20.GL_BLEND);
			}
		} finally {
			mapViewFrameBuffer.end();
		}
	}

	private void drawBufferToScreen(SpriteBatch spriteBatch) {
		screenCameraAndViewportHandler.beforeDrawingWithClear(false);
		screenCameraAndViewportHandler.setProjectionMatrix(spriteBatch);		
		spriteBatch.begin();
		try {
			// The buffer texture is stretched over the screen camera's whole canvas, which
			// initScaledToFillDisplay has sized to the map view bounds.
			spriteBatch.draw(mapViewFrameBuffer.getColorBufferTexture(), 0, 0, screenCameraAndViewportHandler.getCanvasWidth(), screenCameraAndViewportHandler.getCanvasHeight());
		} finally {
			spriteBatch.end();
		}
	}

	public void preloadFaceImages(MapState mapState, FacesManager facesManager, AnimationTime animationTime) {
		if (mapState == null || facesManager == null) {
			return;
		}
		
		// The set is reused from call to call and is cleared first; because it is a set, each face
		// id is loaded once even when many tiles share it.
		faceIdSet.clear();
		// Scans the full 15 by 15 grid of each of the three layers, including the border cells
		// that only appear while scrolling.
		for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
			for (int y = 0; y < 15; ++y) {
				for (int x = 0; x < 15; ++x) {
					int faceId = mapState.getFaceArray()[layerIndex][x][y];
					if (faceId != 0) {
						faceIdSet.add(faceId);
					}
				}
			}			
		}
		
		if (mapState.isActiveOneTimeAnims()) {
			for (int y = 0; y < 15; ++y) {
				for (int x = 0; x < 15; ++x) {
					int faceId = mapState.getOneTimeAnim()[x][y];
					if (faceId != 0) {
						faceIdSet.add(faceId);
					}
				}
			}
		}
		for (Integer faceId : faceIdSet) {
			facesManager.loadImageIfMissing(faceId, animationTime);
		}
	}

	private void drawMapImages(
			MapState mapState, FacesManager facesManager, AnimationTime animationTime, 
			SpriteBatch spriteBatch, int indexMinX, int indexMaxX, int indexMinY, int indexMaxY) {

		// Integer division that is exact here and equals FACE_IMAGE_SIZE.
		float iconSizeScaledToFit = MAP_VIEW_SIZE_PIXELS / MapState.MAPVIEW_SIZE;
		byte mapScrollDirection = mapState.getMapScrollDirection();
		// Computed once and shared by every tile, so all tiles moving in the scroll direction
		// shift by the same amount in this frame.
		float moveDistance = mapState.getMoveDistance(iconSizeScaledToFit, animationTime);
		
		//draw map icons from bottom layer to top layer
		for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {									
			//draw layer tile by tile, the order of rows and columns depends on the scroll direction
			for (int y = mapState.getMapScrollY() > 0 ? indexMinY : indexMaxY; mapState.getMapScrollY() > 0 ? y <= indexMaxY : y >= indexMinY; ) {
				// The scroll sign picks the walking direction: a positive scroll goes from min to
				// max and anything else from max to min. Within a layer, tiles drawn later
				// overdraw earlier ones where they overlap.
				for (int x = mapState.getMapScrollX() > 0 ? indexMinX : indexMaxX; mapState.getMapScrollX() > 0 ? x <= indexMaxX : x >= indexMinX; ) {                                    
					drawOneLayerTile(spriteBatch, mapState, facesManager, iconSizeScaledToFit, layerIndex, y, x, animationTime, moveDistance);
					if (mapState.getMapScrollX() > 0) {
						x++;
					} else {
						x--;
					}
				}
				if (mapState.getMapScrollY() > 0) {
					y++;
				} else {
					y--;
				}
			}
		}
				
		if (mapState.isActiveOneTimeAnims()) {
			//draw active one-time effects
			int middleXY = (int)Math.ceil(6.5);
			for (int y = indexMinY; y <= indexMaxY; ++y) {
				for (int x = indexMinX; x <= indexMaxX; ++x) {
					if (mapState.getOneTimeAnim()[x][y] != 0 && MapState.isOneTimeAnimationActive(mapState.getOneTimeAnimTimeout(), x, y, animationTime)) {
						// Every effect except the one on tile (7,7) moves with the map scroll.
						byte direction = (x == middleXY && y == middleXY) ? (byte) 0 : mapScrollDirection;
						setDestRectToMapIconCoordinate(iconSizeScaledToFit, y, x, direction, moveDistance, destRect);
						facesManager.drawFaceImage(spriteBatch, mapState.getOneTimeAnim()[x][y], destRect, animationTime);						
					}
				}
			}
		}
	}
	
	private void drawMapFadeoutMasks(MapState mapState, AnimationTime animationTime, ShapeRenderer shapeRenderer, int indexMinX, int indexMaxX, int indexMinY, int indexMaxY) {
		float iconSizeScaledToFit = MAP_VIEW_SIZE_PIXELS / MapState.MAPVIEW_SIZE;		
		byte mapScrollDirection = mapState.getMapScrollDirection();
		float moveDistance = mapState.getMoveDistance(iconSizeScaledToFit, animationTime);

		for (int y = indexMinY; y <= indexMaxY; ++y) {
			for (int x = indexMinX; x <= indexMaxX; ++x) {						
				// Only tiles with a face on layer 0 can get a fade, and only on sides where the
				// layer-0 neighbour is empty. Bits: 1 is top, 2 is right, 4 is bottom, 8 is left.
				if (mapState.getFaceArray()[0][x][y] != 0) {
					byte environmentValue = mapState.getEnvironment()[x][y];
					int fadeoutFlags = 0;
					// Neighbours are tested only inside 1..MAPVIEW_SIZE, so tiles on the view edge
					// do not fade toward border cells that are off view.
					if (y - 1 >= 1) {
						if (mapState.getFaceArray()[0][x][y - 1] == 0) {
							fadeoutFlags |= 1;
						}
					}
					if (x + 1 <= MapState.MAPVIEW_SIZE) {
						if (mapState.getFaceArray()[0][x + 1][y] == 0) {
							fadeoutFlags |= 2;
						}
					}
					if (y + 1 <= MapState.MAPVIEW_SIZE) {
						if (mapState.getFaceArray()[0][x][y + 1] == 0) {
							fadeoutFlags |= 4;
						}
					}
					if (x - 1 >= 1) {
						if (mapState.getFaceArray()[0][x - 1][y] == 0) {
							fadeoutFlags |= 8;
						}
					}
					if (fadeoutFlags > 0 || environmentValue > 0) {
						setDestRectToMapIconCoordinate(iconSizeScaledToFit, y, x, mapScrollDirection, moveDistance, destRect);
					}
					if (fadeoutFlags > 0) {
						setDestRectToMapIconCoordinate(iconSizeScaledToFit, y, x, mapScrollDirection, moveDistance, destRect);
						// For example, a tile with empty cells above and to the left gets flags 9,
						// which gives a top fade and a left fade.
						drawBlackFadeoutMask(shapeRenderer, destRect, fadeoutFlags);
					}
				}
			}
		}
	}

	private void drawOneLayerTile(SpriteBatch batch, MapState state, FacesManager facesManager, float iconSizeScaledToFit, 
			int layerIndex, int y, int x, AnimationTime animationTime, float moveDistance) {		
		int faceId = state.getFaceArray()[layerIndex][x][y];
		if (faceId != 0) {
			// Each layer cell has its own direction, so only the objects that are moving get
			// offset.
			byte direction = state.getDirection()[layerIndex][x][y];
			setDestRectToMapIconCoordinate(iconSizeScaledToFit, y, x, direction, moveDistance, destRect);
			facesManager.drawFaceImage(batch, faceId, destRect, animationTime);							
		}
	}

	/**
	 * Converts a 1-based tile index to a pixel rectangle. With a tile size of 32, tile (2,3) gives
	 * left 32, top 64, right 64 and bottom 96.
	 */
	public void setDestRectToMapIconCoordinate(float iconSizeScaledToFit, int y, int x, byte moveDirection, float moveDistance, Rect destRect) {
		destRect.set(Math.round((x - 1) * iconSizeScaledToFit + boundingRectRelativeCoords.left), 
				Math.round((y - 1) * iconSizeScaledToFit + boundingRectRelativeCoords.top), 
				Math.round(x * iconSizeScaledToFit + boundingRectRelativeCoords.left),
				Math.round(y * iconSizeScaledToFit + boundingRectRelativeCoords.top));
		// Directions 0 and 9 get no offset. Otherwise the rectangle is pushed one step in the
		// direction by (size - moveDistance): at moveDistance 0 that is a full tile, and when
		// moveDistance equals the size there is no offset.
		if (moveDirection != 0 && moveDirection != 9) {
			Direction.directionToXY(moveDirection, 1, directionPoint);
			destRect.offset(Math.round(directionPoint.x * (iconSizeScaledToFit - moveDistance)), Math.round(directionPoint.y * (iconSizeScaledToFit - moveDistance)));
		}
	}
	
	/**
	 * determines the direction of screen coordinates, such as from a touchpad, relative to the middle of the map view
	 * @param screenX
	 * @param screenY
	 * @return direction, 0 for the middle tile, 9 if outside of the map view
	 */
	public byte getDirectionFromMapViewCoordinate(final int screenX, final int screenY) {
		// The bounds test uses the converted buffer coordinates, while the visibility test below
		// uses the raw screen coordinates.
		screenCameraAndViewportHandler.convertTouchCoordinates(screenX, screenY, screenCoords);
		int x = screenCoords.x; 
		int y = screenCoords.y;
		
		int boundsX = boundingRectRelativeCoords.left; 
		int boundsY = boundingRectRelativeCoords.top; 
		int boundsWidth = boundingRectRelativeCoords.getWidth(); 
		int boundsHeight = boundingRectRelativeCoords.getHeight();
	    int iconSizeScaledToFit = Math.round(boundsWidth / MapState.MAPVIEW_SIZE);
		if (!boundingRectRelativeCoords.isPointInside(x, y) || !visibleRectScreenCoords.isPointInside(screenX, screenY)) {
			return 9;
		} else if (x >= boundsX + (boundsWidth - iconSizeScaledToFit) / 2 && x < boundsX + (boundsWidth + iconSizeScaledToFit) / 2
				&& y >= boundsY + (boundsHeight - iconSizeScaledToFit) / 2 && y < boundsY + (boundsHeight + iconSizeScaledToFit) / 2) {
			return 0;
		} else if (Math.abs(x - (boundsX + boundsWidth / 2)) * 2 < Math.abs(y - (boundsY + boundsHeight / 2))) {
			// top or bottom segment
			return (y < boundsY + boundsHeight / 2) ? (byte) 1 : (byte) 5;
		} else if (Math.abs(x - (boundsX + boundsWidth / 2)) > Math.abs(y - (boundsY + boundsHeight / 2)) * 2) {
			// left or right segment
			return (x < boundsX + boundsWidth / 2) ? (byte) 7 : (byte) 3;
		} else {
			// Points exactly on the middle row count as the bottom half.
			if (y < boundsY + boundsHeight / 2) {
				// top segment
				return (x < boundsX + boundsWidth / 2) ? (byte) 8 : (byte) 2;
			} else {
				// bottom segment
				return (x < boundsX + boundsWidth / 2) ? (byte) 6 : (byte) 4;
			}
		}
	}

	/**
	 * Returns the distance as a fraction of the buffer width, so 1.0 means one full map view
	 * width. Source x and y are copied out before the second conversion overwrites screenCoords.
	 */
	float getScreenDistanceRelativeToMapView(int srcX, int srcY, int dstX, int dstY) {
		screenCameraAndViewportHandler.convertTouchCoordinates(srcX, srcY, screenCoords);
		int srcXMapView = screenCoords.x;
		int srcYMapView = screenCoords.y;
		screenCameraAndViewportHandler.convertTouchCoordinates(dstX, dstY, screenCoords);
		int dstXMapView = screenCoords.x;
		int dstYMapView = screenCoords.y;
		return getDistance(srcXMapView, srcYMapView, dstXMapView, dstYMapView) / MAP_VIEW_SIZE_PIXELS;
	}
		
	private float getDistance(int x1, int y1, int x2, int y2) {
		// The squares are summed in int arithmetic before the square root is taken.
		return (float)Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}
	
	/**
	 * adjusts the target point to optimally fit the target for the Speech Bubble
	 * @param targetPoint
	 * @param targetDirection
	 * @param addRightShift
	 */
	public void setSpeechBubbleTargetInScreenCoords(Point targetPoint, byte targetDirection, boolean addRightShift) {
		// Tile size in screen pixels: the display width divided by the number of tiles.
		int iconSizeScaledToFit = Math.round(screenCameraAndViewportHandler.getDisplayWidth() / MapState.MAPVIEW_SIZE);
		int upwardsShift = Math.round(iconSizeScaledToFit * 0.33f);
		int rightShift = addRightShift ? Math.round(iconSizeScaledToFit * 0.33f) : 0;
		// The target starts at the centre of the visible area. It then moves one tile in
		// targetDirection and a third of a tile upward, plus a third of a tile to the right when
		// asked.
		visibleRectScreenCoords.setPointToMiddle(targetPoint);

		// This overwrites the shared screenCoords scratch point.
		Direction.directionToXY(targetDirection, iconSizeScaledToFit, screenCoords);
		targetPoint.x += screenCoords.x + rightShift;
		targetPoint.y += screenCoords.y - upwardsShift;
	}
	
	private void drawBlackFadeoutMask(ShapeRenderer shapeRenderer, Rect maskRect, int flags) {    
		//the fadeout has the form of a crosshair with beveled corners,
		//drawn as filled rects of 1 pixel width per fadeout step

	    if ((flags & 1) > 0) { //fade top?
			// Six one-pixel stripes run from the edge inward, each lighter and more indented. At
			// step 4, two extra strips at the outer two rows darken the centre of the edge again
			// using the step-4 colour.
			for (int i = 0; i < 6; ++i) {
				int indent = getFadeoutIndent(i, false);
				shapeRenderer.setColor(FADEOUT_COLOR[i]);
				shapeRenderer.rect(maskRect.left + indent, maskRect.top + i, maskRect.getWidth() - indent * 2, 1);
				if (i == 4) {
					shapeRenderer.rect(maskRect.left + 7, maskRect.top, maskRect.getWidth() - 14, 1);
					shapeRenderer.rect(maskRect.left + 10, maskRect.top + 1, maskRect.getWidth() - 20, 1);
				}
			}		
		}
		if ((flags & 4) > 0) {  //fade bottom
			for (int i = 0; i < 6; ++i) {
				int indent = getFadeoutIndent(i, false);
				shapeRenderer.setColor(FADEOUT_COLOR[i]);
				shapeRenderer.rect(maskRect.left + indent, maskRect.bottom - i - 1, maskRect.getWidth() - indent * 2, 1);
				if (i == 4) {
					shapeRenderer.rect(maskRect.left + 7, maskRect.bottom - 1, maskRect.getWidth() - 14, 1);
					shapeRenderer.rect(maskRect.left + 10, maskRect.bottom - 2, maskRect.getWidth() - 20, 1);
				}
			}
		}
		if ((flags & 2) > 0) {  //fade right
			for (int i = 0; i < 6; ++i) {
				// When the top or bottom also fades, the vertical stripes start one pixel further
				// in at steps 0 to 3, so they do not double-blend with the horizontal stripes at
				// the corner.
				int indentTop = getFadeoutIndent(i, (flags & 1) > 0);
				int indentBottom = getFadeoutIndent(i, (flags & 4) > 0);
				shapeRenderer.setColor(FADEOUT_COLOR[i]);
				shapeRenderer.rect(maskRect.right - i - 1, maskRect.top + indentTop, 1f, maskRect.getHeight() - indentTop - indentBottom);
				if (i == 4) {
					shapeRenderer.rect(maskRect.right - 1, maskRect.top + 7, 1, maskRect.getHeight() - 14);
					shapeRenderer.rect(maskRect.right - 2, maskRect.top + 10, 1, maskRect.getHeight() - 20);
				}
			}
		}
		if ((flags & 8) > 0) { //fade left
			for (int i = 0; i < 6; ++i) {
				int indentTop = getFadeoutIndent(i, (flags & 1) > 0);
				int indentBottom = getFadeoutIndent(i, (flags & 4) > 0);
				shapeRenderer.setColor(FADEOUT_COLOR[i]);
				shapeRenderer.rect(maskRect.left + i, maskRect.top + indentTop, 1, maskRect.getHeight() - indentTop - indentBottom);
				if (i == 4) {
					shapeRenderer.rect(maskRect.left, maskRect.top + 7, 1, maskRect.getHeight() - 14);
					shapeRenderer.rect(maskRect.left + 1, maskRect.top + 10, 1, maskRect.getHeight() - 20);
				}
			}
		}
	}

	/**
	 * @return number of pixels that the fadeout end of the crosshair has to be indented compared to its size
	 */
	private int getFadeoutIndent(int i, boolean preventOverlapWithNeighbour) {
		// Indent values: steps 0 to 3 give i, or i+1 with overlap prevention; step 4 gives 6 and
		// step 5 gives 10. For example, (2,true) gives 3 and (5,false) gives 10.
		int indent = i;
		if (i < 4 && preventOverlapWithNeighbour) {
			indent = i + 1;
		} else if (i == 4) {
			indent = 6;
		} else if (i == 5) {
			indent = 10;
		}
		return indent;
	}

	void resetGraphicsResources() {
		// Releasing the buffer here forces a new one to be created on the next draw.
		dispose();
		
		//mapViewFrameBuffer is recreated lazily in drawScreen
		//(see also: MapViewPainter.initMapFrameBufferIfNecessary)
	}
	
	public void dispose() {
		if (mapViewFrameBuffer != null) { 
			mapViewFrameBuffer.dispose();
			// Setting the field to null is what lets initMapFrameBufferIfNecessary create the
			// buffer again.
			mapViewFrameBuffer = null;
		}
		
		faceIdSet.clear();
	}
}
