/*
 * Contract for a chart that can highlight chosen x- and y-axis values and take its plotted content
 * as a list of GraphContent items; ValueType names three value kinds.
 */
package de.selsavel.server.perspectives.uielements.interfaces;

import de.selsavel.server.data.types.GraphContent;
import de.selsavel.server.perspectives.uielements.types.HighlightedValue;

import java.util.List;

public interface SelsavelChart {

	enum ValueType {
		Double, Timestamp, Boolean
	};

	void highlightXAxisValues(String type, List<HighlightedValue> values, String group);

	void highlightYAxisValues(List<HighlightedValue> values);

	void setGraphContent(List<GraphContent> content);

}
