/*
 * Server side of the spectrogram canvas. updateData keeps the raw matrix and puts a scaled copy
 * into the shared state, together with the dB and frequency bounds, colors, duration and audio
 * resource. A zoom reported by the client through the registered RPC rescales the kept raw matrix
 * into the state. Horizontal lines are held in the state as a list of relative positions.
 * clearData drops both the raw and the shown matrix.
 */
package de.selsavel.server.uielements.widgets.spectrogram;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.Resource;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.uielements.widgets.AbstractGraphConnector;
import de.selsavel.server.uielements.widgets.CanvasGraphParams;
import de.selsavel.server.uielements.widgets.ColorNode;
import de.selsavel.server.uielements.widgets.ZoomServerRPC;
import de.selsavel.server.util.DataScaler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JavaScript({"spectrogram-canvas.js", "spectrogram-canvas-connector.js"})
public class SpectrogramComponent extends AbstractGraphConnector {

    private static final long serialVersionUID = 6901637797715224917L;

    public static class SpectrogramState extends CanvasGraphState {

        {
            // The list starts empty so addLine can append at once; values and colorList stay null
            // until updateData.
            linesList = new ArrayList<>();
        }

        // NOTE: When editing state-related fields, remember the general rules for a Vaadin state!

        public double[][] values;
        public double min;
        public double max;
        public double duration;
        public double minFreq, maxFreq;
        public List<ColorNode> colorList;
        public List<Double> linesList;
        public CanvasGraphParams canvasGraphParams;
        public String durationTitle;
        public String frequencyTitle;
    }

    // Raw matrix from the last updateData; it is null before that call and after clearData.
    private double[][] original;

    public SpectrogramComponent(CanvasGraphParams params) {
    	
        // A null params fails here with IllegalArgumentException rather than later.
        if(!Objects.nonNull(params)) {
            throw new IllegalArgumentException("params cant be null!");
        }

        getState().canvasGraphParams = params;
        
        UiTranslator translator = new UiTranslator();
        getState().durationTitle = translator.text("spectrogram.duration");
        getState().frequencyTitle = translator.text("spectrogram.frequency");
        
        registerRpc((ZoomServerRPC) this::onZoom);
    }

    public void updateData(double[][] values, double minDb, double maxDb, double minFreq,
            double maxFreq, List<ColorNode> colors, double duration, Resource audioResource) {

        // Both new double[0][] and {{}} throw here, but only the first row is checked. A null
        // values throws NullPointerException on reading its length.
        if(values.length == 0 || values[0].length == 0){
            throw new IllegalArgumentException("values array can't be empty");
        }

        // The resource may be null, as SpectrogramWidget passes.
        setResource("audioFile", audioResource);

        // Kept by reference, and only the scaled copy goes into the state.
        original = values;
        getState().values = DataScaler.scaleSpectrogramData(original);
        getState().min = minDb;
        getState().max = maxDb;

        getState().minFreq = minFreq;
        getState().maxFreq = maxFreq;

        getState().duration = duration;
        getState().colorList = colors;
    }

    /**
     * Shows no spectrogram, and so no spectrum beside it, until the next updateData.
     */
    public void clearData() {
        original = null;
        getState().values = new double[0][];
    }

    public void addLine(double relY) {
        // Appends the value as given, so duplicates are kept.
        getState().linesList.add(relY);
    }

    public void removeAllLines() {
        getState().linesList.clear();
    }

    // rescales the original data to the zoomed range
    private void onZoom(double x1, double x2) {
        // Each zoom scales again from the raw matrix, so zooms do not compound.
        getState().values = DataScaler.scaleSpectrogramData(original, x1, x2);
    }

    @Override
    protected SpectrogramState getState() {
        return (SpectrogramState) super.getState();
    }
}
