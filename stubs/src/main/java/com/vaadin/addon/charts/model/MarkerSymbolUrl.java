/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * A marker drawn as the image at a URL.
 */
public class MarkerSymbolUrl implements MarkerSymbol {

	private final String url;

	public MarkerSymbolUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the symbol as written in the chart JSON, {@code url(...)}
	 */
	@Override
	public String toString() {
		return "url(" + url + ")";
	}
}
