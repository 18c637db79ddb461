package com.valvobex.faces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.valvobex.communication.CommandDataInputStream;
import com.valvobex.communication.CommandFromServer;
import com.valvobex.communication.CommandUtils;
import com.valvobex.communication.DarkfireCommunicationServiceImpl;
import com.valvobex.faces.store.FaceImageTextureStore;
import com.valvobex.faces.store.FaceImageTextureStoreFrameBufferImpl;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;
import com.valvobex.utils.Rect;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FacesManagerImpl implements FacesManager {

    private static final Logger LOG = LoggerFactory.getLogger(FacesManagerImpl.class);

    private static final int MD5_DIGEST_BYTE_LENGTH = 16;

    private static final String FACES_FILE_NAME = "faces";

    private DarkfireCommunicationServiceImpl darkfireCommunicationService;

    private byte[] facesChecksum;

    private Map<Integer, FaceObject> faceImageObjectMap;

    private FaceImageObject loadingFace;

    private FaceImageTextureStore faceImageBufferStore;

    private Rect clippingTmpIntersectionRect;

    private TextureRegion clippingTmpTextureRegion;

    private ArrayList<Integer> digitTmpArray;

    private Rect digitTmpRect;

    public FacesManagerImpl(DarkfireCommunicationServiceImpl darkfireCommunicationService) {
        this.darkfireCommunicationService = darkfireCommunicationService;
        facesChecksum = new byte[MD5_DIGEST_BYTE_LENGTH];
        faceImageObjectMap = new ConcurrentHashMap<Integer, FaceObject>();
        faceImageBufferStore = new FaceImageTextureStoreFrameBufferImpl();
        clippingTmpIntersectionRect = new Rect();
        clippingTmpTextureRegion = new TextureRegion();
        digitTmpArray = new ArrayList<Integer>();
        digitTmpRect = new Rect();
    }

    @Override
    public FaceObject getImage(int faceId, AnimationTime animationTime) {
        if(faceId == 0xFFFD) {
            faceId = 0;
        }
        FaceObject faceObj = faceImageObjectMap.get(faceId);
        if(faceObj != null && !faceObj.isStateLoaded(animationTime)) {
            if(loadingFace == null) {
                loadingFace = new FaceImageObject(
                        "loading",
                        darkfireCommunicationService.getSystemImageManager().getFaceLoading(),
                        FaceImageLifecycleState.LOADING_ICON);
            }
            return loadingFace;
        }
        return faceObj;
    }

    @Override
    public void loadImageIfMissing(int faceId, AnimationTime animationTime) {
        if(faceId == 0xFFFD) {
            faceId = 0;
        }
        FaceObject faceObj = faceImageObjectMap.get(faceId);
        if(faceObj != null) {
            faceObj.loadImageIfMissing(darkfireCommunicationService, faceImageBufferStore, animationTime);
        }
    }

    public void clearStateOnDisconnect() {
        faceImageObjectMap.clear();
        faceImageBufferStore.clearBeforeNextAccess();
        loadingFace = null;
        LOG.info("All face objects and associated bitmaps cleared.");
    }

    public void resetGraphicsResources() {
        for(FaceObject faceObject : faceImageObjectMap.values()) {
            faceObject.resetToPristine();
        }
        faceImageBufferStore.clear();
        loadingFace = null;
        LOG.info("All frame buffers and textures cleared.");
    }

    public void receiveImageData(CommandFromServer command) {
        CommandDataInputStream inputStream = null;
        try {
            inputStream = command.getCommandDataInputStream();
            int faceId = inputStream.readUShort();
            String faceName = inputStream.readString(150);
            if (faceName == null || faceName.length() == 0 || faceName.length() >= 150) {
                // Invalid length of face name
                LOG.error("Bad face name length: {}", faceName == null ? 0: faceName.length());
            } else if (!isFaceNameSecure(faceName)) {
                LOG.error("Face name contains illegal characters: {}", faceName);
            } else {
                if (writeFaceImageFile(command, faceName)) {
                    FaceObject faceObj = faceImageObjectMap.get(faceId);
                    if(faceObj != null) {
                        faceObj.setStateReceivedFromServer();
                    } else {
                        LOG.error("received image data, but cannot find FaceObject for id {}, {}.", faceId, faceName);
                    }
                } else {
                    LOG.error("Failed to write received image data ({}, {}).", faceId, faceName);
                }
            }
        } catch (IOException e) {
            LOG.error("IOException while reading face image data: {}", e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.error("Could not close stream: {}", e.getMessage(), e);
                }
            }
        }
    }

    private boolean writeFaceImageFile(CommandFromServer command, String faceName) {
        String fileName = getFaceImageFileForName(faceName);
        try {
            FileHandle handle = Gdx.files.local(fileName);
            // The command byte array also includes some bytes other than the image data: we substract the name
            // length and additionally the 2 data bytes for the face id and the 1 byte for the name length:
            int imageByteSize = command.getDataLength() - faceName.length() - 3;
            handle.writeBytes(command.getData(), faceName.length() + 3, imageByteSize, false);
            LOG.info("Image file {} successfully written to cache ({} bytes).", fileName, imageByteSize);
            return true;
        } catch (GdxRuntimeException e) {
            LOG.error("GdxRuntimeException while writing file {}: {}", fileName, e.getMessage(), e);
        }
        return false;
    }

    public void loadFacesFile() {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            FileHandle handle = Gdx.files.local(FACES_FILE_NAME);
            if(handle.exists()) {
                inputStream = handle.read((int)handle.length());
                dataInputStream = new DataInputStream(inputStream);
                parseFacesFile(dataInputStream);
            }
        } catch (FileNotFoundException e) {
            LOG.debug("Faces file {} does not exist.", FACES_FILE_NAME);
        } catch (GdxRuntimeException e) {
            LOG.error("GdxRuntimeException while reading faces file {}: {}", FACES_FILE_NAME, e.getMessage(), e);
        } catch (IOException e) {
            LOG.error("IOException while reading faces file {}: {}", FACES_FILE_NAME, e.getMessage(), e);
        } finally {
            closeFileStream(FACES_FILE_NAME, dataInputStream);
            closeFileStream(FACES_FILE_NAME, inputStream);
        }
    }

    private void parseFacesFile(DataInputStream dataInputStream) throws IOException {
        LOG.info("Loading faces file.");
        int readChecksumBytes = dataInputStream.read(facesChecksum);
        if(MD5_DIGEST_BYTE_LENGTH == readChecksumBytes) {
            faceImageObjectMap.clear();
            // Add "no face" object:
            faceImageObjectMap.put(0, new FaceImageObject("", 0));
            loadFaceImageObjects(dataInputStream);
            int nrofAnimations = loadAnimationObjects(dataInputStream);
            LOG.info("{} face images and {} animations loaded.", faceImageObjectMap.size() - nrofAnimations, nrofAnimations);
        } else {
            LOG.error("Faces file too short - Could not read checksum.");
        }
    }

    private void loadFaceImageObjects(DataInputStream dataInputStream) throws IOException {
        int id = 1;
        int length;
        do {
            String faceName = CommandUtils.readString(dataInputStream, 101);
            if((length = faceName.length()) > 0) {
                if(isFaceNameSecure(faceName)) {
                    if(faceImageObjectMap.put(id, new FaceImageObject(faceName, id)) != null) {
                        LOG.error("Face id {} replaced another FaceObject with same id.", id);
                    }
                } else {
                    LOG.error("Face name {} contains illegal characters and is ignored.", faceName);
                }
                id++;
            }
        } while(length > 0 && dataInputStream.available() > 0);
    }

    private int loadAnimationObjects(DataInputStream dataInputStream) throws IOException {
        int nrofAnimations = 0;
        int id = 1;
        int length;
        do {
            int animFlags = CommandUtils.readUChar(dataInputStream);
            String faceName = CommandUtils.readString(dataInputStream, 101);
            if((length = faceName.length()) > 0) {
                // Animation ids are kept apart from face image ids by bit 16
                int animId = id | 0x10000;
                int animSpeed;
                if((animFlags & 4) != 0) {
                    animSpeed = CommandUtils.readUShort(dataInputStream);
                } else if((animFlags & 8) != 0) {
                    // Negative speed value. We need to check this parameter later.
                    animSpeed = dataInputStream.readInt();
                } else {
                    // No speed flag set: use zero here
                    animSpeed = 0;
                }
                List<FaceImageObject> faceList = new ArrayList<FaceImageObject>();
                int sequenceLength = CommandUtils.readUChar(dataInputStream);
                while(sequenceLength-- > 0 && dataInputStream.available() > 0) {
                    int faceId = CommandUtils.readUShort(dataInputStream);
                    FaceObject face = faceImageObjectMap.get(faceId);
                    if(face != null && !face.isAnimation()) {
                        faceList.add((FaceImageObject)face);
                    } else {
                        LOG.error("Animation '{}' has undefined/invalid face id '{}' in sequence.", faceName, faceId);
                    }
                }
                FaceAnimationObject anim = new FaceAnimationObject(faceList, Math.abs(animSpeed), (animFlags & 3) != 0);
                if(faceImageObjectMap.put(animId, anim) != null) {
                    LOG.error("Anim id {} replaced another FaceObject with same id.", animId);
                }
                id++;
                nrofAnimations++;
            }
        } while(length > 0 && dataInputStream.available() > 1);
        return nrofAnimations;
    }

    public void processFacesUpdate(CommandFromServer command, int facesFileByteSize) {
        if (facesFileByteSize > MD5_DIGEST_BYTE_LENGTH) {
            LOG.info("Writing faces file.");
            writeFile(FACES_FILE_NAME, command.getData(), facesFileByteSize);
            loadFacesFile();
        }
    }

    private void writeFile(String fileName, byte[] buffer, int facesFileByteSize) {
        OutputStream outputStream = null;
        try {
            FileHandle handle = Gdx.files.local(FACES_FILE_NAME);
            outputStream = handle.write(false);
            // The faces file bytes are the last bytes of the command byte array:
            outputStream.write(buffer, buffer.length - facesFileByteSize, facesFileByteSize);
            outputStream.flush();
            LOG.info("File {} written.", fileName);
        } catch (FileNotFoundException e) {
            LOG.error("File {} could not be written: {}", fileName, e.getMessage(), e);
        } catch (GdxRuntimeException e) {
            LOG.error("GdxRuntimeException while writing file {}: {}", fileName, e.getMessage(), e);
        } catch (IOException e) {
            LOG.error("IOException while writing file {}: {}", fileName, e.getMessage(), e);
        } finally {
            closeFileStream(fileName, outputStream);
        }
    }

    private void closeFileStream(String fileName, Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOG.error("File {} could not be closed: {}", fileName, e.getMessage(), e);
            }
        }
    }

    public byte[] getFacesChecksum() {
        return facesChecksum;
    }

    /**
     * Tests if a face name contains illegal characters, such as slashes or characters that are not allowed in
     * local filenames on Windows/Linux OS.
     *
     * @param faceName The name of a face.
     * @return Returns true if this name does not contain illegal characters.
     */
    boolean isFaceNameSecure(String faceName) {
        for(int i = 0; i < faceName.length(); i++) {
            char c = faceName.charAt(i);
            switch(c) {
                case '\\':
                case '/':
                case '|':
                case ':':
                case '\u0000':
                    return false;
            }
        }
        return true;
    }

    /**
     * Get the filename to find the (PNG-) File representing the face with the given name.
     * @param imageName The name of the face as received from the server.
     * @return A local filename.
     */
    public static String getFaceImageFileForName(String imageName) {
        return "face/" + imageName + ".png";
    }

    @Override
    public void drawFaceImage(SpriteBatch batch, int faceId, Rect destRect, AnimationTime animationTime) {
        drawFaceImage(batch, faceId, destRect, null, animationTime);
    }

    @Override
    public void drawFaceImage(SpriteBatch batch, int faceId, Rect destRect, Rect clipRect, AnimationTime animationTime) {
        drawFaceImage(batch, faceId, destRect, clipRect, animationTime, 0);
    }

    @Override
    public void drawFaceImage(SpriteBatch batch, int faceId, Rect destRect, Rect clipRect, AnimationTime animationTime, int number) {
        if(clipRect == null || destRect.intersects(clipRect)) {
            FaceObject faceObject = getImage(faceId, animationTime);
            if(faceObject != null) {
                TextureRegion texture = faceObject.getBitmap(animationTime);
                drawTextureRegionWithClipping(batch, texture, destRect, clipRect, !faceObject.isStateLoaded(animationTime));
            }
            if(number > 0) {
                drawNumberOnFaceImage(batch, destRect, clipRect, number);
            }
        }
    }

    private void drawNumberOnFaceImage(SpriteBatch batch, Rect destRect, Rect clipRect, int number) {
        int numberLocal = number;
        digitTmpArray.clear();
        if(number >= 10000000) {
            numberLocal = numberLocal / 1000000;
            digitTmpArray.add(11);
        } else if (number >= 10000) {
            numberLocal = numberLocal / 1000;
            digitTmpArray.add(10);
        }
        do {
            digitTmpArray.add(numberLocal % 10);
            numberLocal = numberLocal / 10;
        } while(numberLocal > 0);
        int i = 0;
        // The following values represent the size of the numeral icons, compared to the container (face) size:
        float digitWidth = destRect.getWidth() * 0.1875F;
        float digitHeight = destRect.getHeight() * 0.281250F;
        int paddingRight = Math.round(destRect.getWidth() / 32F);
        for(Integer digit : digitTmpArray) {
            digitTmpRect.setXYWidthHeight(
                    Math.round(destRect.right - (i+1) * digitWidth - paddingRight),
                    Math.round(destRect.bottom - digitHeight),
                    Math.round(digitWidth),
                    Math.round(digitHeight));

            TextureRegion texture = darkfireCommunicationService.getSystemImageManager().getIconNumeral(digit);
            drawTextureRegionWithClipping(batch, texture, digitTmpRect, clipRect, true);
            i++;
        }
    }

    @Override
    public void drawTextureRegionWithClipping(SpriteBatch batch, TextureRegion texture, Rect destRect, Rect clipRect, boolean flipY) {
        if(texture != null) {
            if(clipRect == null || destRect.intersects(clipRect)) {
                if(clipRect != null && !destRect.isContainedEntirelyIn(clipRect)) {
                    // Set drawing borders of texture...
                    clippingTmpIntersectionRect = clipRect.getIntersectionWith(destRect, clippingTmpIntersectionRect);
                    float top;
                    if(clipRect.top < destRect.top &&  (clipRect.bottom >= destRect.bottom || !flipY)) {
                        top = (float)(clippingTmpIntersectionRect.top - clippingTmpIntersectionRect.getHeight() - destRect.top + destRect.getHeight());
                    } else {
                        top = clippingTmpIntersectionRect.bottom - destRect.bottom;
                    }
                    clippingTmpTextureRegion.setRegion(
                            texture,
                            Math.round((float)(clippingTmpIntersectionRect.left - destRect.left) * texture.getRegionWidth() / destRect.getWidth()),
                            Math.round(top * (float)texture.getRegionHeight() / destRect.getHeight()),
                            Math.round((float)clippingTmpIntersectionRect.getWidth() * texture.getRegionWidth() / destRect.getWidth()),
                            Math.round((float)clippingTmpIntersectionRect.getHeight() * texture.getRegionHeight() / destRect.getHeight()) * (flipY ? -1 : 1)
                    );
                    // ... also consider the clipping-rect for the destination position/dimensions:
                    batch.draw(
                            clippingTmpTextureRegion,
                            clippingTmpIntersectionRect.left,
                            clippingTmpIntersectionRect.top,
                            clippingTmpIntersectionRect.getWidth(),
                            clippingTmpIntersectionRect.getHeight());
                } else {
                    // No clipping, standard behavior:
                    batch.draw(texture, destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
                }
            }
        }
    }
}
