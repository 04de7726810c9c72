/*
 * Extends TreeGrid so MULTI selection uses Tree's multi-selection model instead of the grid's own,
 * and adds two depth-first walks over the tree data. getAllItems collects every item, and findItem
 * returns the first item a filter accepts.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.ui.Grid;
import com.vaadin.ui.Tree;
import com.vaadin.ui.TreeGrid;
import com.vaadin.ui.components.grid.GridSelectionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public class TraditionalSelectionTreeGrid<T> extends TreeGrid<T> {

	private static final long serialVersionUID = -993911851208245489L;
	
	@Override
	public GridSelectionModel<T> setSelectionMode(SelectionMode selectionMode) {
		Objects.requireNonNull(selectionMode, "Selection mode cannot be null.");
		// Only MULTI is redirected; every other mode goes to TreeGrid's own handling.
		if(selectionMode == Grid.SelectionMode.MULTI) {
			Tree.TreeMultiSelectionModel<T> model = new Tree.TreeMultiSelectionModel<T>();
			setSelectionModel(model);
			return model;
		}
		else
			return super.setSelectionMode(selectionMode);
	}

	public List<T> getAllItems() {
		ArrayList<T> arr = new ArrayList<>();
		// A null parent stands for the root level; null itself is never added to the list.
		addItemsRecursively(null, arr);
		return arr;
	}

	private void addItemsRecursively(T inItem, ArrayList<T> inList) {
		if (inItem != null)
			inList.add(inItem);

		// Pre-order: each item is added before its children, and siblings keep the tree data's
		// order.
		for (T item : getTreeData().getChildren(inItem)) {
			addItemsRecursively(item, inList);
		}
	}
	
	/**
	 * Searches depth-first in pre-order and returns the first match, or empty when no item matches
	 * or the tree is empty.
	 */
	public Optional<T> findItem(Function<T, Boolean> filter) {
		return findItemRecursive(getTreeData().getRootItems(), filter);
	}
	
	private Optional<T> findItemRecursive(List<T> items, Function<T, Boolean> filter) {
		for(T item : items) {
			if(filter.apply(item)) return Optional.of(item);
			
			Optional<T> childResult = findItemRecursive(getTreeData().getChildren(item), filter);
			// A match found deep in an earlier subtree wins over later siblings.
			if(childResult.isPresent()) return childResult;
		}
		return Optional.empty();
	}

}
