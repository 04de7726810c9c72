/*
 * Contract for turning stored raw signal entities, either a whole signal or one of its blocks,
 * into index-to-number data collections.
 */
package de.selsavel.server.data.conversion;

import de.selsavel.server.data.mass.jpa.entities.RawDataBlockEntity;
import de.selsavel.server.data.mass.jpa.entities.RawDataEntity;
import de.selsavel.server.data.types.DataCollection2D;

public interface EntityToCollectionConverter {

	public DataCollection2D<Long, ? extends Number> convert(RawDataEntity signal);
	public DataCollection2D<Long, ? extends Number> convertBlock(RawDataBlockEntity signal);
}
