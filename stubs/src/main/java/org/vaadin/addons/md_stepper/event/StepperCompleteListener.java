/*
 * Stand-in for the md_stepper add-on (org.vaadin.addons.md_stepper), written from the project's calls.
 */
package org.vaadin.addons.md_stepper.event;

import com.vaadin.ui.Component;

import java.io.Serializable;

import org.vaadin.addons.md_stepper.Step;
import org.vaadin.addons.md_stepper.Stepper;

/**
 * Listener called when the last step was completed.
 */
@FunctionalInterface
public interface StepperCompleteListener extends Serializable {

	void onStepperComplete(StepperCompleteEvent event);

	/**
	 * Fired when the last step was completed.
	 */
	class StepperCompleteEvent extends Component.Event {
		private final Step step;

		public StepperCompleteEvent(Stepper stepper, Step step) {
			super(stepper);
			this.step = step;
		}
	}
}
