/*
 * Stand-in for the ScaleImage add-on (org.vaadin.alump.scaleimage), written from the project's calls.
 */
package org.vaadin.alump.scaleimage;

import com.vaadin.server.ClientConnector;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.vaadin.alump.scaleimage.css.BackgroundCssValue;

/**
 * An image that scales to the component's size as its CSS background settings say. It is a Vaadin
 * {@link Image} (set the picture with {@code setSource}); the settings become a style rule for the
 * {@code img} element, added to the page: {@code background-size} as {@code object-fit},
 * {@code background-position-x/y} as {@code object-position} and {@code background-color} as is
 * ({@code background-repeat} has no meaning for a single picture).
 */
public class ScaleImage extends Image {

	/** style names whose rule was already added, per UI */
	private static final Map<UI, Set<String>> addedRules = Collections.synchronizedMap(new WeakHashMap<>());

	private final Map<String, String> css = new LinkedHashMap<>();
	private String cssStyleName;
	/** the style rule for {@link #cssStyleName} */
	private String rule;

	public ScaleImage() {
		addAttachListener((ClientConnector.AttachListener) e -> addRule());
	}

	/** Sets the background settings; later values replace earlier ones of the same property. */
	public void setCssValues(BackgroundCssValue... values) {
		for (BackgroundCssValue value : values) {
			css.put(value.getCssProperty(), value.getCssValue());
		}
		if (cssStyleName != null) {
			removeStyleName(cssStyleName);
		}
		// This stub styles the img element with object-fit, unlike the add-on, which draws the
		// picture as its element's CSS background.
		StringBuilder body = new StringBuilder();
		String size = css.get("background-size");
		if (size != null) {
			body.append("object-fit:").append("auto".equals(size) ? "none" : size).append(';');
		}
		String x = css.get("background-position-x");
		String y = css.get("background-position-y");
		if (x != null || y != null) {
			body.append("object-position:").append(x != null ? x : "center").append(' ').append(y != null ? y : "center").append(';');
		}
		String color = css.get("background-color");
		if (color != null) {
			body.append("background-color:").append(color.toLowerCase()).append(';');
		}
		cssStyleName = "scaleimage-" + Integer.toHexString(body.toString().hashCode());
		addStyleName(cssStyleName);
		rule = ".v-image." + cssStyleName + "{" + body + "}";
		addRule();
	}

	private void addRule() {
		UI ui = getUI();
		if (ui == null || rule == null) {
			return;
		}
		Set<String> added = addedRules.computeIfAbsent(ui, u -> new HashSet<>());
		if (added.add(cssStyleName)) {
			ui.getPage().getStyles().add(rule);
		}
	}
}
