/*
 * Stand-in for the md_stepper add-on (org.vaadin.addons.md_stepper), written from the project's calls.
 */
package org.vaadin.addons.md_stepper.event;

import com.vaadin.ui.Component;

import java.io.Serializable;

import org.vaadin.addons.md_stepper.Step;
import org.vaadin.addons.md_stepper.Stepper;

/**
 * Listener called when the user went on from a step (fired after the next step became active).
 */
@FunctionalInterface
public interface StepNextListener extends Serializable {

	void onStepNext(StepNextEvent event);

	/**
	 * Fired when the user went on from a step (fired after the next step became active).
	 */
	class StepNextEvent extends Component.Event {
		private final Step step;

		public StepNextEvent(Stepper stepper, Step step) {
			super(stepper);
			this.step = step;
		}
	}
}
