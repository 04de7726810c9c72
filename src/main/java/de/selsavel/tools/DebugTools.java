package de.selsavel.tools;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Builds trace texts naming the calling method, for log lines such as
 * {@code logger.debug(DebugTools.entry())}.
 */
public final class DebugTools {

	/**
	 * Frames between describe and the caller of entry/exit: describe itself and entry/exit.
	 */
	private static final int SKIPPED_FRAMES = 2;

	private static final StackWalker WALKER = StackWalker.getInstance();

	private DebugTools() {
		throw new IllegalStateException("static util class");
	}

	/**
	 * @param args optional values appended to the text, e.g. an id
	 * @return "--> Class.method(args)" for the method that calls this
	 */
	public static String entry(Object... args) {
		return describe("--> ", args);
	}

	/**
	 * @param args optional values appended to the text, e.g. an id
	 * @return "<-- Class.method(args)" for the method that calls this
	 */
	public static String exit(Object... args) {
		return describe("<-- ", args);
	}

	/**
	 * Must be called directly from entry or exit; another call path shifts the frame that
	 * SKIPPED_FRAMES lands on.
	 */
	private static String describe(String prefix, Object[] args) {
		final StringBuilder sb = new StringBuilder(prefix);
		sb.append(WALKER.walk(frames -> frames.skip(SKIPPED_FRAMES).findFirst())
				.map(frame -> {
					final String className = frame.getClassName();
					return className.substring(className.lastIndexOf('.') + 1) + "." + frame.getMethodName();
				})
				.orElse("<unknown>"));
		sb.append('(');
		if (args != null && args.length > 0) {
			// Null elements print as "null"; a null array, e.g. entry((Object[]) null), gives
			// "()".
			sb.append(Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")));
		}
		sb.append(')');
		return sb.toString();
	}
}
