/*
 * Server side of a time-signal graph with audio playback. Callers add full-resolution graphs,
 * which are kept untouched, while resampled copies go into shared state for the client. A zoom
 * request from the client rebuilds those copies from the originals over the requested fraction of
 * the x-range. The audio is attached as a resource together with its duration. The button titles
 * are translated once, at construction.
 */
package de.selsavel.server.uielements.widgets.timesignal;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.Resource;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.uielements.widgets.AbstractGraphConnector;
import de.selsavel.server.uielements.widgets.CanvasGraphParams;
import de.selsavel.server.uielements.widgets.ZoomServerRPC;
import de.selsavel.server.uielements.widgets.levelgraph.ColoredGraph;
import de.selsavel.server.util.DataScaler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.SerializationUtils;
import org.apache.shiro.util.Assert;

@JavaScript({ "timesignal.js", "timesignal-connector.js" })
public class TimeSignalComponent extends AbstractGraphConnector {
	/**
	 * hold original graphs for zooming
	 */
	private final List<ColoredGraph> originalGraphs = new ArrayList<>();

	public static class TimeSignalState extends CanvasGraphState {
		// default values
		public List<ColoredGraph> graphs = new ArrayList<>();
		
		public CanvasGraphParams canvasGraphParams;
		public double duration;
		public String levelGraphButtonTitle;
		public String resetZoomButtonTitle;
		public String secondCursorButtonTitle;
		public String durationTitle;
	}
	
	public TimeSignalComponent(CanvasGraphParams canvasGraphParams) {
		// This rejects null with NullPointerException, whereas addGraph rejects a null graph with
		// IllegalArgumentException.
		Objects.requireNonNull(canvasGraphParams);
		getState().canvasGraphParams = canvasGraphParams;
		UiTranslator trans = new UiTranslator();
		getState().levelGraphButtonTitle = trans.text("spectrogram.switchLevelGraph");
		getState().resetZoomButtonTitle = trans.text("spectrogram.resetZoom");
		getState().secondCursorButtonTitle = trans.text("spectrogram.toggleSecondCursor");
		getState().durationTitle = trans.text("spectrogram.duration");
		
		// The cast gives the method reference its target type, since registerRpc itself only
		// asks for a ServerRpc.
		registerRpc((ZoomServerRPC) this::onZoom);
	}
	
	// start and end are fractions of the full x-range. With 10000 values and a range of 0.25 to
	// 0.5, the crop starts at round(0.25*10000)=2500, spans 2500 values and is resampled to 625.
	// Zooming always starts from the originals, so repeated zooms do not degrade the data.
	private void onZoom(double start, double end) {
		List<ColoredGraph> newGraphs = new ArrayList<>();
		for (ColoredGraph originalGraph : originalGraphs) {
			// The deep copy via serialization leaves the stored original unchanged when its values
			// are replaced.
			ColoredGraph copy = (ColoredGraph) SerializationUtils.clone(originalGraph);
			copy.setValues(DataScaler.scaleLevelGraphData(copy.getValues(), start, end));
			newGraphs.add(copy);
		}
		// Replacing the whole list through getState marks the state dirty, so the client gets the
		// zoomed graphs.
		getState().graphs = newGraphs;
	}
	
	// The caller's own object is kept as the original, so later changes to it show up in zoom
	// results. The state list stays index-aligned with originalGraphs.
	public void addGraph(ColoredGraph graph) {
		Assert.notNull(graph, "graph cant be null");	
		originalGraphs.add(graph);
		ColoredGraph copy = (ColoredGraph) SerializationUtils.clone(graph);
		// The full range from 0 to 1 is resampled to 625 points, so for example 100 values are
		// stretched to 625.
		copy.setValues(DataScaler.scaleLevelGraphData(copy.getValues()));
		getState().graphs.add(copy);
	}

	// Both lists are cleared together to keep originals and displayed copies aligned.
	public void removeAllGraphs() {
		originalGraphs.clear();
		getState().graphs.clear();
	}
	
	public void updateAudio(Resource resource, double duration) {
		// The audio is registered as a connector resource under the key audioFile.
		setResource("audioFile", resource);
		getState().duration = duration;
	}
	
	@Override
	protected TimeSignalState getState() {
		return (TimeSignalState) super.getState();
	}
}
