/*
 * Keeps every stored face texture itself and returns a vertically flipped 32 by 32 region of it.
 * clear disposes all kept textures, and clearBeforeNextAccess defers that clear to the next store
 * call.
 */
package com.valvobex.faces.store;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.List;

public class FaceImageTextureStoreSimpleImpl implements FaceImageTextureStore {
	private List<Texture> textureList;
	
	private volatile boolean dirty;
	

	public FaceImageTextureStoreSimpleImpl() {
		textureList = new ArrayList<>();
	}

	@Override
	public TextureRegion storeImageAndGetTextureRegion(Texture texture) {
		if (dirty) {
			clear();
			dirty = false;
		}
		textureList.add(texture);
		// Starting at y = 32 with height -32 flips the region vertically over the texture's top 32
		// by 32 px.
		return new TextureRegion(texture, 0, 32, 32, -32);
	}

	@Override
	public void clear() {
		for (final Texture texture : textureList) {
			texture.dispose();
		}
		textureList.clear();
	}

	@Override
	public void clearBeforeNextAccess() {
		dirty = true;
	}
}
