/*
 * Server side of the level graph, which is backed by two client scripts. Each added graph is kept
 * unchanged in a private list, and a scaled copy goes into the shared state. When the client
 * reports a zoom through the registered RPC, the state list is rebuilt from the originals, scaled
 * to the new range. The audio resource and duration are set separately through updateData. The
 * button and axis titles are translated once, at construction.
 */
package de.selsavel.server.uielements.widgets.levelgraph;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.uielements.widgets.AbstractGraphConnector;
import de.selsavel.server.uielements.widgets.CanvasGraphParams;
import de.selsavel.server.uielements.widgets.ZoomServerRPC;
import de.selsavel.server.util.DataScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;
import org.apache.shiro.util.Assert;

@JavaScript({"level-graph.js", "level-graph-connector.js"})
public class LevelGraphComponent extends AbstractGraphConnector {

    public static class LevelGraphState extends CanvasGraphState {

        {
            // Starts empty so that addGraph can append to the list at once.
            graphs = new ArrayList<>();
        }

        // NOTE: When editing state-related fields, remember the general rules for a Vaadin state!

        public List<ColoredGraph> graphs;
        public CanvasGraphParams canvasGraphParams;
        public double duration;
        public String timeSignalButtonTitle;
        public String resetZoomButtonTitle;
        public String secondCursorButtonTitle;
        public String durationTitle;
    }

    // Unscaled source graphs: each zoom scales from these, not from the already scaled copies in
    // the state.
    private final List<ColoredGraph> originalGraphs = new ArrayList<>();

    public LevelGraphComponent(CanvasGraphParams params) {
    	
        // Shiro's Assert throws IllegalArgumentException when params is null.
        Assert.notNull(params, "params cant be null");

        getState().canvasGraphParams = params;
        
        UiTranslator translator = new UiTranslator();
        getState().timeSignalButtonTitle = translator.text("spectrogram.switchTimeSignal");
        getState().resetZoomButtonTitle = translator.text("spectrogram.resetZoom");
        getState().secondCursorButtonTitle = translator.text("spectrogram.toggleSecondCursor");
        getState().durationTitle = translator.text("spectrogram.duration");
        
        // The cast gives the method reference its target type; registerRpc alone only asks for
        // a ServerRpc.
        registerRpc((ZoomServerRPC) this::onZoom);
    }

    // rescales copies of the original graphs to the zoomed range
    private void onZoom(double x1, double x2) {

        // Each zoom builds a new list and swaps it into the state instead of editing the old one.
        List<ColoredGraph> scaledGraphs = new ArrayList<>();
        for( ColoredGraph coloredGraph : originalGraphs ) {
            // The clone keeps the graph in originalGraphs from getting the scaled values.
            ColoredGraph scaledColoredGraph = (ColoredGraph) SerializationUtils.clone(coloredGraph);
            scaledColoredGraph.setValues(DataScaler.scaleLevelGraphData(scaledColoredGraph.getValues(), x1, x2));
            scaledGraphs.add(scaledColoredGraph);
        }
        getState().graphs = scaledGraphs;
    }

    public void addGraph(ColoredGraph coloredGraph) {

        Assert.notNull(coloredGraph, "graph cant be null");
        // The original is stored first. The state gets a clone scaled by the one-argument
        // overload, and a later zoom replaces that clone.
        originalGraphs.add(coloredGraph);
        ColoredGraph scaledColoredGraph = (ColoredGraph) SerializationUtils.clone(coloredGraph);
        scaledColoredGraph.setValues(DataScaler.scaleLevelGraphData(scaledColoredGraph.getValues()));
        getState().graphs.add(scaledColoredGraph);
    }

    public void removeAllGraphs() {

        // Both lists are cleared together, so a later zoom cannot bring back removed graphs.
        originalGraphs.clear();
        getState().graphs.clear();
    }
    
    public void updateData(File audioFile, double duration) {
    	
    	// Wraps the file so that it can be passed to the Resource overload.
    	FileResource audioFileResource = new FileResource(audioFile);
    	
    	updateData(audioFileResource, duration);
    }
    
    public void updateData(Resource audioResource, double duration) {

        // Registers the resource with the connector under the key audioFile, replacing any earlier
        // one under that key.
        setResource("audioFile", audioResource);
        getState().duration = duration;
    }

    @Override
    protected LevelGraphState getState() {
        return (LevelGraphState) super.getState();
    }
}
