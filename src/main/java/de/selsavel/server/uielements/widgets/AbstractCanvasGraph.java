/*
 * Server-side base for the canvas graph components: the @JavaScript list loads the client scripts
 * they share, and the class holds the default global event id. Connector requests get a byte-range
 * response header, and I/O failures are not passed on.
 */
package de.selsavel.server.uielements.widgets;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.ui.AbstractJavaScriptComponent;

import java.io.IOException;

/**
 * Base class for all canvas graph widgets
 */
@JavaScript({"state-registry.js", "constants.js", "helpers/canvas-helpers.js", "helpers/cursor-hitbox.js", "global-audio-handler.js", "abstract-zoom-canvas.js", "abstract-zoom-cursor-canvas.js", "abstract-audio-cursor-canvas.js", "abstract-audio-cursor-grid-canvas.js", "global-margin-registry.js", "labels-component.js"})
public abstract class AbstractCanvasGraph extends AbstractJavaScriptComponent {

	public static final String defaultGlobalEventId = "defaultGlobalEventPipeId";

	@Override
	public boolean handleConnectorRequest(VaadinRequest request, VaadinResponse response, String path) {
		// The header is set before delegating, so it is on the response whatever the superclass
		// writes.
		response.setHeader("Accept-Ranges", "bytes");
		try {
			return super.handleConnectorRequest(request, response, path);
		} catch (IOException e) {
			// An IOException from the superclass is reported as handled by returning true instead
			// of propagating.
			return true; //Ignore silently
		}
	}
}
