package com.valvobex;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.IntBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

/**
 * Runs an application listener on the headless backend with a mocked GL20, and gives the test a
 * window of a fixed size the way the desktop backend does: resize right after create.
 */
public class HeadlessGdx implements AutoCloseable {
	public static final int WIDTH = 554;
	public static final int HEIGHT = 416;

	private final HeadlessApplication application;
	private final CompletableFuture<Void> created = new CompletableFuture<>();

	public HeadlessGdx(ApplicationListener listener) {
		Gdx.gl = Gdx.gl20 = mockGl();
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = 60;
		application = new HeadlessApplication(new ApplicationListener() {
			@Override
			public void create() {
				Gdx.graphics = new SizedGraphics();
				Gdx.input = new RegisteringInput();
				listener.create();
				listener.resize(WIDTH, HEIGHT);
				created.complete(null);
			}

			@Override
			public void resize(int width, int height) {
				listener.resize(width, height);
			}

			@Override
			public void render() {
				listener.render();
			}

			@Override
			public void pause() {
				listener.pause();
			}

			@Override
			public void resume() {
				listener.resume();
			}

			@Override
			public void dispose() {
				listener.dispose();
			}
		}, config);
		created.orTimeout(20, TimeUnit.SECONDS).join();
	}

	public static GL20 mockGl() {
		return mock(GL20.class, withSettings().stubOnly().defaultAnswer(invocation -> {
			String name = invocation.getMethod().getName();
			Object[] args = invocation.getArguments();
			if ((name.equals("glGetShaderiv") && (int) args[1] == GL20.GL_COMPILE_STATUS)
					|| (name.equals("glGetProgramiv") && (int) args[1] == GL20.GL_LINK_STATUS)) {
				((IntBuffer) args[2]).put(0, 1);
			} else if (name.equals("glCreateShader") || name.equals("glCreateProgram")) {
				return 1;
			} else if (name.equals("glCheckFramebufferStatus")) {
				return GL20.GL_FRAMEBUFFER_COMPLETE;
			} else if (name.equals("glGetIntegerv") && (int) args[0] == GL20.GL_MAX_TEXTURE_SIZE) {
				((IntBuffer) args[1]).put(0, 4096);
			}
			Class<?> type = invocation.getMethod().getReturnType();
			if (type == int.class) {
				return 0;
			} else if (type == boolean.class) {
				return false;
			} else if (type == float.class) {
				return 0f;
			}
			return null;
		}));
	}

	/**
	 * For rule tests without a render loop: an application that logs nowhere and runs posted
	 * runnables at once, and the headless files in the working directory.
	 */
	public static void installImmediateApp() {
		Gdx.app = mock(Application.class, withSettings().stubOnly().defaultAnswer(invocation -> {
			if (invocation.getMethod().getName().equals("postRunnable")) {
				((Runnable) invocation.getArgument(0)).run();
			}
			return invocation.getMethod().getReturnType() == Application.ApplicationType.class
					? Application.ApplicationType.HeadlessDesktop : null;
		}));
		Gdx.files = new HeadlessFiles();
	}

	/** A payload written with a DataOutputStream, as the server writes it. */
	public static byte[] payload(Writer writer) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writer.write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	public interface Writer {
		void write(DataOutputStream out) throws IOException;
	}

	/** Runs the call on the render thread, as the backend runs input events, and returns its result. */
	public <T> T onRenderThread(Callable<T> call) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.orTimeout(20, TimeUnit.SECONDS).join();
	}

	public void onRenderThread(Runnable runnable) {
		onRenderThread(() -> {
			runnable.run();
			return null;
		});
	}

	/** Waits a few frames, so that what the last input changed has been drawn. */
	public void frames(int count) {
		for (int i = 0; i < count; i++) {
			onRenderThread(() -> null);
			sleep(20);
		}
	}

	public static void awaitTrue(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for: " + what);
			}
			sleep(20);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() {
		application.exit();
		long end = System.currentTimeMillis() + 10000;
		while (isMainLoopAlive() && System.currentTimeMillis() < end) {
			sleep(20);
		}
	}

	private boolean isMainLoopAlive() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(thread -> thread.getName().equals("HeadlessApplication") && thread.isAlive());
	}

	/** The headless input forgets the processor that the application registers. */
	private static class RegisteringInput extends MockInput {
		private InputProcessor processor;

		@Override
		public void setInputProcessor(InputProcessor processor) {
			this.processor = processor;
		}

		@Override
		public InputProcessor getInputProcessor() {
			return processor;
		}
	}

	/** The headless graphics report 0x0; camera unprojection and scissors need the window size. */
	private static class SizedGraphics extends MockGraphics {
		@Override
		public int getWidth() {
			return WIDTH;
		}

		@Override
		public int getHeight() {
			return HEIGHT;
		}

		@Override
		public int getBackBufferWidth() {
			return WIDTH;
		}

		@Override
		public int getBackBufferHeight() {
			return HEIGHT;
		}
	}
}
