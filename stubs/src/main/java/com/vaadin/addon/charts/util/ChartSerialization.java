/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.vaadin.addon.charts.model.AbstractConfigurationObject;
import com.vaadin.addon.charts.model.AxisList;
import com.vaadin.addon.charts.model.MarkerSymbol;
import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * Writes chart configuration objects as JSON in the form of the chart library's options: fields
 * under their names, unset (null) options left out, enums, colors and marker symbols as their
 * strings, axis lists as arrays and non-finite numbers as null. Transient fields are skipped.
 */
public final class ChartSerialization {

	private static final JsonSerializer<Object> AS_STRING = (src, type, context) -> new JsonPrimitive(src.toString());

	private static final Gson GSON = new GsonBuilder()
			.registerTypeHierarchyAdapter(Enum.class, AS_STRING)
			.registerTypeHierarchyAdapter(MarkerSymbol.class, AS_STRING)
			.registerTypeHierarchyAdapter(SolidColor.class, AS_STRING)
			.registerTypeHierarchyAdapter(AxisList.class,
					(JsonSerializer<AxisList<?>>) (src, type, context) -> context.serialize(src.getAxes()))
			.registerTypeAdapter(Double.class, (JsonSerializer<Double>) (src, type, context) -> finite(src.doubleValue(), src))
			.registerTypeAdapter(Float.class, (JsonSerializer<Float>) (src, type, context) -> finite(src.doubleValue(), src))
			.create();

	private ChartSerialization() {
	}

	/**
	 * @param object a configuration or any part of it
	 * @return its JSON form
	 */
	public static String toJSON(AbstractConfigurationObject object) {
		return GSON.toJson(object);
	}

	private static JsonElement finite(double value, Number number) {
		return Double.isNaN(value) || Double.isInfinite(value) ? JsonNull.INSTANCE : new JsonPrimitive(number);
	}
}
