/*
 * Consumes generic data points one by one, then returns an accumulated result from collect.
 */
package de.selsavel.server.logic.type;

import de.selsavel.server.data.types.GenericDataPoint;

import java.io.Serializable;
import java.util.function.Consumer;

public interface CollectionConsumer<I extends Serializable, V extends Serializable, O> extends Consumer<GenericDataPoint<I, V>> {

    O collect();

}
