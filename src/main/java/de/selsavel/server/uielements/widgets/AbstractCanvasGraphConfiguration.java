/*
 * Holds public, directly editable styling defaults for canvas graphs and turns them into a
 * CanvasGraphParams.
 */
package de.selsavel.server.uielements.widgets;

import de.selsavel.server.perspectives.ViewConfiguration;

/**
 * Configuration class for configuring all canvas graph widgets
 */
public abstract class AbstractCanvasGraphConfiguration implements ViewConfiguration {
	public int textSize = 11;
	public String textColor = "black";
	public String mouseCursorColor = "grey";
	public String audioCursorColor = "black";
	public String backgroundColor = "none";
	public String globalEventId = AbstractCanvasGraph.defaultGlobalEventId;
	
	/**
	 * The constructor runs the params setters, so a blank color or non-positive text size throws
	 * here, not on assignment; fixedCursor and showButtons stay false and true.
	 */
	public CanvasGraphParams toCanvasGraphParams() {
		return new CanvasGraphParams(textSize, textColor, mouseCursorColor, audioCursorColor, backgroundColor, globalEventId);
	}
}
