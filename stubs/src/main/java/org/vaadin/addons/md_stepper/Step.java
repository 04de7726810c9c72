/*
 * Stand-in for the md_stepper add-on (org.vaadin.addons.md_stepper), written from the project's calls.
 */
package org.vaadin.addons.md_stepper;

import com.vaadin.shared.Registration;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.util.ArrayList;
import java.util.List;

import org.vaadin.addons.md_stepper.event.StepActiveListener;
import org.vaadin.addons.md_stepper.event.StepBackListener;
import org.vaadin.addons.md_stepper.event.StepNextListener;

/**
 * One step of a {@link Stepper}: its content above a row of Back, Cancel and Next buttons. With the
 * default actions the buttons call {@link Stepper#back()}, {@link Stepper#cancel()} and
 * {@link Stepper#next()}. The step's caption and icon label it in the stepper's header; an editable
 * step can be returned to by clicking its label.
 */
public class Step extends CustomComponent {


	private final VerticalLayout root = new VerticalLayout();
	private final Button backButton = new Button("Back");
	private final Button cancelButton = new Button("Cancel");
	private final Button nextButton = new Button("Next");
	private final List<StepActiveListener> activeListeners = new ArrayList<>();
	private final List<StepNextListener> nextListeners = new ArrayList<>();
	private final List<StepBackListener> backListeners = new ArrayList<>();
	private Component content;
	private boolean editable;
	private Stepper stepper;

	public Step() {
		this(true);
	}

	/**
	 * @param defaultActions true to let the buttons move the stepper
	 */
	public Step(boolean defaultActions) {
		backButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
		cancelButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
		nextButton.addStyleName(ValoTheme.BUTTON_PRIMARY);
		if (defaultActions) {
			backButton.addClickListener((Button.ClickListener) e -> {
				if (stepper != null) {
					stepper.back();
				}
			});
			cancelButton.addClickListener((Button.ClickListener) e -> {
				if (stepper != null) {
					stepper.cancel();
				}
			});
			nextButton.addClickListener((Button.ClickListener) e -> {
				if (stepper != null) {
					stepper.next();
				}
			});
		}
		HorizontalLayout actions = new HorizontalLayout(backButton, cancelButton, nextButton);
		root.setMargin(false);
		root.addComponent(actions);
		root.setComponentAlignment(actions, Alignment.BOTTOM_RIGHT);
		setCompositionRoot(root);
		setWidth(getWidth(), getWidthUnits());
	}

	/** Shows the component above the buttons, in place of the earlier content. */
	public void setContent(Component newContent) {
		if (content != null) {
			root.removeComponent(content);
		}
		content = newContent;
		if (newContent != null) {
			root.addComponentAsFirst(newContent);
			root.setExpandRatio(newContent, 1f);
		}
	}

	public Component getContent() {
		return content;
	}

	public Button getNextButton() {
		return nextButton;
	}

	public Button getBackButton() {
		return backButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	/**
	 * @param editable true if the user may return to this step by clicking its label
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		if (stepper != null) {
			stepper.refresh();
		}
	}

	public boolean isEditable() {
		return editable;
	}

	public Registration addStepActiveListener(StepActiveListener listener) {
		activeListeners.add(listener);
		return () -> activeListeners.remove(listener);
	}

	public Registration addStepNextListener(StepNextListener listener) {
		nextListeners.add(listener);
		return () -> nextListeners.remove(listener);
	}

	public Registration addStepBackListener(StepBackListener listener) {
		backListeners.add(listener);
		return () -> backListeners.remove(listener);
	}

	void setStepper(Stepper stepper) {
		this.stepper = stepper;
	}

	void fireActive(Stepper source) {
		StepActiveListener.StepActiveEvent event = new StepActiveListener.StepActiveEvent(source, this);
		new ArrayList<>(activeListeners).forEach(l -> l.onStepActive(event));
	}

	void fireNext(Stepper source) {
		StepNextListener.StepNextEvent event = new StepNextListener.StepNextEvent(source, this);
		new ArrayList<>(nextListeners).forEach(l -> l.onStepNext(event));
	}

	void fireBack(Stepper source) {
		StepBackListener.StepBackEvent event = new StepBackListener.StepBackEvent(source, this);
		new ArrayList<>(backListeners).forEach(l -> l.onStepBack(event));
	}

	@Override
	public void setWidth(float width, Unit unit) {
		super.setWidth(width, unit);
		if (root != null) {
			root.setWidth(width < 0 ? -1 : 100, width < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
		}
	}

	@Override
	public void setHeight(float height, Unit unit) {
		super.setHeight(height, unit);
		if (root != null) {
			root.setHeight(height < 0 ? -1 : 100, height < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
		}
	}
}
