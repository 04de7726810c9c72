/*
 * Stand-in for the jain I18N add-on (com.jain.addon), written from the project's calls.
 */
package com.jain.addon;

/**
 * An object with a display name; message parameters of this type are shown by that name.
 */
public interface JNINamed {

	/**
	 * @return the name shown for this object
	 */
	String getDisplayName();
}
