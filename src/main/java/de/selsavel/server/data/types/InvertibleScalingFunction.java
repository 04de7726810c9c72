package de.selsavel.server.data.types;

import de.selsavel.server.data.conversion.ScaleFunction;

import java.util.function.Function;

/**
 * Interface for scaling functions that need to be able to convert backward from the scaled value.
 * @param <I> type of the unscaled input value
 * @param <O> type of the scaled output value
 */
public interface InvertibleScalingFunction <I extends Number, O extends Number> {
	/**
	 * Maps unscaled to scaled values.
	 */
	Function<I,O> toScale();
	/**
	 * Inverse of toScale, mapping scaled values back to unscaled ones.
	 */
	Function<O,I> fromScale();
	
	@Deprecated
	ScaleFunction getFunctionType();
	Object getParams();
}
