package de.selsavel.type;

/**
 * Marks a type, usually an enum, whose values are shown to users through translated texts keyed
 * by the value.
 */
public interface Localizable {
}
