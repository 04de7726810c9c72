/*
 * A Function that also exposes the parameters it was built from.
 */
package de.selsavel.server.data.types;

import java.util.function.Function;

public interface ScalingFunction<I extends Number, O extends Number, P> extends Function<I, O> {
	P getParams();
}
