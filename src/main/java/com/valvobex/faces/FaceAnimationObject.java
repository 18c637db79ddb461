/*
 * A face built from several face images shown in turn. Each call picks the frame for the current
 * moment from AnimationTime, using speed as milliseconds per frame and the list size as frame
 * count, then delegates drawing, loading and the loaded check to that single frame. A null or
 * empty list gives no bitmap, loads nothing and reports not loaded.
 */
package com.valvobex.faces;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.valvobex.communication.DarkfireCommunicationServiceImpl;
import com.valvobex.faces.store.FaceImageTextureStore;

import java.util.List;

/**
 * A FaceAnimationObject is a face animation containing several faces.
 */
public class FaceAnimationObject extends FaceObject {
    private List<FaceImageObject> faceList;
    /**
     * Milliseconds each frame stays visible; zero or less makes AnimationTime always pick frame 0.
     */
    private int speed;
    private boolean asynchronous;

    FaceAnimationObject(List<FaceImageObject> faceList, int speed,
                        boolean asynchronous) {
        this.faceList = faceList;
        this.speed = speed;
        this.asynchronous = asynchronous;
    }

    @Override
    public void resetToPristine() {
        // nothing to reset
    }

    @Override
    public boolean isAnimation() {
        return true;
    }

    @Override
    public TextureRegion getBitmap(AnimationTime animationTime) {
        if (faceList != null && faceList.size() > 0) {
            // Example: speed 100, four frames, animation time 1350 ms gives 1350 % 400 = 150, then
            // 150 / 100 = frame 1.
            return faceList.get(getAnimationStep(animationTime)).getBitmap(animationTime);
        }
        return null;
    }

    @Override
    public void loadImageIfMissing(DarkfireCommunicationServiceImpl darkfireCommunicationService,
                                   FaceImageTextureStore faceImageBufferStore,
                                   AnimationTime animationTime) {
        if (faceList != null && faceList.size() > 0) {
            // Only the frame current right now is loaded, so the other frames get loaded as later
            // calls land on them.
            faceList.get(getAnimationStep(animationTime))
                    .loadImageIfMissing(darkfireCommunicationService, faceImageBufferStore,
                            animationTime);
        }
    }

    @Override
    public boolean isStateLoaded(AnimationTime animationTime) {
        if (faceList != null && faceList.size() > 0) {
            // Reports the current frame only, so the result can change between calls as frames
            // rotate.
            return faceList.get(getAnimationStep(animationTime)).isStateLoaded(animationTime);
        }
        return false;
    }

    @Override
    public void setStateReceivedFromServer() {
        // nothing to do
    }

    private int getAnimationStep(AnimationTime animationTime) {
        return animationTime.getAnimationStep(speed, faceList.size());
    }
}
