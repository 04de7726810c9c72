/*
 * Stand-in for the md_stepper add-on (org.vaadin.addons.md_stepper), written from the project's calls.
 */
package org.vaadin.addons.md_stepper.event;

import com.vaadin.ui.Component;

import java.io.Serializable;

import org.vaadin.addons.md_stepper.Step;
import org.vaadin.addons.md_stepper.Stepper;

/**
 * Listener called when a step has become the active step.
 */
@FunctionalInterface
public interface StepActiveListener extends Serializable {

	void onStepActive(StepActiveEvent event);

	/**
	 * Fired when a step has become the active step.
	 */
	class StepActiveEvent extends Component.Event {
		private final Step step;

		public StepActiveEvent(Stepper stepper, Step step) {
			super(stepper);
			this.step = step;
		}
	}
}
