package de.selsavel.server.data.conversion;

import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.IntegerAdcCollection;
import de.selsavel.type.LinearScalingParameters;
import de.selsavel.type.PropertyScalingFunction;
import de.selsavel.type.PropertyValue;

import java.util.function.Function;

/**
 * Transforms one collection to another using the supplied function on the
 * values. The iterator and index accessor of the resulting collection will
 * delegate direct to the given collection. Index-based access can be slow with
 * some collection types.
 * 
 * 
 * @param <I>
 * @param <O>
 */
public class LongTransformedCollection<I extends Number, O extends Number> extends TransformedCollection<Long, I, O> {

	/**
	 * Values are transformed through the given function, while indexes pass straight through.
	 */
	public LongTransformedCollection(DataCollection2D<Long, I> raw,
			Function<? super I, O> scaleValues) {
		super(raw, scaleValues);
	}

	public LongTransformedCollection(DataCollection2D<Long, I> raw) {
		super(raw);
	}

	public LongTransformedCollection(DataCollection2D<Long, I> raw,
			PropertyScalingFunction<? super I, O> scaleValues) {
		super(raw, scaleValues);
	}
	
	@Override
	public LongTransformedCollection<I, O> truncate(int length) {
		return truncate(0, length);
	}
	
	@Override
	public LongTransformedCollection<I, O> truncate(int offs, int length) {
		// Changes this instance instead of returning a copy, so every holder of the reference sees
		// the truncation.
		truncateOffs = offs;
		truncateLength = length;
		return this;
	}

	public RawAdcCollection<? extends Number> toIntegerRawAdcCollecion(PropertyValue property,
			LinearScalingParameters parameters) {
		return IntegerAdcCollection.from(
				this, property, parameters);
	}
}
