package de.selsavel.server.uielements;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.shared.Registration;

import de.selsavel.server.UiTranslator;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.vaadin.addons.ComboBoxMultiselect;

/**
 * MultiSelectmod cb
 *
 * @param <T>
 */
public class SortedComboBoxMultiselect<T> extends ComboBoxMultiselect<T> {
	private final UiTranslator translator = new UiTranslator();
	
	private Registration showSelectionRegistration = null;

	public SortedComboBoxMultiselect() {
		// empty
	}

	public SortedComboBoxMultiselect(final String caption) {
		super(caption);
	}

	public SortedComboBoxMultiselect(final String caption, final Collection<T> options) {
		super(caption, options);
	}

	@SuppressWarnings("unchecked")
	public <T> void sortBy(final Comparator<T> comparator) {
		// Assumes the data provider is a ListDataProvider; any other provider throws
		// ClassCastException.
		ListDataProvider<T> provider = (ListDataProvider<T>) super.getDataProvider();
		provider.setSortComparator(comparator::compare);
	}
	
	/**
	 * 
	 * @param showImmediately true to show in caption immediately
	 */
	public void showSelectionImmediately(boolean showImmediately){
		if (showImmediately){
			// Every call with true adds one more listener, but only the latest registration is
			// kept for removal.
			this.showSelectionRegistration = addSelectionListener(event -> {
				final Function<T, String> generateCaption = this.getItemCaptionGenerator();

				// Copies the selection into a LinkedHashSet so the caption keeps the selection
				// order.
				LinkedHashSet<T> set = new LinkedHashSet<>(event.getValue());
				String placeholder = set.isEmpty() ? 
						this.translator.text("sortedcombobox.placeholder") : 
						"(" + set.size() +") " + set.stream().map(generateCaption).collect(Collectors.joining("; "));				
				this.setPlaceholder(placeholder);
			});
		} else {
			if (this.showSelectionRegistration != null){
				// The registration is not set to null afterwards, so a second call with false
				// calls remove again.
				this.showSelectionRegistration.remove();
			}
		}		
	}
	

	/**
	 * Uses the superclass of the selection base class chosen by
	 * ComboBoxMultiselect, so that the selection keeps its order.
	 * <p>
	 * WARNING: This relies on the base class hard coded in the add-on.
	 */
	@Override
	protected Class<?> getSelectionBaseClass() {
		// Steps one level up from the add-on's selection class so that a different base class is
		// used; this breaks if the add-on changes its hierarchy.
		return super.getSelectionBaseClass().getSuperclass();
	}

}
