package de.selsavel.server.uielements.widgets;

import com.vaadin.annotations.JavaScript;
import com.vaadin.shared.communication.ClientRpc;
import com.vaadin.shared.ui.JavaScriptComponentState;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all graph connectors
 */
@JavaScript("graph-connector.js")
public abstract class AbstractGraphConnector extends AbstractCanvasGraph {
		
	/**
	 * The numeric id, not the enum name, is what reaches the client, both as RPC argument and as
	 * state map key.
	 */
	public enum AxisType {
		X(0),
		Y_LEFT(1),
		Y_RIGHT(2)
		;
		private final int id;
		AxisType(int id) {
			this.id = id;
		}
		public int getId() {
			return id;
		}
	}

	public static class AxisTicksConfig {
		public double interval;
		public double tickLength;
		public int tickWidth;
		public boolean hasLabels;
		public String color;		
		public AxisTicksConfig(double interval, double tickLength, int tickWidth, boolean hasLabels,String color) {
			this.interval = interval;
			this.tickLength = tickLength;
			this.tickWidth = tickWidth;
			this.hasLabels = hasLabels;
			this.color = color;
		}
	}
	
	public static class MinMaxObject {
		public double min;
		public double max;		
		public MinMaxObject(double min, double max) {
			this.min = min;
			this.max = max;
		}
	}	
	
	/**
	 * Map keys are the axis id as a string, e.g. "1" for Y_LEFT, since the shared state is
	 * serialized to JSON for the client.
	 */
	public static class CanvasGraphState extends JavaScriptComponentState {		
		public Map<String, MinMaxObject> axisZoomConstraints = new HashMap<>();
		public Map<String, MinMaxObject> axisInitialZoom =  new HashMap<>();
	}
	
	public interface CanvasRpc extends ClientRpc {
		public void resize();
		public void resetZoom();
		/**
		 * Interval configurations the client chooses from so ticks stay at least minTickSeparation
		 * px apart.
		 */
		public void setDynamicAxisTicks(int axisId, AxisTicksConfig[] availableIntervalConfigs, int minTickSeparation, int maxTickTypesShown);
		public void addAxisTicks(int axisId, AxisTicksConfig axisTicksConfig);
		public void removeAxisTicks();
	}
	
	/**
	 * Resize canvas component
	 */
	public void resize() {
		getRpcProxy(CanvasRpc.class).resize();
	}

	/**
	 * Restores initial zoom
	 */
	public void resetZoom() {
		getRpcProxy(CanvasRpc.class).resetZoom();
	}
	
	/**
	 * Sets dynamic axis ticks for an axis
	 * @param axis axis to set the ticks for
	 * @param availableIntervalConfigs available interval configurations
	 * @param minTickSeparation minimum space in px between drawn ticks
	 * @param maxTickTypesShown maximum ticks types that can be shown at a time
	 */
	public void setDynamicAxisTicks(AxisType axis, AxisTicksConfig[] availableIntervalConfigs, int minTickSeparation, int maxTickTypesShown) {
		// The client side only handles X and Y_LEFT here; Y_RIGHT fails fast on the server.
		if(axis==AxisType.Y_RIGHT) {
			throw new UnsupportedOperationException("Not yet implemented on client-side!");
		}
		getRpcProxy(CanvasRpc.class).setDynamicAxisTicks(axis.id, availableIntervalConfigs, minTickSeparation, maxTickTypesShown);
	}
	
	/**
	 * Adds static axis ticks to an axis
	 * @param axisType axis to add static axis ticks to
	 * @param interval interval of static axis ticks
	 * @param tickLength length of static axis ticks
	 * @param tickWidth width of static axis ticks
	 * @param hasLabels whether axis with labels has to be added
	 * @param color color for axis
	 */
	public void addAxisTicks(AxisType axisType, double interval, double tickLength, int tickWidth, boolean hasLabels,String color) {
		getRpcProxy(CanvasRpc.class).addAxisTicks(axisType.getId(), new AxisTicksConfig(interval, tickLength, tickWidth, hasLabels,color));
	}
	
	/**
	 * Removes all static axis ticks
	 */
	public void removeAxisTicks() {
		getRpcProxy(CanvasRpc.class).removeAxisTicks();
	}
	
	/**
	 * Sets axis zoom constraints with the minimal value the axis should show
	 * and the highest value the axis should show.
	 * @param axisType axis type to set zoom constraints
	 * @param min minimum axis value
	 * @param max maximum axis value
	 */
	public void setAxisZoomConstraints(AxisType axisType, double min, double max) {
		// Replaces any earlier constraint for the same axis; min and max are not checked against
		// each other.
		getState().axisZoomConstraints.put(String.valueOf(axisType.id), new MinMaxObject(min, max));
	}

	/**
	 * Setup initial axis scales for axis
	 * @param axisType axis type to set initial zoom
	 * @param min minimum axis value
	 * @param max maximum axis value
	 */
	public void setAxisInitialZoom(AxisType axisType, double min, double max) {
		// Replaces any earlier initial zoom for the same axis; resetZoom returns to these values.
		getState().axisInitialZoom.put(String.valueOf(axisType.id), new MinMaxObject(min, max));
	}

	@Override
	protected CanvasGraphState getState() {
		return (CanvasGraphState)super.getState();
	}
}
