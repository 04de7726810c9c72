/*
 * Contract for a marker category, giving its display color and localized name.
 */
package de.selsavel.server.logic.masksandmarkers;

import java.awt.Color;

public interface MarkerType {

	Color getColor();

	String getLocalizedName();

}
