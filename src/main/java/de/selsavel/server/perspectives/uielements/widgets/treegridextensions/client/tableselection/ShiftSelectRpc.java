package de.selsavel.server.perspectives.uielements.widgets.treegridextensions.client.tableselection;

import com.vaadin.shared.communication.ServerRpc;

/**
 * Server-bound RPC that lets the client report a shift-click range as one call.
 */
public interface ShiftSelectRpc extends ServerRpc {
	/**
	 * Used for shift select, {@code to} and {@code from} are indexes in the
	 * underlying grid.
	 * 
	 * @param from first selected index
	 * @param to last selected index
	 */
	void selectRange(int from, int to);
}
