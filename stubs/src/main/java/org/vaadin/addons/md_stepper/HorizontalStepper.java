/*
 * Stand-in for the md_stepper add-on (org.vaadin.addons.md_stepper), written from the project's calls.
 */
package org.vaadin.addons.md_stepper;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;

import java.util.List;

/**
 * A {@link Stepper} whose step labels stand in one row, separated by dividers.
 */
public class HorizontalStepper extends Stepper {

	private float dividerExpandRatio = 1f;

	/**
	 * @param steps  the steps in their order
	 * @param linear true if steps must be gone through in order
	 */
	public HorizontalStepper(List<Step> steps, boolean linear) {
		super(steps, linear);
	}

	/**
	 * Sets how much of the header's free width each divider takes (0: dividers keep their own width).
	 */
	public void setDividerExpandRatio(float ratio) {
		this.dividerExpandRatio = ratio;
		refresh();
	}

	@Override
	protected Layout createHeader() {
		HorizontalLayout header = new HorizontalLayout();
		header.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
		return header;
	}

	@Override
	protected void addStepLabel(Layout header, Component label, boolean last) {
		HorizontalLayout row = (HorizontalLayout) header;
		row.addComponent(label);
		if (!last) {
			Label divider = new Label(VaadinIcons.ANGLE_RIGHT.getHtml(), ContentMode.HTML);
			divider.setWidthUndefined();
			divider.addStyleName("stepper-divider");
			row.addComponent(divider);
			row.setExpandRatio(divider, dividerExpandRatio);
			row.setComponentAlignment(divider, Alignment.MIDDLE_CENTER);
		}
	}
}
