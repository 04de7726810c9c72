package de.selsavel.server.data.filter;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

/**
 * One condition of a stored filter (e.g. of a user's asset tree): a bean property of the filtered
 * objects, how to compare it and the text to compare with. Immutable and serializable, so a set
 * of criteria can be kept in one column of its FilterConfigurationEntity.
 */
public final class FilterCriteria implements Serializable {

	/**
	 * Criteria are stored serialized, so changing this or the fields makes stored filters
	 * unreadable.
	 */
	private static final long serialVersionUID = 2217532473102851376L;

	/**
	 * How a property value is compared with the criterion's value; both sides are compared as
	 * text.
	 */
	public enum Operator {
		/** The texts are equal. */
		EQUALS,
		/** The property text contains the value, ignoring case. */
		CONTAINS
	}

	private final String property;

	private final Operator operator;

	private final String value;

	/**
	 * @param property name of the bean property to test, e.g. "defaultName" for getDefaultName()
	 * @param operator how to compare
	 * @param value the text to compare with
	 */
	public FilterCriteria(String property, Operator operator, String value) {
		// Nulls throw NullPointerException here, so matches, equals and hashCode need no null
		// checks.
		this.property = Objects.requireNonNull(property);
		this.operator = Objects.requireNonNull(operator);
		this.value = Objects.requireNonNull(value);
	}

	public String getProperty() {
		return property;
	}

	/**
	 * Tests a property value. A collection matches if any of its elements does; null matches
	 * nothing.
	 */
	public boolean matches(Object propertyValue) {
		if (propertyValue == null) {
			return false;
		}
		if (propertyValue instanceof Collection) {
			// Recurses, so nested collections are searched too; an empty collection and null
			// elements match nothing.
			return ((Collection<?>) propertyValue).stream().anyMatch(this::matches);
		}
		// Non-string values compare by their toString text, e.g. an Integer 5 equals "5".
		final String text = String.valueOf(propertyValue);
		switch (operator) {
		case EQUALS:
			// Case-sensitive, unlike CONTAINS.
			return text.equals(value);
		case CONTAINS:
			// Locale.ROOT keeps lowercasing independent of the default locale. An empty value
			// matches every non-null text.
			return text.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
		default:
			throw new IllegalStateException("unknown operator " + operator);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FilterCriteria)) {
			return false;
		}
		final FilterCriteria other = (FilterCriteria) obj;
		return property.equals(other.property) && operator == other.operator && value.equals(other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(property, operator, value);
	}
}
