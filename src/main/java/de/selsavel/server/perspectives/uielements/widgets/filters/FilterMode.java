package de.selsavel.server.perspectives.uielements.widgets.filters;

/**
 * How a tree filter is applied relative to other filters.
 */
public enum FilterMode {
    /**
     * No filter is applied.
     */
    NONE,

    /**
     * Filter is static and can be applied in addition to other filters.
     */
    STATIC,

    /**
     * Filter is persisted and can not be changed to another filter.
     */
    PERSISTENT;
}
