package de.selsavel.server.tools;

import com.vaadin.data.BindingValidationStatus;
import com.vaadin.data.ValidationException;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.List;

public class BinderValidationHelper {

    private BinderValidationHelper() {}

    /**
     * Build a list of fields to help identify incorrect inputs.
     * Help to identify which field has not been completed or why
     * Extract from ValidationException and get informations about the exception.
     * 
     * @param e the validation exception
     * @return List<String>
     */
    public static List<String> getInfosOfValidationProblems(ValidationException e) {
        final List<String> list = new ArrayList<>();
        // One entry per failed binding, holding the field, its current value and, for the four
        // listed component types, its caption.
        for (final BindingValidationStatus<?> status : e.getFieldValidationErrors()) {
            String infoString = status.getField() + " " + status.getField().getValue();
            if(status.getField() instanceof TextField) {
                infoString += ", " + ((TextField)status.getField()).getCaption();
            }
            if(status.getField() instanceof ComboBox) {
                infoString += ", " + ((ComboBox)status.getField()).getCaption();
            }
            if(status.getField() instanceof DateTimeField) {
                infoString += ", " + ((DateTimeField)status.getField()).getCaption();
            }
            if(status.getField() instanceof CheckBox) {
                infoString += ", " + ((CheckBox)status.getField()).getCaption();
            }
            list.add(infoString);
        }
        return list;
    }
}
