/*
 * Stand-in for the Viritin add-on (org.vaadin.viritin), written from the project's calls.
 */
package org.vaadin.viritin.util;

import com.vaadin.server.ClientConnector;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.UI;

import elemental.json.Json;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sets JavaScript properties on HTML elements of a component in the browser, e.g. {@code autocomplete}
 * on the input of a combo box. An element is found by an XPath relative to the component's root
 * element; the properties are set again each time the component is attached.
 */
public class HtmlElementPropertySetter implements Serializable {
	private static final AtomicLong ids = new AtomicLong();

	private final AbstractComponent component;
	/** key: xpath + NUL + property name, value: {xpath, property, value as JSON} */
	private final Map<String, String[]> properties = new LinkedHashMap<>();

	public HtmlElementPropertySetter(AbstractComponent component) {
		this.component = component;
		component.addAttachListener((ClientConnector.AttachListener) e -> apply());
	}

	/**
	 * Sets a property on the element at the XPath below the component's root element ("." is the root).
	 */
	public void setProperty(String xpath, String property, Object value) {
		String json = value == null ? "null" : value instanceof Boolean || value instanceof Number
				? value.toString() : Json.create(value.toString()).toJson();
		properties.put(xpath + '\0' + property, new String[] { xpath, property, json });
		apply();
	}

	private void apply() {
		UI ui = component.getUI();
		if (ui == null || properties.isEmpty()) {
			return;
		}
		if (component.getId() == null) {
			component.setId("heps-" + ids.incrementAndGet());
		}
		StringBuilder js = new StringBuilder("(function(){var r=document.getElementById(")
				.append(Json.create(component.getId()).toJson()).append(");if(!r)return;var e;");
		for (String[] p : properties.values()) {
			js.append("e=document.evaluate(").append(Json.create(p[0]).toJson())
					.append(",r,null,XPathResult.FIRST_ORDERED_NODE_TYPE,null).singleNodeValue;if(e)e[")
					.append(Json.create(p[1]).toJson()).append("]=").append(p[2]).append(';');
		}
		js.append("})();");
		ui.getPage().getJavaScript().execute(js.toString());
	}
}
