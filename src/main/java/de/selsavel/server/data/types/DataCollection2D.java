package de.selsavel.server.data.types;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.type.Property;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;

import java.io.Serializable;
import java.util.Iterator;

public interface DataCollection2D<I extends Serializable,V extends Serializable> extends Iterable<GenericDataPoint<I,V>> {

	public int size();
	
	public GenericDataPoint<I,V> get(int index);

	public boolean isEmpty();

	
	public SignalMetaData getMetaData();
	/**
	 * In AbstractDataCollection, true returns a clone and false the stored object.
	 */
	public SignalMetaData getMetaData(boolean clone);
	@Deprecated
	public double getLengthMs();
	
	public void setDimensionInfo(
			PropertyDimension domainDimension, final PropertyUnit domainUnit, 
			final PropertyDimension rangeDimension, final PropertyUnit rangeUnit);
	
	public Property accessProperty();

	public SignalMetaData setMetaData(SignalMetaData metaData);

	public Iterator<GenericDataPoint<I, V>> iterator(int offs, int length);

	public boolean hasMetaData();

	
	public double[] copyAsDouble(int offset, int len);
	
	
	public void prepareAccess(int fromIndex, int toIndex);
	
}
