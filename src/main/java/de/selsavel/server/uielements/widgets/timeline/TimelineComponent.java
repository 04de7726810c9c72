/*
 * A client-rendered timeline whose only server-side data is a global event id, which it passes to
 * timeline.js through shared state.
 */
package de.selsavel.server.uielements.widgets.timeline;

import com.vaadin.annotations.JavaScript;
import com.vaadin.shared.ui.JavaScriptComponentState;

import de.selsavel.server.uielements.widgets.AbstractCanvasGraph;

@JavaScript({ "timeline.js" })
public class TimelineComponent extends AbstractCanvasGraph {
	
	public static class TimelineComponentState extends JavaScriptComponentState {
		public String globalEventId;
	}

	// The id is stored as given, so null is passed on to the client unchanged.
	public TimelineComponent(String globalEventId) {
		getState().globalEventId = globalEventId;
	}
	
	@Override
	protected TimelineComponentState getState() {
		return (TimelineComponentState) super.getState();
	}

}
