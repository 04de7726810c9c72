package de.selsavel.server.tools;

import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;
import com.vaadin.ui.UI;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

public class StringToNullableDoubleConverter implements Converter<String, Double> {

    /** generated uid */
    private static final long serialVersionUID = -7737079916134879861L;
    /** the given error message */
    private String errorMessage;
    /** if given, the format for parsing and formatting values */
    private NumberFormat format;

    /**
     * Instantiates a converter with optional error message.
     * The error message is shown when it fails to convert to the expected data type.
     * Uses the locale of the current UI, if there is one.
     *
     * @param errorMessage  the error message to show
     */
    public StringToNullableDoubleConverter(String errorMessage) {
        // Outside a UI thread no locale is known, so plain Double parsing is used.
        this(errorMessage, UI.getCurrent() != null ? UI.getCurrent().getLocale() : null);
    }

    /**
     * Instantiates a converter with optional error message.
     * The error message is shown when it fails to convert to the expected data type.
     * If a locale is given, a NumberFormat for it is used; otherwise the parse and format methods of Double.
     *
     * @param errorMessage  the error message to show
     * @param locale        the locale
     */
    public StringToNullableDoubleConverter(String errorMessage, Locale locale) {
        this.errorMessage = errorMessage;
        if (locale != null) {
            this.format = NumberFormat.getInstance(locale);
        }
    }

    /**
     * Converts the given string to the target type.
     *
     * @param value    the value to convert
     * @param context  the value context
     * @return a result containing the converted value or a conversion error, never null
     */
    @Override
    public Result<Double> convertToModel(String value, ValueContext context) {
        // Blank or null input maps to null, not to an error, which is what makes the value
        // nullable.
        if (value == null || value.isBlank()) {
            return Result.ok(null);
        }
        try {
            if (format != null) {
                // NumberFormat.parse stops at the first character it cannot use, so the whole
                // text must be consumed for the value to be accepted.
                String text = value.trim();
                ParsePosition position = new ParsePosition(0);
                Number number = format.parse(text, position);
                if (position.getIndex() != text.length()) {
                    throw new ParseException(value, position.getIndex());
                }
                return Result.ok(number.doubleValue());
            } else {
                // Double.valueOf always uses a dot as decimal separator, whatever the locale.
                return Result.ok(Double.valueOf(value));
            }
        } catch (NumberFormatException | ParseException e) {
            return Result.error(errorMessage);
        }
    }

    /**
     * Converts the given model type object to its textual representation.
     *
     * @param value    the value to convert
     * @param context  the value context
     * @return the string representation of the value
     */
    @Override
    public String convertToPresentation(Double value, ValueContext context) {
        if (value == null) {
            // Null shows as an empty string, so it turns back into null when converted to the
            // model.
            return "";
        }
        if (format != null) {
            return format.format(value);
        }
        return String.valueOf(value);
    }
}
