/*
 * Contract that the import wizard parameter panels share: load a parameter set, write edits back,
 * report and listen to validity, and expose their form layout.
 */
package de.selsavel.server.uielements.importwizard.panel;

import com.vaadin.data.HasValue;
import com.vaadin.data.ValidationException;
import com.vaadin.shared.Registration;
import com.vaadin.ui.FormLayout;

import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;

import java.util.List;

public interface ImporterPanel<T extends AbstractImporterParameterSet> {

	void writeValues() throws ValidationException;

	void setParameterSet(T parameterSet);

	List<Registration> addValueChangeListener(HasValue.ValueChangeListener<Boolean> listener);

	boolean isValidationOk();

	FormLayout getLayout();

}
