package de.selsavel.server.tools;

import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueContext;

import de.selsavel.server.UiTranslator;

/**
 * A generic number validator tester generates an error based on the given min and max values.
 *
 */
public class NumberValidator<T extends Number> implements Validator<T> {

    /**
     * Ein Number Validator mit inklusivem unteren Wert.
     * Für alle Zahlen >= 0.
     */
    public static class PositiveNumberValidator extends NumberValidator<Double> {
        public PositiveNumberValidator() {
            // Infinity as the upper bound accepts every finite non-negative number.
            super(0., true, Double.POSITIVE_INFINITY, true);
            errorMessage = "validation.positiveNumber";
        }
    }

    public static class PercentValidator extends NumberValidator<Double> {
        public PercentValidator() {
            // Accepts 0 through 100, both inclusive; the default range message is used.
            super(0., true, 100., true);
        }
    }

    /** Die error Message des Validierten Objektes */
    protected String errorMessage = "validation.numberInRange";
    private final T min;
    private final boolean includingMin;
    private final T max;
    private final boolean includingMax;
    /** the UiTranslator used to translate strings */
    private final transient UiTranslator translator;

    /**
     * Instantiates a NumberValidator with the given range.
     * An empty value is interpreted as always valid.
     *
     * @param min           the lowest value in the range defined by this validator
     * @param includingMin  if true, items which are equal to min are considered valid,
     *                      and otherwise they are considered invalid
     * @param max           the greatest value in the range defined by this validator
     * @param includingMax  if true, items which are equal to max are considered valid,
     *                      and otherwise they are considered invalid
     */
    public NumberValidator(T min, boolean includingMin, T max, boolean includingMax) {
        this.min = min;
        this.includingMin = includingMin;
        this.max = max;
        this.includingMax = includingMax;
        this.translator = new UiTranslator();
    }

    /**
     * Applies validation logic to the given {@code value}.
     *
     * @param value   the value to validate, may be {@code null}
     * @param context the context of the value to validate, not {@code null}
     * @return the validation result, not {@code null}
     */
    @Override
    public ValidationResult apply(T value, ValueContext context) {
        boolean validValue;
        // empty value field does not trigger a validation error
        if (value == null) {
            validValue = true;
        } else {
            double doubleValue = value.doubleValue();
            double doubleMin = min.doubleValue();
            double doubleMax = max.doubleValue();
            // For example, with min 0 excluded, 0 is rejected and 0.1 accepted. NaN fails every
            // comparison and is always rejected.
            validValue = (doubleValue > min.doubleValue() || (includingMin && doubleValue == doubleMin)) &&
                    (doubleValue < doubleMax || (includingMax && doubleValue == doubleMax));
        }
        return validValue ? ValidationResult.ok() : ValidationResult.error(translator.text(errorMessage, min, max));
    }
}
