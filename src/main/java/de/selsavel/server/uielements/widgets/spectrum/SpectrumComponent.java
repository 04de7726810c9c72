/*
 * Server side of a spectrum graph drawn by the two listed client scripts. It keeps the display
 * range, stroke colour and canvas parameters in shared state, and Vaadin sends that state to the
 * scripts.
 */
package de.selsavel.server.uielements.widgets.spectrum;

import com.vaadin.annotations.JavaScript;

import de.selsavel.server.uielements.widgets.AbstractGraphConnector;
import de.selsavel.server.uielements.widgets.CanvasGraphParams;

import org.apache.shiro.util.Assert;

@JavaScript({ "spectrum-component.js", "spectrum-connector.js" })
public class SpectrumComponent extends AbstractGraphConnector {
	
	// Vaadin serializes these public fields to the client, so changing any of them changes what
	// the script draws.
	public static class SpectrumComponentState extends CanvasGraphState {
		// default values
		public double min = -100;
		public double max = 0;
		public String strokeColor = "white";
		
		public CanvasGraphParams canvasGraphParams;
	}
	
	public SpectrumComponent(CanvasGraphParams canvasGraphParams) {
		// Shiro's Assert throws IllegalArgumentException, so a component is never built without
		// canvas parameters.
		Assert.notNull(canvasGraphParams, "params cant be null");
		getState().canvasGraphParams = canvasGraphParams;
	}

	// The values are stored as given, with no ordering check between min and max.
	public void updateData(double min, double max) {
		getState().min = min;
		getState().max = max;
	}
	
	// Vaadin takes the state class from the return type of getState, which is what makes this cast
	// valid.
	@Override
	protected SpectrumComponentState getState() {
		return (SpectrumComponentState) super.getState();
	}
}
