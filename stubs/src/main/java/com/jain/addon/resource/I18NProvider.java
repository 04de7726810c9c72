/*
 * Stand-in for the jain I18N add-on (com.jain.addon), written from the project's calls.
 */
package com.jain.addon.resource;

import java.io.Serializable;
import java.util.Locale;

/**
 * Source of the translated texts of a UI: plain texts, titles and messages, looked up by key for a
 * locale and formatted with the given parameters.
 */
public interface I18NProvider extends Serializable {

	/**
	 * @return the text for the key, or the key itself if there is none
	 */
	String getText(Locale locale, String identifier, Object... parameters);

	/**
	 * @return the title text for the key, or the key itself if there is none
	 */
	String getTitle(Locale locale, String identifier, Object... parameters);

	/**
	 * @return the message text for the key, or the key itself if there is none
	 */
	String getMessage(Locale locale, String identifier, Object... parameters);
}
