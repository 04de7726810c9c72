/*
 * Callback interface for route events raised by a Sonaphone control proxy: a route list, one
 * route's bytes, and a finished transfer. Every method defaults to doing nothing, so an
 * implementer overrides only the events it needs.
 */
package de.selsavel.server.connect.tool.sonaphone;

import de.selsavel.server.connect.listener.ConnectApiControlListener;
import de.selsavel.server.connect.tool.SonaphoneControlProxy;

import java.util.List;

public interface SonaphoneConnectControlListener extends ConnectApiControlListener {

    default void onRouteListReceived(SonaphoneControlProxy source, List<String> routeList) {
    }

    default void onRouteReceived(SonaphoneControlProxy source, String routeName, byte[] route) {
    }

    default void onRouteTransferFinished(SonaphoneControlProxy source, String routeName) {
    }

}
