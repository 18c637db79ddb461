package com.valvobex.faces.store;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * This is an abstraction for storing of and accessing of face image textures.<br />
 */
public interface FaceImageTextureStore {

	/**
	 * Stores a texture of the given image and sets it up for later use.<br />
	 * The image might require some transformation to be correctly sized and not upside down.<br />
	 * @param texture The texture to be stored.
	 * @return the texture region to access the texture
	 */
	TextureRegion storeImageAndGetTextureRegion(Texture texture);

	/**
	 * Clears the store and releases all resources.
	 */
	void clear();
	
	/**
	 * Clears the store right before the next access.<br />
	 * It is important, that the calling thread finishes all necessary graphics operations
	 * before this method is called.<br />
	 */
	void clearBeforeNextAccess();

}
