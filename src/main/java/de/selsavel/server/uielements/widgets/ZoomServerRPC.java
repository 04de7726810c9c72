package de.selsavel.server.uielements.widgets;

import com.vaadin.shared.communication.ServerRpc;

/**
 * Server RPC defintion for calling the back-end from client-side 
 * through RPC 
 * 
 * Used for zooming interaction
 *
 */
public interface ZoomServerRPC extends ServerRpc {

	/**
	 * Called by the client with the visible axis range after the user zooms.
	 */
	void serverZoom(double min, double max);
	
}
