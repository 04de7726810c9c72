/*
 * Server side of a JavaScript component that is loaded from colorgradient.js. A list of color
 * nodes and an event id are placed in the shared state, which Vaadin sends to the client script.
 */
package de.selsavel.server.uielements.widgets.colorgradient;

import com.vaadin.annotations.JavaScript;
import com.vaadin.shared.ui.JavaScriptComponentState;

import de.selsavel.server.uielements.widgets.AbstractCanvasGraph;
import de.selsavel.server.uielements.widgets.ColorNode;

import java.util.ArrayList;
import java.util.List;

@JavaScript({"colorgradient.js"})
public class ColorGradientComponent extends AbstractCanvasGraph {

    public static class ColorGradientComponentState extends JavaScriptComponentState {
        {
            // A fresh state holds an empty list instead of null until setColorGradient replaces
            // it.
            colorList = new ArrayList<>();

        }
        public List<ColorNode> colorList;
        public String globalEventId;


    }

    public ColorGradientComponent() {
        this("defaultGlobalEventPipeId");
    }

    public ColorGradientComponent(String globalEventId) {
        this.getState().globalEventId = globalEventId;
    }

    // Replaces the whole list and keeps the given list object itself, without copying it.
    public void setColorGradient(List<ColorNode> list) {
        getState().colorList = list;
    }

    @Override
    protected ColorGradientComponentState getState() {
        return (ColorGradientComponentState) super.getState();
    }
}
