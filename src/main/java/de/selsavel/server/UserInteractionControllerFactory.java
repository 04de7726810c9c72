/*
 * Static registry for one supplier of UserInteractionController. init registers a supplier only if
 * none is set, reset clears it, and getControllerInstance asks the supplier for an instance cast
 * to the caller's type.
 */
package de.selsavel.server;

import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Objects;
import java.util.function.Supplier;

public class UserInteractionControllerFactory {

	private static Supplier<UserInteractionController> instance;

	private UserInteractionControllerFactory() {
		// no-op
	}

	@SuppressWarnings("unchecked")
	public static synchronized <U extends UserInteractionController> U getControllerInstance() {
		// Before init this throws NullPointerException; because the cast is unchecked, a wrong
		// target type fails as ClassCastException at the caller.
		return (U) instance.get();
	}

	public static synchronized boolean init(Supplier<UserInteractionController> supplier) {
		Objects.requireNonNull(supplier);
		// A second init keeps the first supplier and returns false; call reset first to replace
		// it.
		if (instance != null) {
			return false;
		}
		instance = supplier;
		return true;
	}

	public static synchronized void reset() {
		instance = null;
	}

}
