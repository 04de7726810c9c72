/*
 * Four pan steps, each with a text label, an icon and a signed pan factor. Negative factors move
 * back and positive ones forward. The outer steps move ten times as far as the inner ones.
 */
package de.selsavel.server.perspectives.uielements.types;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;

public enum PanMeasurements {
	MINUS_MINUS("<<", FontAwesome.BACKWARD, -10),
	MINUS("<", FontAwesome.CHEVRON_LEFT, -1),
	PLUS(">", FontAwesome.CHEVRON_RIGHT, 1),
	PLUS_PLUS(">>", FontAwesome.FORWARD, 10);
	
	private String text;
	private Resource icon;
	/**
	 * -10, -1, 1 or 10.
	 */
	private double panFactor;
			
	PanMeasurements(String text, Resource icon, double panFactor)
	{
		this.text = text;
		this.icon = icon;
		this.panFactor = panFactor;
	}
	
	public Resource getIcon()
	{
		return icon;
	}
	
	public String getText()
	{
		return text;
	}

	public double getPanFactor() {
		return panFactor;
	}
	
}
