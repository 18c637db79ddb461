package com.valvobex.log;

import com.badlogic.gdx.Gdx;

import java.util.regex.Matcher;

/**
 * Light-weight logger delegating to {@code Gdx.app}. In particular it won't log the stack of the caller.
 */
public class LoggerImpl implements Logger {

	private final String tag;
	/**
	 * One reusable params object per thread, so concurrent log calls on different threads never
	 * overwrite each other's message.
	 */
	private final ThreadLocal<LoggerImplParams> paramsThreadLocal;

	/**
	 * Use {@link LoggerFactory#getLogger(Class)} to get a concrete instance of this type.
	 */
	LoggerImpl(String tag) {
		this.tag = tag;
		this.paramsThreadLocal = new ThreadLocal<LoggerImplParams>();
	}

	/**
	 * Resets the calling thread's params with this call's data; the result is valid only until the
	 * next log call on the same thread.
	 */
	private LoggerImplParams getThreadLocalParams(String format, Object... arguments) {
		LoggerImplParams params = paramsThreadLocal.get();
		if (params == null) {
			params = new LoggerImplParams();
			paramsThreadLocal.set(params);
		}
		params.init(format, arguments);
		return params;
	}

	@Override
	public void debug(String format, Object... arguments) {
		LoggerImplParams params = getThreadLocalParams(format, arguments);
		if (params.isThrowable()) {
			Gdx.app.debug(tag, params.message, params.throwable);
		} else {
			Gdx.app.debug(tag, params.message);
		}
	}

	@Override
	public void info(String format, Object... arguments) {
		LoggerImplParams params = getThreadLocalParams(format, arguments);
		if (params.isThrowable()) {
			Gdx.app.log(tag, params.message, params.throwable);
		} else {
			Gdx.app.log(tag, params.message);
		}
	}

	@Override
	public void error(String format, Object... arguments) {
		LoggerImplParams params = getThreadLocalParams(format, arguments);
		if (params.isThrowable()) {
			Gdx.app.error(tag, params.message, params.throwable);
		} else {
			Gdx.app.error(tag, params.message);
		}
	}

	/*
	 * Helper class to store all required parameters for each call. This allows to keep this class even lighter weight.
	 */
	private static final class LoggerImplParams {

		private String message;
		private Throwable throwable;

		private void init(String format, Object... arguments) {
			message = format;
			throwable = null;

			// A Throwable as last argument fills no placeholder and is passed on separately. E.g.
			// ("a {} b", 5, ex) logs "a 5 b" together with ex.
			if (arguments.length > 0) {
				if (arguments[arguments.length - 1] instanceof Throwable) {
					throwable = (Throwable) arguments[arguments.length - 1];
				}

				int argumentsToInsert = throwable == null ? arguments.length : arguments.length - 1;
				for (int i = 0; i < argumentsToInsert; i++) {
					// Each pass replaces the leftmost remaining {}. Arguments left over once no {}
					// remains change nothing, and {} without an argument stay literal.
					message = message.replaceFirst("\\{\\}",
							arguments[i] == null ? "null" : escapeArgumentStringForLogging(arguments[i].toString()));
				}
			}
		}

		public boolean isThrowable() {
			return throwable != null;
		}

		/**
		 * Should be applied to every argument of the logger before inserting them into the logger message template.
		 */
		private String escapeArgumentStringForLogging(String text) {
			if (text != null) {
				// quoteReplacement is required to prevent $ signs and backslashes in the message to
				// be handled as placeholders by replaceFirst
				text = Matcher.quoteReplacement(text);
			}
			return text;
		}
	}
}
