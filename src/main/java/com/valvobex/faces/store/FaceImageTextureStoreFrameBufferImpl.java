/*
 * Copies each 32 by 32 face texture into a shared 512 px RGBA FrameBuffer and disposes the source
 * texture, returning a region of the buffer's color texture. Faces fill a 15 by 15 grid of 34 px
 * cells, and a new buffer is appended when the last one is full. Only the last buffer in the list
 * receives draws, and faceImageBufferIndexLast counts its used cells. clear disposes the sprite
 * batch and every buffer, and clearBeforeNextAccess defers that work to the next store call.
 */
package com.valvobex.faces.store;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.view.CameraAndViewportHandler;

import java.util.ArrayList;
import java.util.List;

public class FaceImageTextureStoreFrameBufferImpl implements FaceImageTextureStore {
	private static final Logger LOG = LoggerFactory.getLogger(FaceImageTextureStoreFrameBufferImpl.class);

	/**
	 * 15 columns of 32 px faces plus 2 px padding give 15 * 34 = 510 px, which fits in 512, so
	 * each buffer holds 225 faces.
	 */
	private static final int FACE_IMAGE_BUFFER_COLUMNS = 15;
	private static final int FACE_IMAGE_BUFFER_LENGTH_PX = 512;
	private static final int FACE_IMAGE_BUFFER_PADDING = 2;
	
	private CameraAndViewportHandler cameraAndViewportHandler;
	
	private List<FrameBuffer> faceImageBufferList;
	private SpriteBatch faceImageBufferSpriteBatch;
	/**
	 * The next free cell in the last buffer. It is reset to 0 by addNewFrameBuffer and by clear.
	 */
	private int faceImageBufferIndexLast;
	
	/**
	 * Volatile so that a flag set by another thread is seen by the thread that draws.
	 */
	private volatile boolean dirty;
	
	

	public FaceImageTextureStoreFrameBufferImpl() {
		cameraAndViewportHandler = new CameraAndViewportHandler();
		cameraAndViewportHandler.initCanvasEqualsDisplay(FACE_IMAGE_BUFFER_LENGTH_PX, FACE_IMAGE_BUFFER_LENGTH_PX);
		
		faceImageBufferList = new ArrayList<>();	
		dirty = false;
	}

	@Override
	public TextureRegion storeImageAndGetTextureRegion(Texture texture) {
		// The store takes ownership of the given texture: the outer finally disposes it whether or
		// not drawing succeeds, so callers must not use it afterwards.
		try {
			if (dirty) {
				clear();
				dirty = false;
			}
			// The batch is created lazily because clear disposes it and sets it to null.
			if (faceImageBufferSpriteBatch == null) {
				faceImageBufferSpriteBatch = new SpriteBatch();
			}
			// The index reaches 225 once the last buffer's grid is full.
			if ((faceImageBufferList.size() == 0) || (faceImageBufferIndexLast >= FACE_IMAGE_BUFFER_COLUMNS * FACE_IMAGE_BUFFER_COLUMNS)) {
				addNewFrameBuffer();
			}
			final FrameBuffer frameBuffer = faceImageBufferList.get(faceImageBufferList.size() - 1);
			// For example, index 16 maps to column 1 and row 1, which gives x = 34 and y = 34.
			final int drawX = getBufferXForIndex(faceImageBufferIndexLast);
			final int drawY = getBufferYForIndex(faceImageBufferIndexLast);
			cameraAndViewportHandler.beforeDrawingNoClear();
			cameraAndViewportHandler.setProjectionMatrix(faceImageBufferSpriteBatch);
			frameBuffer.begin();
			try {
				faceImageBufferSpriteBatch.begin();
				// The draw mirrors drawY against the 512 px height and passes a negative height,
				// while the returned region reads the cell at (drawX, drawY) directly.
				faceImageBufferSpriteBatch.draw(texture, drawX, FACE_IMAGE_BUFFER_LENGTH_PX - drawY, 32, -32);
				faceImageBufferSpriteBatch.end();
			} finally {
				// Ending the buffer in a finally keeps it from staying bound if the batch throws.
				frameBuffer.end();
			}
			faceImageBufferIndexLast += 1;
			return new TextureRegion(frameBuffer.getColorBufferTexture(), drawX, drawY, 32, 32);
		} finally {
			// dispose the given texture in all cases
			texture.dispose();
		}
	}
	
	private void addNewFrameBuffer() {
		// Cleared to grey with zero alpha, so unused cells stay fully transparent.
		final FrameBuffer frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, FACE_IMAGE_BUFFER_LENGTH_PX, FACE_IMAGE_BUFFER_LENGTH_PX, false);
		frameBuffer.begin();
		Gdx.gl.glClearColor(0.5f, 0.5f, 0.5f, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		frameBuffer.end();
		faceImageBufferList.add(frameBuffer);
		faceImageBufferIndexLast = 0;
	}
	
	private int getBufferXForIndex(int index) {
		return index % FACE_IMAGE_BUFFER_COLUMNS * (32 + FACE_IMAGE_BUFFER_PADDING);
	}

	private int getBufferYForIndex(int index) {
		return index / FACE_IMAGE_BUFFER_COLUMNS * (32 + FACE_IMAGE_BUFFER_PADDING);
	}

	/**
	 * The list is swapped out first, and the old buffers are disposed in a finally, so they are
	 * released even if disposing the batch throws. Regions returned earlier refer to disposed
	 * textures after this call.
	 */
	@Override
	public void clear() {
		final List<FrameBuffer> oldFaceImageBufferList = faceImageBufferList;
		try {
			faceImageBufferIndexLast = 0;
			faceImageBufferList = new ArrayList<>();
			
			if (faceImageBufferSpriteBatch != null) {
				faceImageBufferSpriteBatch.dispose();
				faceImageBufferSpriteBatch = null;
			}
		} finally {
			int countDisposed = 0;
			for (final FrameBuffer frameBuffer : oldFaceImageBufferList) {
				frameBuffer.dispose();
				countDisposed += 1;
			}
			oldFaceImageBufferList.clear();
		}
	}

	@Override
	public void clearBeforeNextAccess() {
		dirty = true;
	}
}
