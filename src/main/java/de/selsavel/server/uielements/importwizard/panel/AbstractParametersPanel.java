/*
 * Base form panel for import parameters. Subclasses add fields to the shared form layout and bind
 * them through the shared binder to a parameter set. setParameterSet must come before writeValues:
 * reading fills the fields from the set, and writing copies the validated field values back into
 * that same set.
 */
package de.selsavel.server.uielements.importwizard.panel;

import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValidationException;
import com.vaadin.shared.Registration;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Panel;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;

import java.util.List;

public abstract class AbstractParametersPanel<T extends AbstractImporterParameterSet> extends Panel implements
		ImporterPanel<T> {

	protected static final UiTranslator t = new UiTranslator();

	protected Binder<T> binder = new Binder<>();

	protected transient T parameterSet;

	protected FormLayout parameterLayout = new FormLayout();

	protected AbstractParametersPanel() {
		parameterLayout.setMargin(true);
		parameterLayout.setSpacing(true);
		setContent(parameterLayout);
	}

	@Override
	public void writeValues() throws ValidationException {
		binder.writeBean(parameterSet);
	}

	@Override
	public void setParameterSet(T parameterSet) {
		this.parameterSet = parameterSet;
		// readBean only copies bean values into the fields and does not keep the bean bound, so
		// edits reach the stored set only when writeValues runs.
		binder.readBean(parameterSet);
	}

	@Override
	public List<Registration> addValueChangeListener(HasValue.ValueChangeListener<Boolean> listener) {
		// The binder gives back one registration, which is wrapped in a list to fit the interface.
		return List.of(binder.addValueChangeListener(listener));
	}

	@Override
	public boolean isValidationOk() {
		return binder.isValid();
	}

	@Override
	public FormLayout getLayout() {
		return parameterLayout;
	}
}
