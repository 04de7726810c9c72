/*
 * Serializable value object with the display settings shared by canvas graph components: text size
 * and colors, background, global event id, and the fixed-cursor and show-buttons flags. Every
 * constructor ends in the eight-argument one, which applies each value through its setter. The
 * same checks therefore hold at construction and on later changes: text size must be positive and
 * every string must contain text, otherwise an IllegalArgumentException is thrown.
 */
package de.selsavel.server.uielements.widgets;

import java.io.Serializable;

import org.apache.shiro.util.Assert;

public class CanvasGraphParams implements Serializable {
	private int textSize;
	private String textColor;
	private String mouseCursorColor;
	private String audioCursorColor;
	private String backgroundColor;
	private String globalEventId;
	private boolean fixedCursor;
	private boolean showButtons;
	
	public CanvasGraphParams(int textSize, String textColor, String mouseCursorColor, String audioCursorColor, String backgroundColor, String globalEventId, boolean fixedCursor, boolean showButtons) {
		setTextSize(textSize);
		setTextColor(textColor);
		setMouseCursorColor(mouseCursorColor);
		setAudioCursorColor(audioCursorColor);
		setBackgroundColor(backgroundColor);
		setGlobalEventId(globalEventId);
		setFixedCursor(fixedCursor);
		setShowButtons(showButtons);
	}
	
	/**
	 * Defaults fixedCursor to false and showButtons to true.
	 */
	public CanvasGraphParams(int textSize, String textColor,String mouseCursorColor, String audioCursorColor, String backgroundColor, String globalEventId) {
		this(textSize, textColor,mouseCursorColor, audioCursorColor, backgroundColor, globalEventId , false, true);
	}	
	
	public CanvasGraphParams() {
		// Mirrors the field defaults of AbstractCanvasGraphConfiguration.
		this(11, "black", "grey", "black", "none", AbstractCanvasGraph.defaultGlobalEventId);
	}
	
	public String getMouseCursorColor() {
		return mouseCursorColor;
	}

	public void setMouseCursorColor(String mouseCursorColor) {
		// Shiro's Assert.hasText rejects null, empty and whitespace-only strings; the other string
		// setters apply the same check.
		Assert.hasText(mouseCursorColor);
		this.mouseCursorColor = mouseCursorColor;
	}

	public String getAudioCursorColor() {
		return audioCursorColor;
	}

	public void setAudioCursorColor(String audioCursorColor) {
		Assert.hasText(audioCursorColor);
		this.audioCursorColor = audioCursorColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		Assert.hasText(backgroundColor);
		this.backgroundColor = backgroundColor;
	}

	public int getTextSize() {
		return textSize;
	}
	public void setTextSize(int textSize) {
		// Zero is rejected as well as negative sizes, e.g. 0 throws while 1 is accepted.
		if(textSize <= 0) {
			throw new IllegalArgumentException("Invalid text size has to be greater than 0");
		}
		this.textSize = textSize;
	}
	
	public String getTextColor() {
		return textColor;
	}
	
	public void setTextColor(String textColor) {
		Assert.hasText(textColor);
		this.textColor = textColor;
	}
	
	public String getGlobalEventId() {
		return globalEventId;
	}
	
	public void setGlobalEventId(String globalEventId) {
		Assert.hasText(globalEventId);
		this.globalEventId = globalEventId;
	}
	
	public boolean isFixedCursor() {
		return fixedCursor;
	}

	/**
	 * The boolean setters have no checks.
	 */
	public void setFixedCursor(boolean fixedCursor) {
		this.fixedCursor = fixedCursor;
	}

	
	public void setShowButtons(boolean showButtons) {
		this.showButtons = showButtons;
	}

	public boolean isShowButtons() {
		return showButtons;
	}
}
