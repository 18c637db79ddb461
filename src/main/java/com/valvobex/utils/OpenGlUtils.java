package com.valvobex.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import com.valvobex.log.Logger;
import com.valvobex.log.LoggerFactory;

import java.nio.IntBuffer;

/**
 * Gets info about OpenGL and Graphics resources
 *
 */
public class OpenGlUtils {
	private static final Logger LOG = LoggerFactory.getLogger(OpenGlUtils.class);

	private static int maxTextureSize;

	private OpenGlUtils() {
	}

	/**
	 * @return the maximum texture size reported by OpenGL, queried once and then cached, see
	 *         https://www.khronos.org/opengles/sdk/docs/man/xhtml/glGetIntegerv.xml
	 */
	public static int getMaxTextureSize() {
		if (maxTextureSize == 0) {
			IntBuffer intBuffer = BufferUtils.newIntBuffer(16);
			Gdx.gl20.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, intBuffer);
			maxTextureSize = intBuffer.get();

			LOG.debug("max texture size: {}", maxTextureSize);
		}
		return maxTextureSize;
	}
}
