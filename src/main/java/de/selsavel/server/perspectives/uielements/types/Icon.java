package de.selsavel.server.perspectives.uielements.types;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

/**
 * A single font icon shown as a component in a given colour and size, e.g. a status mark.
 */
public class Icon extends Label {

	private static final long serialVersionUID = -1538460253185104519L;

	/**
	 * Colours an icon can take.
	 */
	public enum Color {
		/** The theme's colour for success. */
		GREEN("#2c9720");

		private final String css;

		private Color(String css) {
			this.css = css;
		}

		/**
		 * @return the colour as CSS value
		 */
		public String getCss() {
			return css;
		}
	}

	/**
	 * @param icon the icon to show
	 * @param color its colour
	 * @param size its size in pixels
	 */
	public Icon(VaadinIcons icon, Color color, int size) {
		// The label renders HTML. Only the icon's font family, the enum colour and an int size are
		// inserted into the markup.
		super(html(icon, color, size), ContentMode.HTML);
		// Without an undefined size the label would take its container's width instead of fitting
		// the glyph.
		setSizeUndefined();
		addStyleName("selsavel-icon");
	}

	private static String html(VaadinIcons icon, Color color, int size) {
		// The codepoint is written as a hex character reference. A codepoint of 0x41 at size 16
		// yields "&#x41;" and "font-size: 16px". A line-height of 1 keeps the label as tall as the
		// glyph.
		return String.format("<span class=\"v-icon\" style=\"font-family: %s; color: %s; font-size: %dpx; line-height: 1;\">&#x%x;</span>",
				icon.getFontFamily(), color.getCss(), size, icon.getCodepoint());
	}
}
