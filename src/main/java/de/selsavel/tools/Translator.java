package de.selsavel.tools;

/**
 * Looks up the display text for a message key in the language of its user.
 */
public interface Translator {

	/**
	 * @param id the message key
	 * @param params values for the placeholders of the message
	 * @return the translated text
	 */
	public String text(String id, Object... params);

	/**
	 * Translates an enum constant under its message id.
	 *
	 * @param val the constant
	 * @param params values for the placeholders of the message
	 * @return the translated text
	 */
	public String text(Enum<?> val, Object... params);
}
