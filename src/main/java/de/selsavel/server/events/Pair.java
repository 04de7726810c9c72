/*
 * Immutable holder of two values of independent types; either may be null, and create infers both
 * type parameters.
 */
package de.selsavel.server.events;

public class Pair<V,K> {
	private final V value1;
	private final K value2;
	
	public Pair(V value1, K value2) {
		this.value1 = value1;
		this.value2 = value2;
	}
	
	public V getFirstValue() {
		return this.value1;
	}
	
	public K getSecondValue() {
		return this.value2;
	}

	public static <V, K> Pair<V, K> create(V value1, K value2) {
		return new Pair<>(value1, value2);
	}
}
