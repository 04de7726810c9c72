/*
 * Stand-in for the Viritin add-on (org.vaadin.viritin), written from the project's calls.
 */
package org.vaadin.viritin.fields;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.TextField;

import java.util.Objects;

/**
 * A field for whole numbers: a text field whose value is the typed text as an {@link Integer}, or
 * null when the text is empty or no whole number.
 */
public class IntegerField extends CustomField<Integer> {

	private final TextField text = new TextField();
	private Integer value;

	public IntegerField() {
		text.addValueChangeListener((HasValue.ValueChangeListener<String>) e -> {
			if (e.isUserOriginated()) {
				setValue(parse(e.getValue()), true);
			}
		});
	}

	@Override
	protected Component initContent() {
		return text;
	}

	@Override
	public Integer getValue() {
		return value;
	}

	@Override
	protected void doSetValue(Integer newValue) {
		value = newValue;
		// keeps what the user typed if it already stands for the value (e.g. an invalid entry for null)
		if (!Objects.equals(parse(text.getValue()), newValue)) {
			text.setValue(newValue == null ? "" : String.valueOf(newValue));
		}
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		super.setReadOnly(readOnly);
		text.setReadOnly(readOnly);
	}

	@Override
	public void setWidth(float width, Unit unit) {
		super.setWidth(width, unit);
		if (text != null) {
			text.setWidth(width < 0 ? -1 : 100, width < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
		}
	}

	@Override
	public void setHeight(float height, Unit unit) {
		super.setHeight(height, unit);
		if (text != null) {
			text.setHeight(height < 0 ? -1 : 100, height < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
		}
	}

	private static Integer parse(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
