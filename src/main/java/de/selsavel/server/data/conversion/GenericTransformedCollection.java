/*
 * Presents a mapped view of another two-dimensional data collection. Size and emptiness come
 * straight from the wrapped collection. Each get fetches the wrapped point and builds a new point
 * from the mapped index and mapped value. Nothing is copied or cached, so the mappers run again on
 * every access, and later changes to the wrapped collection show through.
 */
package de.selsavel.server.data.conversion;

import de.selsavel.server.data.types.AbstractDataCollection;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.SimpleDataPoint;

import java.io.Serializable;
import java.util.function.Function;

public class GenericTransformedCollection<J extends Serializable, P extends Serializable, I extends Serializable, O extends Serializable>
extends AbstractDataCollection<I, O> {
	private static final long serialVersionUID = 8087777873282509613L;

	private final DataCollection2D<J,P> wrappedCollection;

	private final Function<? super J, ? extends I> indexMapper;
	private final Function<? super P, ? extends O> valueMapper;

	@Override
	public int size() {
		return wrappedCollection.size();
	}

	public GenericTransformedCollection(DataCollection2D<J,P> wrappedCollection,
			Function<? super J, ? extends I> indexMapper,
			Function<? super P, ? extends O> valueMapper) {

		this.wrappedCollection = wrappedCollection;
		this.indexMapper = indexMapper;
		this.valueMapper = valueMapper;
	}

	@Override
	public boolean isEmpty() {
		return wrappedCollection.isEmpty();
	}

	@Override
	public GenericDataPoint<I, O> get(int i) {
		GenericDataPoint<J, P> dpIn = wrappedCollection.get(i);
		return new SimpleDataPoint<>(indexMapper.apply(dpIn.getIndex()), valueMapper.apply(dpIn.getValue()));
	}
}
