/*
 * Stand-in for the ComboBoxMultiselect add-on (org.vaadin.addons), written from the project's calls.
 */
package org.vaadin.addons;

import com.vaadin.data.provider.DataProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.ListSelect;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A multi-select list of items (a Vaadin {@link ListSelect}). The selected items are reported in a set
 * of the class {@link #getSelectionBaseClass()} gives: by default an {@link ItemOrderedSet}, which lists
 * the selected items in the order of the items; its superclass {@link LinkedHashSet} keeps the order in
 * which they were selected. The placeholder text is shown as the component's tooltip.
 *
 * @param <T> the item type
 */
public class ComboBoxMultiselect<T> extends ListSelect<T> {

	/** A selection listed in the order of the items. */
	public static class ItemOrderedSet<T> extends LinkedHashSet<T> {
	}

	public ComboBoxMultiselect() {
		super();
	}

	public ComboBoxMultiselect(String caption) {
		super(caption);
	}

	public ComboBoxMultiselect(String caption, Collection<T> options) {
		super(caption, options);
	}

	/**
	 * This stub shows the placeholder as a tooltip, unlike the add-on, which shows it inside the
	 * empty input field.
	 */
	public void setPlaceholder(String placeholder) {
		setDescription(placeholder);
	}

	/**
	 * @return the set class of the reported selection; needs a no-argument constructor
	 */
	protected Class<?> getSelectionBaseClass() {
		return ItemOrderedSet.class;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<T> getSelectedItems() {
		Set<T> selected = super.getSelectedItems();
		Set<T> result;
		try {
			result = (Set<T>) getSelectionBaseClass().getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			result = new LinkedHashSet<>();
		}
		if (result instanceof ItemOrderedSet) {
			DataProvider<T, ?> provider = getDataProvider();
			if (provider instanceof ListDataProvider) {
				for (T item : ((ListDataProvider<T>) provider).getItems()) {
					if (selected.contains(item)) {
						result.add(item);
					}
				}
			}
		}
		result.addAll(selected);
		return Collections.unmodifiableSet(result);
	}
}
