/*
 * Declares an empty listener class with no fields or methods.
 */
package de.selsavel.server.data.mass.jpa;

public class BlockPersistListener {
}
