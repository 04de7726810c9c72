/*
 * Stand-in for the Viritin add-on (org.vaadin.viritin), written from the project's calls.
 */
package org.vaadin.viritin.layouts;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.viritin.MSize;

/**
 * A {@link VerticalLayout} with fluent methods: each one changes the layout and returns it.
 */
public class MVerticalLayout extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	public MVerticalLayout() {
		super();
	}

	public MVerticalLayout(Component... components) {
		super(components);
	}

	/** Adds the components at the end. */
	public MVerticalLayout add(Component... components) {
		addComponents(components);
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

	/** Sets the expand ratio of a component, adding it first if it is not a child yet. */
	public MVerticalLayout withExpand(Component component, float ratio) {
		addIfMissing(component);
		setExpandRatio(component, ratio);
		return this;
	}

	/** Same as {@link #withExpand(Component, float)}. */
	public MVerticalLayout withExpandRatio(Component component, float ratio) {
		return withExpand(component, ratio);
	}

	public MVerticalLayout withAlign(Component component, Alignment alignment) {
		setComponentAlignment(component, alignment);
		return this;
	}

	public MVerticalLayout withMargin(boolean margin) {
		setMargin(margin);
		return this;
	}

	public MVerticalLayout withMargin(MarginInfo margin) {
		setMargin(margin);
		return this;
	}

	public MVerticalLayout withSpacing(boolean spacing) {
		setSpacing(spacing);
		return this;
	}

	public MVerticalLayout withFullWidth() {
		setWidth(100, Unit.PERCENTAGE);
		return this;
	}

	public MVerticalLayout withFullHeight() {
		setHeight(100, Unit.PERCENTAGE);
		return this;
	}

	public MVerticalLayout withFullSize() {
		setSizeFull();
		return this;
	}

	public MVerticalLayout withWidth(String width) {
		setWidth(width);
		return this;
	}

	public MVerticalLayout withWidth(float width, Sizeable.Unit unit) {
		setWidth(width, unit);
		return this;
	}

	public MVerticalLayout withSize(MSize size) {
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
