/*
 * Stand-in for the WTPdfViewer add-on (com.whitestein.vaadin.widgets.wtpdfviewer), written from the
 * project's calls.
 */
package com.whitestein.vaadin.widgets.wtpdfviewer;

import com.vaadin.server.Resource;
import com.vaadin.ui.BrowserFrame;

/**
 * Shows a PDF document: a {@link BrowserFrame} on the PDF resource, rendered by the browser's own PDF
 * viewer.
 */
public class WTPdfViewer extends BrowserFrame {

	public WTPdfViewer() {
		super();
	}

	/**
	 * Shows the PDF; null shows nothing.
	 */
	public void setResource(Resource resource) {
		setSource(resource);
	}
}
