/*
 * Stand-in for the Viritin add-on (org.vaadin.viritin), written from the project's calls.
 */
package org.vaadin.viritin.layouts;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;

import org.vaadin.viritin.MSize;

/**
 * The fluent methods that {@link MVerticalLayout} and {@link MHorizontalLayout} share: each one
 * changes the layout and returns it.
 */
public interface FluentLayout<S extends AbstractOrderedLayout & FluentLayout<S>> {

	/** @return this layout */
	S self();

	/** Adds the components at the end. */
	default S add(Component... components) {
		self().addComponents(components);
		return self();
	}

	/** Sets the expand ratio of a component, adding it first if it is not a child yet. */
	default S withExpand(Component component, float ratio) {
		addIfMissing(component);
		self().setExpandRatio(component, ratio);
		return self();
	}

	/** Same as {@link #withExpand(Component, float)}. */
	default S withExpandRatio(Component component, float ratio) {
		return withExpand(component, ratio);
	}

	default S withAlign(Component component, Alignment alignment) {
		self().setComponentAlignment(component, alignment);
		return self();
	}

	default S withMargin(boolean margin) {
		self().setMargin(margin);
		return self();
	}

	default S withMargin(MarginInfo margin) {
		self().setMargin(margin);
		return self();
	}

	default S withSpacing(boolean spacing) {
		self().setSpacing(spacing);
		return self();
	}

	default S withFullWidth() {
		self().setWidth(100, Sizeable.Unit.PERCENTAGE);
		return self();
	}

	default S withFullHeight() {
		self().setHeight(100, Sizeable.Unit.PERCENTAGE);
		return self();
	}

	default S withFullSize() {
		self().setSizeFull();
		return self();
	}

	default S withWidth(float width, Sizeable.Unit unit) {
		self().setWidth(width, unit);
		return self();
	}

	default S withSize(MSize size) {
		self().setWidth(size.getWidth(), size.getWidthUnit());
		self().setHeight(size.getHeight(), size.getHeightUnit());
		return self();
	}

	/** Adds the component if it is not a child yet. */
	default void addIfMissing(Component component) {
		if (component.getParent() != self()) {
			self().addComponent(component);
		}
	}
}
