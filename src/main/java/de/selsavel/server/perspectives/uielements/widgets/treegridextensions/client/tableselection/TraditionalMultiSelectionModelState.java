/*
 * Shared state for a multi-selection grid model that adds a selection mode field, which starts as
 * NONE.
 */
package de.selsavel.server.perspectives.uielements.widgets.treegridextensions.client.tableselection;

import com.vaadin.shared.ui.grid.MultiSelectionModelState;

public class TraditionalMultiSelectionModelState extends MultiSelectionModelState {
	public enum TableSelectionMode {
		NONE, SIMPLE, CTRL, SHIFT
	}

	public TableSelectionMode selectionMode = TableSelectionMode.NONE;
}
