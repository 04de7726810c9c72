/*
 * Drives a Sonaphone websocket connector over a fake in-process session and checks that a
 * route-list request travels to the device and that its reply reaches the proxy's listener. The
 * test asks through the same proxy the server uses, answers the captured request from the fake
 * device, and waits on a future that the listener completes. The proxy listener is removed and the
 * connector closed and disconnected in a finally block.
 */
package de.selsavel.server.connect.tool.sonaphone;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.selsavel.server.ServerTest;
import de.selsavel.server.connect.FakeToolSession;
import de.selsavel.server.connect.event.ToolErrorMessage;
import de.selsavel.server.connect.tool.SonaphoneControlProxy;
import de.selsavel.server.connect.tool.ToolProxyService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.Test;

/**
 * A Sonaphone device on its websocket session (in process), asked for its routes through the
 * proxy the server's code uses.
 */
@ServerTest
class SonaphoneRouteListTest {

	/**
	 * Held in a field because the fake session is created before the connector and looks it up
	 * through a supplier only when it needs it.
	 */
	private SonaphoneWsConnector connector;

	@Test
	void theRouteListIsRequestedFromTheDeviceAndReachesTheProxyListener() throws Exception {
		final String toolId = "sph-test@selsavel";
		// The lambda reads the field at call time, so it sees the connector assigned on the next
		// line.
		final FakeToolSession device = new FakeToolSession(() -> connector);
		connector = new SonaphoneWsConnector(toolId, null, device.getSession());
		connector.onConnect();

		final SonaphoneControlProxy proxy = ToolProxyService.getInstance().forSonaphone(toolId);
		final CompletableFuture<List<String>> routes = new CompletableFuture<>();
		// The listener completes the future with the route list, or fails it with an
		// AssertionError on a tool error, so the wait below ends early instead of timing out.
		proxy.updateListener("test", new SonaphoneConnectControlListener() {
			@Override
			public void onRouteListReceived(SonaphoneControlProxy source, List<String> routeList) {
				routes.complete(routeList);
			}

			@Override
			public Subject getSubject() {
				return null;
			}

			@Override
			public String getToolId() {
				return toolId;
			}

			@Override
			public boolean isValid() {
				return true;
			}

			@Override
			public void onToolError(ToolErrorMessage errorMessage) {
				routes.completeExceptionally(new AssertionError("tool error " + errorMessage.getError()));
			}
		});
		try {
			proxy.requestRouteList();
			// The request the connector sent for "route_list" is captured as JSON, and replyText
			// answers that same request with the array of names.
			final JsonObject request = device.awaitSent("route_list");
			final JsonArray names = new JsonArray();
			names.add("Hall 1 pumps");
			names.add("Cooling tower");
			device.replyText(request, names);

			// containsExactly also checks that the names keep the order the device sent them in.
			assertThat(routes.get(10, TimeUnit.SECONDS)).containsExactly("Hall 1 pumps", "Cooling tower");
		} finally {
			proxy.cleanup();
			// The connector is told of a normal closure on its session before being disconnected.
			connector.onClose(device.getSession(), new javax.websocket.CloseReason(
					javax.websocket.CloseReason.CloseCodes.NORMAL_CLOSURE, "test done"));
			connector.disconnect();
		}
	}
}
