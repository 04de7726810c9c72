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

	private static final long serialVersionUID = 1L;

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

	/**
	 * Adds the components if they are not children yet and lets them share the free space: each gets
	 * expand ratio 1 and full width; the layout becomes full width if its width is undefined.
	 */
	public MHorizontalLayout expand(Component... components) {
		if (getWidth() < 0) {
			setWidth(100, Unit.PERCENTAGE);
		}
		for (Component component : components) {
			addIfMissing(component);
			setExpandRatio(component, 1);
			component.setWidth(100, Unit.PERCENTAGE);
		}
		return this;
	}
}
