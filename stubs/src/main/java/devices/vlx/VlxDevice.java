/*
 * Stand-in for a VLX condition-monitoring device (connected to the server as VLXWsConnector).
 * Written from the server's side of the protocol, not from the device's own software.
 *
 * It connects to ws://<host>:<port>/ws with the headers toolid, toolpassword and apiVersion, and
 * answers:
 *   config_version                -> text {version}
 *   config                        -> binary, GZIPped JSON in the layout VlConfigDTO documents
 *                                    (not encrypted: the device's encryption is not known here)
 *   channel_characteristic_value  -> binary records computed from a sine per characteristic
 *   get_chunk                     -> the next chunk of a longer reply (see --chunk)
 * and pings (the JDK's websocket answers them with pongs).
 *
 * Usage: VlxDevice [url] [toolId] [password] [configVersion] [--chunk=bytes]
 *   defaults ws://localhost:8080/ws vlx1@selsavel vlx1-secret 1; configuration version 1 and any other
 *   version differ in two limits, so a second version shows differences in the update dialog.
 */
package devices.vlx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import devices.WsDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class VlxDevice extends WsDevice {

	private final String version;
	private final JsonObject config;
	/** When each (sensor, cv) was last asked for, so a record covers the time since then. */
	private final Map<String, Long> lastRequest = new HashMap<>();

	public VlxDevice(String version, int chunkSize) {
		super(chunkSize);
		this.version = version;
		this.config = buildConfig("1".equals(version));
	}

	public static void main(String[] args) {
		final List<String> positional = new ArrayList<>();
		int chunkSize = 64 * 1024;
		for (String arg : args) {
			if (arg.startsWith("--chunk=")) {
				chunkSize = Integer.parseInt(arg.substring("--chunk=".length()));
			} else {
				positional.add(arg);
			}
		}
		final String url = positional.size() > 0 ? positional.get(0) : "ws://localhost:8080/ws";
		final Map<String, String> headers = new LinkedHashMap<>();
		headers.put("toolid", positional.size() > 1 ? positional.get(1) : "vlx1@selsavel");
		headers.put("toolpassword", positional.size() > 2 ? positional.get(2) : "vlx1-secret");
		headers.put("apiVersion", "1");
		final String version = positional.size() > 3 ? positional.get(3) : "1";
		System.exit(new VlxDevice(version, chunkSize).run(url, headers));
	}

	/**
	 * Two channels with two monitoring entries each; version 1 and the others differ in two limits.
	 */
	private static JsonObject buildConfig(boolean first) {
		final JsonObject device = new JsonObject();
		device.addProperty("serialNumber", "VLX-SN-0001");
		device.addProperty("channelCount", 4);
		final JsonArray channels = new JsonArray();
		channels.add(channel("Motor DE",
				entry("rms", "Velocity RMS", "mm/s", first ? 4.5 : 4.0, 7.1),
				entry("peak", "Acceleration peak", "g", 2.0, 4.0)));
		channels.add(channel("Fan NDE",
				entry("rms", "Velocity RMS", "mm/s", 2.8, 4.5),
				entry("temperature", "Bearing temperature", "DegreeCelsius", 70, first ? 85 : 90)));
		final JsonObject config = new JsonObject();
		config.add("device", device);
		config.add("channels", channels);
		return config;
	}

	private static JsonObject channel(String name, JsonObject... entries) {
		final JsonArray monitoringEntries = new JsonArray();
		for (JsonObject entry : entries) {
			monitoringEntries.add(entry);
		}
		final JsonObject dsp = new JsonObject();
		dsp.addProperty("name", name);
		dsp.add("monitoringEntries", monitoringEntries);
		final JsonObject channel = new JsonObject();
		channel.add("dsp", dsp);
		return channel;
	}

	private static JsonObject entry(String name, String customName, String unit, double warning, double alarm) {
		final JsonObject entry = new JsonObject();
		entry.addProperty("name", name);
		entry.addProperty("customName", customName);
		entry.addProperty("unit", unit);
		entry.addProperty("warningLimit", warning);
		entry.addProperty("alarmLimit", alarm);
		return entry;
	}

	@Override
	protected void onCommand(String command, JsonElement parameter, JsonObject message) {
		final JsonObject versionParameter = new JsonObject();
		versionParameter.addProperty("version", version);
		switch (command) {
		case "config_version":
			log("config_version -> " + version);
			replyText(message, command, versionParameter);
			break;
		case "config":
			log("config -> version " + version);
			replyBinary(message, command, versionParameter, gzip(GSON.toJson(config)));
			break;
		case "channel_characteristic_value":
			replyBinary(message, command, versionParameter, characteristicValues(parameter.getAsJsonArray()));
			break;
		default:
			log("ignored command " + command);
		}
	}

	/**
	 * One record per requested (sensor, cv): byte sensor, byte cv, long durationMs, byte 2 + the
	 * warning and alarm durations (long ms), byte 2 + the warning and alarm counts (long), then float
	 * current, mean, min and max; all big-endian.
	 */
	private byte[] characteristicValues(JsonArray request) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			for (JsonElement channelRequest : request) {
				final int sensor = channelRequest.getAsJsonObject().get("sensor").getAsInt();
				for (JsonElement cvElement : channelRequest.getAsJsonObject().getAsJsonArray("cv")) {
					writeRecord(out, sensor, cvElement.getAsInt());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	private void writeRecord(DataOutputStream out, int sensor, int cv) throws IOException {
		final JsonObject entry = config.getAsJsonArray("channels").get(sensor).getAsJsonObject()
				.getAsJsonObject("dsp").getAsJsonArray("monitoringEntries").get(cv).getAsJsonObject();
		final double warning = entry.get("warningLimit").getAsDouble();
		final double alarm = entry.get("alarmLimit").getAsDouble();

		final long now = System.currentTimeMillis();
		final Long last = lastRequest.put(sensor + "/" + cv, now);
		final long durationMs = Math.max(1_000, Math.min(3_600_000, last == null ? 60_000 : now - last));

		// A sine around 70 % of the warning limit that reaches past it at its top; one second per
		// sample over the covered time.
		final double periodMs = 300_000 + 60_000 * (2 * sensor + cv);
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		double sum = 0;
		int samples = 0;
		long warningCount = 0;
		long alarmCount = 0;
		for (long t = now - durationMs; t <= now; t += 1_000) {
			final double value = value(t, periodMs, warning);
			min = Math.min(min, value);
			max = Math.max(max, value);
			sum += value;
			samples++;
			if (value >= alarm) {
				alarmCount++;
			} else if (value >= warning) {
				warningCount++;
			}
		}
		final double current = value(now, periodMs, warning);
		log(String.format("value sensor %d cv %d (%s): current %.2f mean %.2f min %.2f max %.2f", sensor, cv,
				entry.get("customName").getAsString(), current, sum / samples, min, max));

		out.writeByte(sensor);
		out.writeByte(cv);
		out.writeLong(durationMs);
		out.writeByte(2);
		out.writeLong(warningCount * 1_000);
		out.writeLong(alarmCount * 1_000);
		out.writeByte(2);
		out.writeLong(warningCount);
		out.writeLong(alarmCount);
		out.writeFloat((float) current);
		out.writeFloat((float) (sum / samples));
		out.writeFloat((float) min);
		out.writeFloat((float) max);
	}

	private static double value(long timeMs, double periodMs, double warning) {
		final double base = 0.7 * warning;
		return base + 0.5 * base * Math.sin(2 * Math.PI * timeMs / periodMs);
	}

	private static byte[] gzip(String text) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
