/*
 * Stand-in for the Viritin add-on (org.vaadin.viritin), written from the project's calls.
 */
package org.vaadin.viritin.layouts;

import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

/**
 * A {@link HorizontalLayout} with fluent methods: each one changes the layout and returns it.
 */
public class MHorizontalLayout extends HorizontalLayout implements FluentLayout<MHorizontalLayout> {


	public MHorizontalLayout() {
		super();
	}

	public MHorizontalLayout(Component... components) {
		super(components);
	}

	@Override
	public MHorizontalLayout self() {
		return this;
	}
}
