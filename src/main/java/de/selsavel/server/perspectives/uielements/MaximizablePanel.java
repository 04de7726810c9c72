/*
 * Puts a given component into a titled panel with a maximize button, and lets callers swap that
 * component later.
 */
package de.selsavel.server.perspectives.uielements;

import com.vaadin.ui.Component;
import com.vaadin.ui.MenuBar;

public class MaximizablePanel extends AbstractUIElement {

	private static final long serialVersionUID = 3316422534989609965L;

	/**
	 * The superclass receives the title and maximize button before the content is set, so the
	 * panel chrome exists first.
	 */
	public MaximizablePanel(String title, Component content, MaximizeButton maximizeButton) {
		super(title, maximizeButton);
		setContent(content);
	}

	/**
	 * Adds nothing, because the content is already set in the constructor.
	 */
	@Override
	protected void initGUI(MenuBar.MenuItem menuPara) {
	}

	public void replaceContent(Component content) {
		setContent(content);
	}
}
