/*
 * Stand-in for the md_stepper add-on (org.vaadin.addons.md_stepper), written from the project's calls.
 */
package org.vaadin.addons.md_stepper.event;

import com.vaadin.ui.Component;

import java.io.Serializable;

import org.vaadin.addons.md_stepper.Step;
import org.vaadin.addons.md_stepper.Stepper;

/**
 * Listener called when the user went back from a step (fired after the previous step became active).
 */
@FunctionalInterface
public interface StepBackListener extends Serializable {

	void onStepBack(StepBackEvent event);

	/**
	 * Fired when the user went back from a step (fired after the previous step became active).
	 */
	class StepBackEvent extends Component.Event {
		private final Step step;

		public StepBackEvent(Stepper stepper, Step step) {
			super(stepper);
			this.step = step;
		}
	}
}
