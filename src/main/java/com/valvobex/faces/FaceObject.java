package com.valvobex.faces;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.valvobex.communication.DarkfireCommunicationServiceImpl;
import com.valvobex.faces.store.FaceImageTextureStore;

/**
 * Represents a face image or a face animation.
 */
public abstract class FaceObject {
    /**
     * Side length of a single face image.
     */
    public final static int FACE_IMAGE_SIZE = 32;

    public abstract void resetToPristine();

    /**
     * Returns true, if this object is an animation.
     * @return true if object is an animation
     */
    public abstract boolean isAnimation();

    /**
     * Called with the current time. For animations only the frame shown at that time is affected.
     */
    public abstract void loadImageIfMissing(DarkfireCommunicationServiceImpl darkfireCommunicationService,
                                            FaceImageTextureStore faceImageBufferStore,
                                            AnimationTime animationTime);

    public abstract boolean isStateLoaded(AnimationTime animationTime);

    /**
     * Marks that the server has delivered the image. Implementations that keep their state
     * elsewhere ignore it.
     */
    public abstract void setStateReceivedFromServer();

    public abstract TextureRegion getBitmap(AnimationTime animationTime);
}
