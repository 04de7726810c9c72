package de.selsavel.server.data.state;

import java.util.Objects;

/**
 * Holds the color and reliability flag used to draw a state. The color must not be null.
 */
public class BasicDiagnosisObjectStateViewData {

    private final String color;
    private final boolean isReliable;

    /**
     * This class contains the results as to be seen from the diagram view.
     *
     * @param color         the color.
     * @param isReliable    true if result is reliable.
     */
    BasicDiagnosisObjectStateViewData(String color, boolean isReliable) {
        Objects.requireNonNull(color);
        this.color = color;
        this.isReliable = isReliable;
    }

    public String getColor() {
        return color;
    }

    public boolean isReliable() {
        return isReliable;
    }
}
