/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts;

import java.io.Serializable;

import com.vaadin.addon.charts.model.Lang;
import com.vaadin.server.VaadinSession;

/**
 * Options shared by all charts of the current session, such as the language (month and weekday
 * names, separators).
 */
public class ChartOptions implements Serializable {

	private Lang lang;

	private ChartOptions() {
	}

	/**
	 * @return the options of the current session, created on first use
	 * @throws IllegalStateException if there is no current session
	 */
	public static ChartOptions get() {
		VaadinSession session = VaadinSession.getCurrent();
		if (session == null) {
			throw new IllegalStateException("ChartOptions need a current VaadinSession");
		}
		ChartOptions options = session.getAttribute(ChartOptions.class);
		if (options == null) {
			options = new ChartOptions();
			session.setAttribute(ChartOptions.class, options);
		}
		return options;
	}

	public void setLang(Lang lang) {
		// Only stored here; Vaadin Charts applies it to all charts.
		this.lang = lang;
	}
}
