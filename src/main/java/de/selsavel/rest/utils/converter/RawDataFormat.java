/*
 * Enumerates two raw data formats, each with a fixed integer id that getId returns.
 */
package de.selsavel.rest.utils.converter;

public enum RawDataFormat {

    IEPERATOR_RAW_DATA_FORMAT(0),
    SENSRY_RAW_DATA_FORMAT(1);

    private final int id;
    RawDataFormat(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
