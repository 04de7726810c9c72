/*
 * Stand-in for the jain I18N add-on (com.jain.addon), written from the project's calls.
 */
package com.jain.addon.component.upload;

import com.vaadin.ui.ProgressBar;

/**
 * Progress indicator of an upload: a Vaadin {@link ProgressBar}, whose {@code setValue(float)} and
 * {@code reset()} the project uses.
 */
public class JProgressIndicator extends ProgressBar {

	public JProgressIndicator() {
		super(0f);
	}
}
