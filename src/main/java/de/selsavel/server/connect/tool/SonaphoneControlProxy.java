package de.selsavel.server.connect.tool;

import java.util.function.Consumer;

/**
 * Proxy for controlling the state of a generic connected sonaphone tool and sending of routes.
 * 
 *
 */
public interface SonaphoneControlProxy extends ToolControlProxy {
	
	/**
	 * Tells the tool to store byte data as a route. The result is reported to the registered listener.
	 *
	 * @param routeFileName
	 *            the filename of the route to send
	 * @param bytesToTransfer
	 *            the data of the route
	 * @param communicationErrorCallback the consumer holding the operation for an exception handling
	 */
	public void sendRoute(String routeFileName, byte [] bytesToTransfer, Consumer<Throwable> communicationErrorCallback);

	/**
	 * Requests the list of last used route files. The results are supplied to the registered listener.
	 */
	public void requestRouteList();
	
	/**
	 * Requests the byte array data of a route by its filename. The results are supplied to the registered listener.
	 */
	public void requestRoute(String routeFileName);
}
