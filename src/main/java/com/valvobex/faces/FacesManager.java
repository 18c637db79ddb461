package com.valvobex.faces;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.valvobex.utils.Rect;

/**
 * Manages the face list and encapsulates the logic to
 * load and draw the faces.
 */
public interface FacesManager {
    /**
     * A face value packs the face index in the low 16 bits and flags above them. For example,
     * 0x30005 means index 5, animated and synchronized.
     */
    public final static int FACE_VALUE_MASK = 0xffff; // first 16 bits
    public final static int FACE_FLAG_IS_ANIMATED = 0x10000; // bit 17
    public final static int FACE_FLAG_IS_SYNCHRONIZED = 0x20000; // bit 18

    FaceObject getImage(int faceListIndex, AnimationTime animationTime);

    /**
     * Loads the image at the given index if it is missing.
     *
     * @param faceListIndex
     *            an index into the face list
     */
    void loadImageIfMissing(int faceListIndex, AnimationTime animationTime);

    /**
     * @param spriteBatch the SpriteBatch that is currently sketching
     * @param faceListIndex an index into the face list
     * @param drawRect the target rectangle
     * @param animationTime the current animation time
     */
    void drawFaceImage(SpriteBatch spriteBatch, int faceListIndex, Rect drawRect, AnimationTime animationTime);

    /**
     * Draws the face image with the faceListIndex clipped with the parentRect.
     *
     * @param spriteBatch the SpriteBatch that is currently sketching
     * @param faceListIndex an index into the face list
     * @param drawRect the target rectangle
     * @param parentRect the parent rectangle within which the face is clipped (can be same as drawRect)
     * @param animationTime the current animation time
     */
    void drawFaceImage(SpriteBatch spriteBatch, int faceListIndex, Rect drawRect, Rect parentRect,
                       AnimationTime animationTime);

    /**
     * Draws the face image with the faceListIndex clipped with the parentRect.
     *
     * @param spriteBatch the SpriteBatch that is currently sketching
     * @param faceListIndex an index into the face list
     * @param drawRect the target rectangle
     * @param parentRect the parent rectangle within which the face is clipped (can be same as drawRect)
     * @param animationTime the current animation time
     * @param options additional drawing options
     */
    void drawFaceImage(SpriteBatch spriteBatch, int faceListIndex, Rect drawRect, Rect parentRect,
                       AnimationTime animationTime, int options);

    /**
     * Draws the region into drawRect and cuts off anything outside parentRect. The flip flag
     * mirrors it horizontally.
     */
    void drawTextureRegionWithClipping(SpriteBatch spriteBatch,
                                       TextureRegion textureRegion,
                                       Rect drawRect,
                                       Rect parentRect,
                                       boolean isHorizontallyFlipped);

}
