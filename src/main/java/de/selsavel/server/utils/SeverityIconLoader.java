package de.selsavel.server.utils;

import com.vaadin.server.ClassResource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Image;

import de.selsavel.server.types.PriorityClass;

/**
 * Loads icons, which highlight the current priority status via color.
 */
public class SeverityIconLoader {

    /**
     * Holds only static helpers, so no instances are made.
     */
    private SeverityIconLoader() {

    }

    /**
     * Returns a bearing icon, which color highlights the measurements current severity state
     */
    public static Image getBearingSeverityIcon(final PriorityClass priorityClass) {
        return SeverityIconLoader
                .getSeverityIcon("/de/selsavel/server/utils/applicationIcons/transparent/iconBearing.png", priorityClass);
    }

    /**
     * Returns a wave icon, which color highlights the measurements current severity state
     */
    public static Image getWaveSeverityIcon(final PriorityClass priorityClass) {
        return SeverityIconLoader
                .getSeverityIcon("/de/selsavel/server/utils/applicationIcons/transparent/iconWave.png", priorityClass);
    }

    /**
     * Builds a 27x27 pixel image with no caption whose colour comes only from the style name
     * chosen by priority class.
     */
    private static Image getSeverityIcon(final String resourcePath, final PriorityClass priorityClass) {
        final Image icon = new Image(null, new ClassResource(resourcePath));
        icon.setWidth(27f, Sizeable.Unit.PIXELS);
        icon.setHeight(27f, Sizeable.Unit.PIXELS);
        // A null priority class throws here before any style is set.
        switch (priorityClass) {
        case DISABLED:
            icon.setStyleName("severity-icon-disabled");
            break;
        case LOW:
            icon.setStyleName("severity-icon-low");
            break;
        case MEDIUM:
            icon.setStyleName("severity-icon-medium");
            break;
        case HIGH:
            icon.setStyleName("severity-icon-high");
            break;
        // Any priority class not listed, including ones added later, gets the "na" style instead
        // of failing.
        default:
            icon.setStyleName("severity-icon-na");
            break;
        }
        return icon;
    }
}
