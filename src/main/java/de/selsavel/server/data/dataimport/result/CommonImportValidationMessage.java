/*
 * Lists two validation warnings, each paired with a message ID string kept in its id field.
 */
package de.selsavel.server.data.dataimport.result;

public enum CommonImportValidationMessage {

    NAN ("importWizard.ParametrizationForm.warning.NaN"),
    NEGATIVE_NUMBER ("importWizard.ParametrizationForm.warning.NegNum"),
    ;

    private String id;

    CommonImportValidationMessage(String id) {
        this.id = id;
    }
}
