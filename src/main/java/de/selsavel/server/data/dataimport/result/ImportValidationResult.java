/*
 * Collects validation messages in a list and counts as valid exactly while that list is empty. The
 * add methods append a message when a condition holds or fails. Callers such as ImportParser then
 * pass the result to ImportResult.withValidation, which turns it into a success or a failure.
 */
package de.selsavel.server.data.dataimport.result;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public class ImportValidationResult implements ImportValidation {

    List<ImportValidationMessage> messages = new ArrayList<>();

    public void addValidationOnFalseCondition(boolean condition, ImportValidationMessage errorMessage) {
        if(!condition) {
            addValidation(errorMessage);
        }
    }

    /**
     * A NullPointerException thrown while the condition is evaluated counts as a failed check, so
     * the message is added.
     */
    public void addValidationOnFalseCondition(BooleanSupplier condition, ImportValidationMessage validation) {
        try {
            addValidationOnFalseCondition(condition.getAsBoolean(), validation);
        } catch (NullPointerException ignored) {
            addValidation(validation);
        }
    }

    public void addValidationOnTrueCondition(boolean condition, ImportValidationMessage errorMessage) {
        if(condition) {
            addValidation(errorMessage);
        }
    }

    /**
     * Follows the same NullPointerException rule: in ImportParser, a channel with a null name
     * makes getName().trim() throw, so noChannelName is still added.
     */
    public void addValidationOnTrueCondition(BooleanSupplier condition, ImportValidationMessage validation) {
        try {
            addValidationOnTrueCondition(condition.getAsBoolean(), validation);
        } catch (NullPointerException ignored) {
            addValidation(validation);
        }
    }

    public void addValidation(ImportValidationMessage errorMessage) { messages.add(errorMessage); }

    /**
     * Any exception thrown while the message is built is caught, and then nothing is added. This
     * lets a supplier dereference possibly null parts without failing the whole validation.
     */
    public void addValidation(Supplier<ImportValidationMessage> validation) {
        try {
            addValidation(validation.get());
        } catch (Exception ignored) {}
    }

    public void addAllValidations(List<ImportValidationMessage> validations) { messages.addAll(validations);}

    public void addImportValidationResult(ImportValidationResult validationResult) {addAllValidations(validationResult.getMessages());};
    @Override
    public boolean isValid() { return messages.isEmpty(); }

    /**
     * Appends into this instance rather than a copy and returns it.
     */
    public ImportValidationResult merge(ImportValidationResult validation) {
        messages.addAll(validation.getMessages());
        return this;
    }

    public List<ImportValidationMessage> getMessages() { return messages; }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(",");
        for(var m : messages){
            joiner.add(m.getMessageID());
        }
        return joiner.toString();
    }
}
