/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts;

import java.lang.reflect.Method;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.util.ChartSerialization;
import com.vaadin.shared.Registration;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.util.ReflectTools;

/**
 * A chart component. This stand-in does not render graphics: drawing shows the JSON of the
 * configuration it was given as preformatted text, so a user can see what the chart holds.
 * <p>
 * A raw JSON configuration given with {@link #setJsonConfig(String)} or {@link #drawChart(String)}
 * supplies the options that the typed {@link Configuration} does not express; options the
 * configuration sets itself take precedence.
 * </p>
 * Listeners are kept through Vaadin's event router; nothing fires them, as there is no client side.
 */
public class Chart extends CustomComponent {


	private static final Method POINT_CLICK = ReflectTools.findMethod(PointClickListener.class, "onClick", PointClickEvent.class);
	private static final Method SERIES_HIDE = ReflectTools.findMethod(SeriesHideListener.class, "onHide", SeriesHideEvent.class);
	private static final Method SERIES_SHOW = ReflectTools.findMethod(SeriesShowListener.class, "onShow", SeriesShowEvent.class);
	private static final Method X_EXTREMES = ReflectTools.findMethod(XAxesExtremesChangeListener.class, "onXAxesExtremesChange",
			XAxesExtremesChangeEvent.class);

	private final Label view = new Label("", ContentMode.PREFORMATTED);
	private Configuration configuration = new Configuration();
	private String jsonConfig;

	public Chart() {
		view.setSizeUndefined();
		Panel panel = new Panel(view);
		panel.addStyleName("borderless");
		panel.setSizeFull();
		setCompositionRoot(panel);
		addStyleName("v-chart");
		setWidth("100%");
		setHeight("400px");
		render();
	}

	/**
	 * @param type the default series type of the chart
	 */
	public Chart(ChartType type) {
		this();
		configuration.getChart().setType(type);
		render();
	}

	/**
	 * @return the configuration shown by this chart; changes show after the next drawChart
	 */
	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Stores a raw JSON configuration whose options fill in what the typed configuration leaves out.
	 * It shows with the next drawChart.
	 */
	public void setJsonConfig(String jsonConfig) {
		this.jsonConfig = jsonConfig;
	}

	/**
	 * Draws the current configuration again.
	 */
	public void drawChart() {
		render();
	}

	/**
	 * Replaces the configuration and draws it.
	 */
	public void drawChart(Configuration configuration) {
		this.configuration = configuration;
		render();
	}

	/**
	 * Sets the raw JSON configuration (see {@link #setJsonConfig(String)}) and draws.
	 */
	public void drawChart(String jsonConfig) {
		this.jsonConfig = jsonConfig;
		render();
	}

	public Registration addPointClickListener(PointClickListener listener) {
		return addListener(PointClickEvent.class, listener, POINT_CLICK);
	}

	public Registration addSeriesHideListener(SeriesHideListener listener) {
		return addListener(SeriesHideEvent.class, listener, SERIES_HIDE);
	}

	public Registration addSeriesShowListener(SeriesShowListener listener) {
		return addListener(SeriesShowEvent.class, listener, SERIES_SHOW);
	}

	public Registration addXAxesExtremesChangeListener(XAxesExtremesChangeListener listener) {
		return addListener(XAxesExtremesChangeEvent.class, listener, X_EXTREMES);
	}

	@SuppressWarnings("deprecation")
	public void removeXAxesExtremesChangeListener(XAxesExtremesChangeListener listener) {
		removeListener(XAxesExtremesChangeEvent.class, listener);
	}

	/**
	 * Shows the configuration's JSON, completed by the raw JSON configuration, pretty-printed.
	 */
	private void render() {
		JsonObject shown = configuration == null ? new JsonObject()
				: JsonParser.parseString(ChartSerialization.toJSON(configuration)).getAsJsonObject();
		if (jsonConfig != null && !jsonConfig.isEmpty()) {
			try {
				JsonElement raw = JsonParser.parseString(jsonConfig);
				if (raw.isJsonObject()) {
					fillMissing(shown, raw.getAsJsonObject());
				}
			} catch (JsonParseException e) {
				shown.addProperty("invalidJsonConfig", jsonConfig);
			}
		}
		view.setValue(new GsonBuilder().setPrettyPrinting().create().toJson(shown));
	}

	/**
	 * Copies into target every option of source that target lacks, descending into nested objects.
	 */
	private static void fillMissing(JsonObject target, JsonObject source) {
		for (Map.Entry<String, JsonElement> e : source.entrySet()) {
			JsonElement own = target.get(e.getKey());
			if (own == null) {
				target.add(e.getKey(), e.getValue().deepCopy());
			} else if (own.isJsonObject() && e.getValue().isJsonObject()) {
				fillMissing(own.getAsJsonObject(), e.getValue().getAsJsonObject());
			}
		}
	}
}
