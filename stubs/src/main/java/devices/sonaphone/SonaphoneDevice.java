/*
 * Stand-in for a Sonaphone handheld device (connected to the server as SonaphoneWsConnector).
 * Written from the server's side of the protocol, not from the device's own software.
 *
 * It connects to ws://<host>:<port>/ws with the headers toolid, toolpassword and apiName=sph, and
 * answers:
 *   route_list  -> text, a JSON array of route names
 *   route       -> binary {command: route, jsonParameter: {routeName}}, the route as JSON text
 *   get_chunk   -> the next chunk of a longer reply
 * It accepts a route the server sends (binary chunks {routeName, chunkIndex, chunkCount, msgId});
 * after the last chunk it answers route_transfer_finished {routeName} and keeps the route.
 *
 * Usage: SonaphoneDevice [url] [toolId] [password]
 *   defaults ws://localhost:8080/ws sph1@selsavel sph1-secret
 */
package devices.sonaphone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import devices.WsDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SonaphoneDevice extends WsDevice {

	/** The routes the device holds, by name. */
	private final Map<String, byte[]> routes = new ConcurrentHashMap<>();
	/** Routes being received, by name. */
	private final Map<String, ByteArrayOutputStream> incoming = new ConcurrentHashMap<>();

	public SonaphoneDevice() {
		super(64 * 1024);
		routes.put("Hall 1 pumps", route("Hall 1 pumps", "Pump P1 DE", "Pump P1 NDE", "Pump P2 DE"));
		routes.put("Cooling tower", route("Cooling tower", "Fan motor", "Fan gearbox"));
	}

	public static void main(String[] args) {
		final String url = args.length > 0 ? args[0] : "ws://localhost:8080/ws";
		final Map<String, String> headers = new LinkedHashMap<>();
		headers.put("toolid", args.length > 1 ? args[1] : "sph1@selsavel");
		headers.put("toolpassword", args.length > 2 ? args[2] : "sph1-secret");
		headers.put("apiName", "sph");
		System.exit(new SonaphoneDevice().run(url, headers));
	}

	private static byte[] route(String name, String... points) {
		final JsonArray measuringPoints = new JsonArray();
		for (String point : points) {
			measuringPoints.add(point);
		}
		final JsonObject route = new JsonObject();
		route.addProperty("name", name);
		route.add("measuringPoints", measuringPoints);
		return GSON.toJson(route).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected void onCommand(String command, JsonElement parameter, JsonObject message) {
		switch (command) {
		case "route_list":
			final JsonArray names = new JsonArray();
			routes.keySet().stream().sorted().forEach(names::add);
			log("route_list -> " + names);
			replyText(message, command, names);
			break;
		case "route":
			final String routeName = parameter.getAsString();
			final byte[] route = routes.get(routeName);
			if (route == null) {
				log("route " + routeName + " unknown");
				return;
			}
			log("route -> " + routeName + " (" + route.length + " bytes)");
			final JsonObject routeParameter = new JsonObject();
			routeParameter.addProperty("routeName", routeName);
			replyBinary(message, command, routeParameter, route);
			break;
		default:
			log("ignored command " + command);
		}
	}

	/** A route the server sends, chunk by chunk; the last chunk is answered. */
	@Override
	protected void onBinaryCommand(JsonObject header, byte[] payload) {
		final String routeName = header.get("routeName").getAsString();
		final int chunkIndex = header.get("chunkIndex").getAsInt();
		final int chunkCount = header.get("chunkCount").getAsInt();
		final ByteArrayOutputStream route = incoming.computeIfAbsent(routeName, name -> new ByteArrayOutputStream());
		route.writeBytes(payload);
		if (chunkIndex == chunkCount - 1) {
			incoming.remove(routeName);
			routes.put(routeName, route.toByteArray());
			log("route " + routeName + " received (" + route.size() + " bytes)");
			final JsonObject finished = new JsonObject();
			finished.addProperty("routeName", routeName);
			replyText(header, "route_transfer_finished", finished);
		}
	}
}
