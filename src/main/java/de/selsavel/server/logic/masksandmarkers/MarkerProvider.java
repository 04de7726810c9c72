/*
 * Contract for supplying chart markers for a diagram type and a set of marker types, along with
 * masks, the available marker types, and marker recalculation from a numeric quantity.
 */
package de.selsavel.server.logic.masksandmarkers;

import de.selsavel.type.DiagramType;
import de.selsavel.type.Scalars;

import java.util.List;
import java.util.Set;

public interface MarkerProvider {

	List<ChartsMarker> getMarkers(DiagramType diagramType, Set<MarkerType> markerList, boolean rpmMarkersOnly);

	List<Mask> getMasks();

	Set<MarkerType> getMarkerTypes();
	
	void recalculateMarkers(Scalars.NumericQuantity order);

}
