/*
 * Lists the navigation steps offered for moving through measurements, each pairing a caption, an
 * icon and a signed step count. Negative counts step backwards and positive ones forwards. FIRST
 * and LAST use the extreme long values as their counts rather than a fixed distance.
 */
package de.selsavel.server.perspectives.uielements.types;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;

public enum  NavigateMeasurement {
    FIRST("First", FontAwesome.FAST_BACKWARD, Long.MIN_VALUE),
    MINUS_10("< 10", FontAwesome.BACKWARD, -10L),
    MINUS_1("< 1", FontAwesome.CHEVRON_LEFT, -1L),
    PLUS_1("1 >", FontAwesome.CHEVRON_RIGHT, +1L),
    PLUS_10("10 >", FontAwesome.FORWARD, +10L),
    LAST("Last", FontAwesome.FAST_FORWARD, Long.MAX_VALUE);

    private String text;
    private Resource icon;
    private long measurementsNavigated;

    NavigateMeasurement(String text, Resource icon, long measurementsNavigated) {
        this.text = text;
        this.icon = icon;
        this.measurementsNavigated = measurementsNavigated;
    }

    public Resource getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public long getMeasurementsNavigated() {
        return measurementsNavigated;
    }
}
