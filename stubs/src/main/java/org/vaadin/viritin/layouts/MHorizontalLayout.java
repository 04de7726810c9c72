/*
 * Stand-in for the Viritin add-on (org.vaadin.viritin), written from the project's calls.
 */
package org.vaadin.viritin.layouts;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

import org.vaadin.viritin.MSize;

/**
 * A {@link HorizontalLayout} with fluent methods: each one changes the layout and returns it.
 */
public class MHorizontalLayout extends HorizontalLayout {

	private static final long serialVersionUID = 1L;

	public MHorizontalLayout() {
		super();
	}

	public MHorizontalLayout(Component... components) {
		super(components);
	}

	/** Adds the components at the end. */
	public MHorizontalLayout add(Component... components) {
		addComponents(components);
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

	/** Sets the expand ratio of a component, adding it first if it is not a child yet. */
	public MHorizontalLayout withExpand(Component component, float ratio) {
		addIfMissing(component);
		setExpandRatio(component, ratio);
		return this;
	}

	/** Same as {@link #withExpand(Component, float)}. */
	public MHorizontalLayout withExpandRatio(Component component, float ratio) {
		return withExpand(component, ratio);
	}

	public MHorizontalLayout withAlign(Component component, Alignment alignment) {
		setComponentAlignment(component, alignment);
		return this;
	}

	public MHorizontalLayout withMargin(boolean margin) {
		setMargin(margin);
		return this;
	}

	public MHorizontalLayout withMargin(MarginInfo margin) {
		setMargin(margin);
		return this;
	}

	public MHorizontalLayout withSpacing(boolean spacing) {
		setSpacing(spacing);
		return this;
	}

	public MHorizontalLayout withFullWidth() {
		setWidth(100, Unit.PERCENTAGE);
		return this;
	}

	public MHorizontalLayout withFullHeight() {
		setHeight(100, Unit.PERCENTAGE);
		return this;
	}

	public MHorizontalLayout withFullSize() {
		setSizeFull();
		return this;
	}

	public MHorizontalLayout withWidth(String width) {
		setWidth(width);
		return this;
	}

	public MHorizontalLayout withWidth(float width, Sizeable.Unit unit) {
		setWidth(width, unit);
		return this;
	}

	public MHorizontalLayout withSize(MSize size) {
		setWidth(size.getWidth(), size.getWidthUnit());
		setHeight(size.getHeight(), size.getHeightUnit());
		return this;
	}

	private void addIfMissing(Component component) {
		if (component.getParent() != this) {
			addComponent(component);
		}
	}
}
