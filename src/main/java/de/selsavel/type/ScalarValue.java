package de.selsavel.type;

public interface ScalarValue<T> {
	
	/**
	 * @return the value of this scalar without meta information
	 */
	public T get();
	
	/**
	 * @return the physical dimension of this scalar
	 */
	public PropertyDimension getDimension();
	
	/**
	 * @return the physical unit of this scalar
	 */
	public PropertyUnit getUnit();
	

}
