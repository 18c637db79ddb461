/*
 * Stores each 32 by 32 face texture as a vertically flipped region of a TextureAtlas. Disposing
 * the atlas in clear also disposes the textures added to it. A clear requested through
 * clearBeforeNextAccess runs at the start of the next store call.
 */
package com.valvobex.faces.store;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class FaceImageTextureStoreAtlasImpl implements FaceImageTextureStore {
	
	private TextureAtlas textureAtlas;
	
	/**
	 * Volatile so that a request from another thread is seen by the thread that stores images.
	 */
	private volatile boolean dirty;

	

	public FaceImageTextureStoreAtlasImpl() {
		this.textureAtlas = new TextureAtlas();
	}

	@Override
	public TextureRegion storeImageAndGetTextureRegion(Texture texture) {
		if (dirty) {
			clear();
			dirty = false;
		}
		// Always reads the 32 by 32 px area at the texture origin. The empty name means regions
		// are not looked up by name.
		final AtlasRegion region = textureAtlas.addRegion("", texture, 0, 0, 32, 32);
		region.flip(false, true);
		return region;
	}

	@Override
	public void clear() {
		textureAtlas.dispose();
		textureAtlas = new TextureAtlas();
	}

	@Override
	public void clearBeforeNextAccess() {
		dirty = true;
	}
}
