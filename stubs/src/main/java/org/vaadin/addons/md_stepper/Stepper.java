/*
 * Stand-in for the md_stepper add-on (org.vaadin.addons.md_stepper), written from the project's calls.
 */
package org.vaadin.addons.md_stepper;

import com.vaadin.shared.Registration;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import java.util.ArrayList;
import java.util.List;

import org.vaadin.addons.md_stepper.event.StepperCompleteListener;

/**
 * Shows its steps one at a time below a header that labels all steps. Next on the last step
 * completes the stepper. In a linear stepper only earlier, editable steps can be chosen in the
 * header; otherwise any step can. Invisible steps are skipped. Subclasses lay out the header.
 */
public abstract class Stepper extends CustomComponent {

	private final List<Step> steps;
	private final boolean linear;
	private final VerticalLayout root = new VerticalLayout();
	private final Layout header;
	private final Panel stepHolder = new Panel();
	private final List<StepperCompleteListener> completeListeners = new ArrayList<>();
	private int current = -1;

	/**
	 * @param steps  the steps in their order
	 * @param linear true if steps must be gone through in order
	 */
	protected Stepper(List<Step> steps, boolean linear) {
		this.steps = new ArrayList<>(steps);
		this.linear = linear;
		this.steps.forEach(step -> step.setStepper(this));
		header = createHeader();
		stepHolder.addStyleName(ValoTheme.PANEL_BORDERLESS);
		root.setMargin(false);
		root.addComponents(header, stepHolder);
		root.setExpandRatio(stepHolder, 1f);
		setCompositionRoot(root);
		setWidth(getWidth(), getWidthUnits());
	}

	/** @return the empty layout the step labels are put in */
	protected abstract Layout createHeader();

	/** Adds a step's label to the header. */
	protected abstract void addStepLabel(Layout header, Component label, boolean last);

	/** @return the active step, null before {@link #start()} */
	public Step getCurrent() {
		return current < 0 ? null : steps.get(current);
	}

	/** Makes the first visible step active. */
	public void start() {
		int first = following(-1);
		if (first >= 0) {
			activate(first);
		}
	}

	/** Goes on to the next visible step; on the last one completes the stepper. */
	public void next() {
		if (current < 0) {
			return;
		}
		Step from = steps.get(current);
		int to = following(current);
		if (to < 0) {
			from.fireNext(this);
			StepperCompleteListener.StepperCompleteEvent event = new StepperCompleteListener.StepperCompleteEvent(this, from);
			new ArrayList<>(completeListeners).forEach(l -> l.onStepperComplete(event));
			return;
		}
		activate(to);
		from.fireNext(this);
	}

	/** Goes back to the previous visible step, if there is one. */
	public void back() {
		if (current < 0) {
			return;
		}
		Step from = steps.get(current);
		int to = preceding(current);
		if (to >= 0) {
			activate(to);
			from.fireBack(this);
		}
	}

	/** Cancels: closes the window the stepper is in, or else starts again. */
	public void cancel() {
		for (HasComponents parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof Window) {
				((Window) parent).close();
				return;
			}
		}
		start();
	}

	/** Rebuilds the header and shows the active step again. */
	public void refresh() {
		header.removeAllComponents();
		for (int i = 0; i < steps.size(); i++) {
			Step step = steps.get(i);
			if (!step.isVisible()) {
				continue;
			}
			final int index = i;
			Button label = new Button((i + 1) + "  " + (step.getCaption() != null ? step.getCaption() : ""), step.getIcon());
			label.addStyleNames(ValoTheme.BUTTON_BORDERLESS, ValoTheme.BUTTON_SMALL, "stepper-label");
			if (i == current) {
				label.addStyleName("active");
				label.addStyleName(ValoTheme.BUTTON_FRIENDLY);
			}
			label.setEnabled(i == current || !linear || i < current && step.isEditable());
			label.addClickListener((Button.ClickListener) e -> jumpTo(index));
			addStepLabel(header, label, following(i) < 0);
		}
		Step shown = current < 0 ? null : steps.get(current);
		if (stepHolder.getContent() != shown) {
			stepHolder.setContent(shown);
		}
	}

	public Registration addStepperCompleteListener(StepperCompleteListener listener) {
		completeListeners.add(listener);
		return () -> completeListeners.remove(listener);
	}

	private void jumpTo(int index) {
		if (index == current || current < 0) {
			return;
		}
		Step from = steps.get(current);
		boolean forward = index > current;
		activate(index);
		if (forward) {
			from.fireNext(this);
		} else {
			from.fireBack(this);
		}
	}

	private void activate(int index) {
		current = index;
		refresh();
		steps.get(index).fireActive(this);
	}

	private int following(int index) {
		for (int i = index + 1; i < steps.size(); i++) {
			if (steps.get(i).isVisible()) {
				return i;
			}
		}
		return -1;
	}

	private int preceding(int index) {
		for (int i = index - 1; i >= 0; i--) {
			if (steps.get(i).isVisible()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void setWidth(float width, Unit unit) {
		super.setWidth(width, unit);
		if (root != null) {
			root.setWidth(width < 0 ? -1 : 100, width < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
			header.setWidth(width < 0 ? -1 : 100, width < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
			stepHolder.setWidth(width < 0 ? -1 : 100, width < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
		}
	}

	@Override
	public void setHeight(float height, Unit unit) {
		super.setHeight(height, unit);
		if (root != null) {
			root.setHeight(height < 0 ? -1 : 100, height < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
			stepHolder.setHeight(height < 0 ? -1 : 100, height < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
		}
	}
}
