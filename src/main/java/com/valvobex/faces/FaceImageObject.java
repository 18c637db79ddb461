/*
 * A single face image that moves through lifecycle states. loadImageIfMissing tries the local file
 * while the state is PRISTINE or RECEIVED_FROM_SERVER; on success the texture goes into the store
 * and the state becomes LOADED. If a PRISTINE image is missing locally, a REQUEST_IMAGE command
 * carrying the face id is queued and the state becomes REQUESTED_FROM_SERVER; once
 * setStateReceivedFromServer is called, the next failed load marks it FAILED_TO_LOAD.
 * resetToPristine drops the texture so the cycle starts again.
 */
package com.valvobex.faces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.valvobex.communication.CommandToServer;
import com.valvobex.communication.CommandToServerBuilder;
import com.valvobex.communication.CommandToServerId;
import com.valvobex.communication.DarkfireCommunicationService;
import com.valvobex.communication.DarkfireCommunicationServiceImpl;
import com.valvobex.faces.store.FaceImageTextureStore;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

/**
 * Represents a single face image.
 */
public class FaceImageObject extends FaceObject {
    private static final Logger LOG = LoggerFactory.getLogger(FaceImageObject.class);
    /**
     * Passed to FacesManagerImpl.getFaceImageFileForName to get the local file to load.
     */
    private String imageName; // also used to derive the file name
    /**
     * Sent to the server in the image request; only the first constructor sets it, the other
     * leaves it 0.
     */
    private int faceId; // enclosing face id
    private FaceImageLifecycleState state;
    private TextureRegion textureRegion;

    FaceImageObject(String imageName, int faceId) {
        this.imageName = imageName;
        this.faceId = faceId;
        state = FaceImageLifecycleState.PRISTINE;
    }

    /**
     * Builds an image whose texture and state are chosen by the caller instead of starting at
     * PRISTINE.
     */
    FaceImageObject(String imageName, TextureRegion textureRegion,
                    FaceImageLifecycleState state) {
        this.imageName = imageName;
        this.state = state;
        this.textureRegion = textureRegion;
    }

    @Override
    public void resetToPristine() {
        state = FaceImageLifecycleState.PRISTINE;
        // Clearing the texture makes the next load read the file again.
        textureRegion = null;
    }

    public int getFaceId() {
        return faceId;
    }

    public String getImageName() {
        return imageName;
    }

    @Override
    public boolean isAnimation() {
        return false;
    }

    @Override
    public TextureRegion getBitmap(AnimationTime animationTime) {
        return textureRegion;
    }

    @Override
    public void loadImageIfMissing(DarkfireCommunicationServiceImpl darkfireCommunicationService,
                                   FaceImageTextureStore faceImageBufferStore,
                                   AnimationTime animationTime) {
        // If textureRegion is in state PRISTINE or RECEIVED_FROM_SERVER,
        // then try to load it from the local file.
        // PRISTINE: if the file cannot be loaded, request it from the server
        // RECEIVED_FROM_SERVER: if the file cannot be loaded, loading failed
        if (imageName.length() > 0 && imageName.length() < 400) {
            // In every other state the call does nothing, so a PRISTINE image triggers at most one
            // request until it is reset.
            if (state == FaceImageLifecycleState.PRISTINE
                    || state == FaceImageLifecycleState.RECEIVED_FROM_SERVER) {
                String fileName = FacesManagerImpl.getFaceImageFileForName(imageName);
                Texture bitmap = null;
                try {
                    FileHandle fileHandle = Gdx.files.local(fileName);
                    bitmap = new Texture(fileHandle);
                    textureRegion = faceImageBufferStore.storeImageAndGetTextureRegion(bitmap);
                } catch (GdxRuntimeException e) {
                    LOG.debug("Could not load texture: {}", e.getMessage(), e);
                }
                // A null result from the store also counts as a failed load.
                if (textureRegion != null) {
                    state = FaceImageLifecycleState.LOADED;
                    LOG.debug("Image '{}' successfully loaded.", imageName);
                    return;
                }
                if (state == FaceImageLifecycleState.PRISTINE) {
                    LOG.info("Must request image '{}' from server.", imageName);
                    // If building or enqueueing the command throws, the state stays PRISTINE and a
                    // later call tries again.
                    sendRequestToLoadImage(darkfireCommunicationService);
                    // next time animation is called, we will have the state REQUESTED_FROM_SERVER
                } else {
                    // Stays failed until resetToPristine is called, since this state is not
                    // retried.
                    state = FaceImageLifecycleState.FAILED_TO_LOAD;
                    LOG.error("Received image '{}' could not be loaded from file {}.",
                            imageName, fileName);
                }
            }
        }
    }

    /**
     * Requests the image from server.
     */
    private void sendRequestToLoadImage(DarkfireCommunicationService darkfireCommunicationService) {
        // Request image from server
        CommandToServerBuilder commandToServerBuilder = null;
        try {
            commandToServerBuilder = new CommandToServerBuilder(
                    CommandToServerId.REQUEST_IMAGE, 10
            );
            // Only the low 16 bits are sent; for example face id 0x10005 goes out as 0x0005.
            commandToServerBuilder.writeShort(faceId & 0xffff);
            CommandToServer command = commandToServerBuilder.build();
            darkfireCommunicationService.enqueueCommandToSend(command);
            state = FaceImageLifecycleState.REQUESTED_FROM_SERVER;
            LOG.info("Requested image '{}' from the server.", imageName);
        } finally {
            // The builder is closed whether the build or enqueue succeeded or threw.
            if (commandToServerBuilder != null) {
                commandToServerBuilder.close();
            }
        }
    }

    @Override
    public boolean isStateLoaded(AnimationTime animationTime) {
        // Any state other than LOADED, including FAILED_TO_LOAD, reports not loaded.
        return state == FaceImageLifecycleState.LOADED;
    }

    @Override
    public void setStateReceivedFromServer() {
        // Set without checking the current state; the next loadImageIfMissing then retries the
        // local file once.
        state = FaceImageLifecycleState.RECEIVED_FROM_SERVER;
    }
}
