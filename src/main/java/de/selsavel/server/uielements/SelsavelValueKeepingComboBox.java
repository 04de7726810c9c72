/*
 * Wraps a combo box in a CSS layout next to a hidden label and keeps the label's text equal to the
 * caption of the combo's current value, so automation can read the value from the page. The
 * constructor registers valueChanged on the combo, so every value change, from the user or from
 * code, rewrites the label. The other public methods pass straight through to the inner combo.
 */
package de.selsavel.server.uielements;

import com.vaadin.data.HasValue;
import com.vaadin.data.provider.DataProvider;
import com.vaadin.data.provider.Query;
import com.vaadin.event.selection.SingleSelectionListener;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Just wraps a SelsavelAutomationCombo and sets its value to a Label, so you can scan the combos value for automation.
 */
public class SelsavelValueKeepingComboBox<T> extends CssLayout {

	private static final long serialVersionUID = -7003253301307260969L;
	/**
	 * The "invisible" style name hides it, and "combo.value" lets automation find it.
	 */
	private final Label l = new Label();
	private final SelsavelAutomationCombo<T> combo;

	// exposes a user originated selection for automation
	public static class SelsavelAutomationCombo<AT> extends ComboBox<AT> {
		private static final long serialVersionUID = -2309409352432019171L;

		public SelsavelAutomationCombo(final String caption) {
			super(caption);
		}

		/**
		 * Passes true as the user-originated flag, so listeners get an event that reports a user
		 * action even though code triggered it.
		 */
		protected void selectItemUserOriginated(AT item) {
			super.setSelectedItem(item, true);
		}

	}

	public SelsavelValueKeepingComboBox(final String caption) {
		combo = new SelsavelAutomationCombo<>(caption);
		l.addStyleNames("invisible", "combo.value");
		combo.addValueChangeListener(this::valueChanged);
		addComponents(combo, l);
		combo.setWidth(100, Unit.PERCENTAGE);
	}

	private void valueChanged(HasValue.ValueChangeEvent<T> event) {
		// A null value writes null to the label; otherwise the caption comes from the generator
		// set at the time of the change, so a generator set later only affects later changes.
		l.setValue(event.getValue() != null ? combo.getItemCaptionGenerator().apply(event.getValue()) : null);
	}

	public void setEmptySelectionAllowed(final boolean emptySelectionAllowed) {
		combo.setEmptySelectionAllowed(emptySelectionAllowed);
	}

	public void setItems(final Collection<T> items) {
		combo.setItems(items);
	}

	public void addValueChangeListener(final HasValue.ValueChangeListener<T> newValueListener) {
		combo.addValueChangeListener(newValueListener);
	}

	public void setValue(final T value) {
		combo.setValue(value);
	}

	public void setNewItemProvider(final ComboBox.NewItemProvider<T> newProvider) {
		combo.setNewItemProvider(newProvider);
	}

	public DataProvider<T, ?> getDataProvider() {
		return combo.getDataProvider();
	}

	public void addSelectionListener(final SingleSelectionListener<T> listener) {
		combo.addSelectionListener(listener);
	}

	/**
	 * @return the value of the selected type
	 */
	@SuppressWarnings("unchecked")
	public T getValue() {
		return combo.getValue();
	}

	public void setItemCaptionGenerator(final ItemCaptionGenerator<T> gen) {
		combo.setItemCaptionGenerator(gen);
	}

	public void setItems(final Stream<T> items) {
		combo.setItems(items);
	}

	public void clear() {
		combo.clear();
		// combo.clear has already fired valueChanged with null; the label then ends up as an empty
		// string.
		l.setValue("");
	}

	public void setSelectedItem(final T t) {
		combo.setSelectedItem(t);
	}

	public Optional<T> getSelectedItem() {
		return combo.getSelectedItem();
	}

	/**
	 * returns suggested item strings
	 * 
	 * @return
	 */
	public Stream<String> getSuggestions() {
		ItemCaptionGenerator<T> mapper = combo.getItemCaptionGenerator();

		// An empty Query has no filter and no limit, so this maps every item in provider order
		// through the caption generator, whatever the user has typed.
		return combo.getDataProvider().fetch(new Query<>()).map(mapper);
	}

	public void selectItemUserOriginated(final T t) {
		combo.selectItemUserOriginated(t);
	}

}
