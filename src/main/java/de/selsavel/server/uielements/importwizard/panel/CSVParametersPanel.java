/*
 * Builds the CSV import form: header row count, x axis column, row separator, column separator,
 * decimal separator and exponent notation. Each field is bound to the matching property of a CSV
 * parameter set. The field defaults set here are overwritten as soon as a parameter set is read
 * in.
 */
package de.selsavel.server.uielements.importwizard.panel;

import com.vaadin.data.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

import de.selsavel.server.data.dataimport.parametersets.CSVImporterParameterSet;
import de.selsavel.server.data.dataimport.result.CommonImportValidationMessage;

import org.atmosphere.util.StringEscapeUtils;

public class CSVParametersPanel extends AbstractParametersPanel<CSVImporterParameterSet> {

	public CSVParametersPanel() {

		// explicit x axis
		TextField explicitXAxis = new TextField(t.text("importWizard.ParametrizationForm.explicitXAxis.caption"));
		explicitXAxis
				.setDescription(t.text("importWizard.ParametrizationForm.explicitXAxis.description"));
		explicitXAxis.setValue("0");
		// The field shows a one-based column number while the bean holds a zero-based index. The
		// last converter subtracts one on write and adds one on read, so typing 3 stores 2 and a
		// stored 2 shows as 3. The range check runs before that shift, so the default 0 passes and
		// is stored as -1.
		binder.forField(explicitXAxis).asRequired()
				.withConverter(new StringToIntegerConverter(t.text("importWizard.ParametrizationForm.warning.NotAnInteger")))
				.withValidator(new IntegerRangeValidator(t.text(CommonImportValidationMessage.NEGATIVE_NUMBER), 0, Integer.MAX_VALUE))
				.withConverter(value -> value - 1, value -> value + 1)
				.bind(bean -> bean.getXAxisColumnIndex(),
						(bean, value) -> bean.setXAxisColumnIndex(value));

		// row separator control
		ComboBox<String> rowSeparator = new ComboBox<>(t.text("importWizard.ParametrizationForm.rowSeparator.caption"));
		// The empty string is the preselected entry and is captioned Auto. Other separators are
		// captioned with their Java escapes, so a newline shows as \n instead of a blank entry.
		rowSeparator.setItems("\n", "\r\n", "");
		rowSeparator.setSelectedItem("");
		rowSeparator.setItemCaptionGenerator(item -> {
			if (item.equals(""))
				return "Auto";
			else {
				try {
					return StringEscapeUtils.escapeJava(item);
				} catch (Exception e) {
					return "an error occurred";
				}
			}
		});
		// Text input and empty selection are both turned off, so the value is always one of the
		// three listed items.
		rowSeparator.setTextInputAllowed(false);
		rowSeparator.setEmptySelectionAllowed(false);
		binder.forField(rowSeparator).bind(bean -> bean.getLineSeparator(),
				(bean, value) -> bean.setLineSeparator(value));
		// The field stays bound while hidden. The bean therefore still gets back whatever
		// separator was read in, or the empty default.
		rowSeparator.setVisible(false);

		// column separator
		TextField columnSeparator = new TextField(t.text("importWizard.ParametrizationForm.columnSeparator.caption"), ";");
		binder.forField(columnSeparator).asRequired()
				.bind(bean -> bean.getColumnSeparator(),
						(bean, value) -> bean.setColumnSeparator(value));

		// decimal separator
		ComboBox<Character> decimalSeparator = new ComboBox<>(t.text("importWizard.ParametrizationForm.decimalSeparator.caption"));
		// Same pattern as the row separator: a fixed choice list with no typing and no empty
		// value.
		decimalSeparator.setItems('.', ',');
		decimalSeparator.setSelectedItem('.');
		decimalSeparator.setTextInputAllowed(false);
		decimalSeparator.setEmptySelectionAllowed(false);
		binder.forField(decimalSeparator).bind(bean -> bean.getDecimalSeparator(),
				(bean, value) -> bean.setDecimalSeparator(value));

		// exponential separator
		ComboBox<String> exponentialSeparator = new ComboBox<>(t.text("importWizard.ParametrizationForm.exponentialSeparator.caption"));
		// Uppercase E is preselected from four fixed exponent notations.
		exponentialSeparator.setItems("e", "E", "*10^", "x10^");
		exponentialSeparator.setSelectedItem("E");
		exponentialSeparator.setTextInputAllowed(false);
		exponentialSeparator.setEmptySelectionAllowed(false);
		binder.forField(exponentialSeparator).bind(bean -> bean.getExponentialSeparator(),
				(bean, value) -> bean.setExponentialSeparator(value));

		// header rows
		TextField headerRows = new TextField(t.text("importWizard.ParametrizationForm.headerRows.caption"), "1");
		// A required whole number of at least zero, with 1 as the default.
		binder.forField(headerRows).asRequired()
				.withConverter(new StringToIntegerConverter(t.text("importWizard.ParametrizationForm.warning.NotAnInteger")))
				.withValidator(new IntegerRangeValidator(t.text("importWizard.ParametrizationForm.headerRows.warningNegNum"), 0, Integer.MAX_VALUE))
				.bind(bean -> bean.getNumberOfHeaderLines(),
						(bean, value) -> bean.setNumberOfHeaderLines(value));

		parameterLayout.addComponents(headerRows, explicitXAxis, rowSeparator, columnSeparator, decimalSeparator, exponentialSeparator);
		// Iterating the form layout visits each field added above, so every one is stretched to
		// full width.
		for (Component component : parameterLayout)
			component.setWidthFull();
	}

}
