/*
 * Serializable marker type for table row items.
 */
package de.selsavel.server.perspectives.uielements.interfaces;

import java.io.Serializable;

public interface ITableItem extends Serializable {
}
