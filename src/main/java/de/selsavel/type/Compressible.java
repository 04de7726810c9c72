package de.selsavel.type;

/**
 * A value that can be merged with another value of its kind into one representative value, e.g.
 * the worst of two states when states of several assets are combined.
 *
 * @param <T> the implementing type
 */
public interface Compressible<T> {

	/**
	 * @param compressibleValue the other value; may be null
	 * @return the value representing both
	 */
	T compress(T compressibleValue);
}
