package de.selsavel.type;

import java.util.function.Function;

/**
 * A scaling that turns values of one sensor property into values of another, e.g. a raw sensor
 * voltage into acceleration. Stored as the SCALE parameter of a signal.
 * <p>
 * Deliberately not a {@link Function} itself: {@link #scale()} hands out the function.
 *
 * @param <I> type of the input values
 * @param <O> type of the scaled values
 */
public interface PropertyScalingFunction<I, O> {

	/**
	 * @return the function mapping input values to scaled values
	 */
	Function<I, O> scale();

	/**
	 * @return the property the input values must have
	 */
	PropertyValue getInputProperty();

	/**
	 * @return the property of the scaled values
	 */
	PropertyValue getOutProperty();
}
