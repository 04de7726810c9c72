/*
 * Stand-in for the Viritin add-on (org.vaadin.viritin), written from the project's calls.
 */
package org.vaadin.viritin.layouts;

import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

/**
 * A {@link VerticalLayout} with fluent methods: each one changes the layout and returns it.
 */
public class MVerticalLayout extends VerticalLayout implements FluentLayout<MVerticalLayout> {

	public MVerticalLayout() {
		super();
	}

	public MVerticalLayout(Component... components) {
		super(components);
	}

	@Override
	public MVerticalLayout self() {
		return this;
	}

	/**
	 * Adds the components if they are not children yet and lets them share the free space: each gets
	 * expand ratio 1 and full height; the layout becomes full height if its height is undefined.
	 */
	public MVerticalLayout expand(Component... components) {
		if (getHeight() < 0) {
			setHeight(100, Unit.PERCENTAGE);
		}
		for (Component component : components) {
			addIfMissing(component);
			setExpandRatio(component, 1);
			component.setHeight(100, Unit.PERCENTAGE);
		}
		return this;
	}
}
