/*
 * Stand-in for an IEPErator recording device (talks MQTT with the server's IEPEratorConnector
 * through the MQTT bridge). Written from the server's side of the topics, not from the device's own
 * software.
 *
 * It advertises itself on devices/advertisement/<id> ({id, version}, retained), publishes its
 * status on devices/<id>/status ({statusCode, message, creationDate}) every 10 seconds and on each
 * change, and its configuration on devices/<id>/current_config ({content}). It listens on
 * devices/<id>/#: start_recording {channelIndices, duration?}, stop_recording {channelIndices},
 * read_config {} and write_config {content}. Commands the broker keeps (retained) from earlier runs
 * are not carried out again.
 *
 * Usage: IepEratorDevice [brokerUrl] [toolId]   defaults tcp://localhost:1883 iep1@selsavel
 */
package devices.ieperator;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class IepEratorDevice {

	private static final Gson GSON = new Gson();

	private final String toolId;
	private final String base;
	private final MqttClient client;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	private String configuration = "{\"sampleRate\":51200,\"channels\":[{\"index\":0,\"name\":\"IEPE 1\",\"sensitivity\":100.0},"
			+ "{\"index\":1,\"name\":\"IEPE 2\",\"sensitivity\":100.0}]}";
	private JsonArray recordingChannels;
	private ScheduledFuture<?> recordingEnd;

	public IepEratorDevice(String brokerUrl, String toolId) throws MqttException {
		this.toolId = toolId;
		this.base = "devices/" + toolId + "/";
		this.client = new MqttClient(brokerUrl, "ieperator-" + toolId, new MemoryPersistence());
	}

	public static void main(String[] args) throws Exception {
		final String brokerUrl = args.length > 0 ? args[0] : "tcp://localhost:1883";
		final String toolId = args.length > 1 ? args[1] : "iep1@selsavel";
		new IepEratorDevice(brokerUrl, toolId).start();
		Thread.currentThread().join();
	}

	public void start() throws MqttException {
		final MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(true);
		options.setAutomaticReconnect(true);
		client.connect(options);
		log("connected to the broker as " + toolId);
		// Commands are handled off Paho's callback thread, since they publish.
		client.subscribe(base + "#", (topic, message) -> scheduler.execute(() -> onMessage(topic, message)));

		final JsonObject advertisement = new JsonObject();
		advertisement.addProperty("id", toolId);
		advertisement.addProperty("version", "1.0-standin");
		publish("devices/advertisement/" + toolId, advertisement, true);
		publishConfiguration();
		scheduler.scheduleAtFixedRate(this::publishStatus, 0, 10, TimeUnit.SECONDS);
	}

	private void onMessage(String topic, MqttMessage message) {
		final String name = topic.substring(base.length());
		if ("status".equals(name) || "current_config".equals(name)) {
			return; // our own publications
		}
		if (message.isRetained()) {
			log("ignored retained " + name + " from an earlier run");
			return;
		}
		final JsonObject parameter = GSON.fromJson(new String(message.getPayload(), StandardCharsets.UTF_8), JsonObject.class);
		log("received " + name + " " + parameter);
		switch (name) {
		case "start_recording":
			recordingChannels = parameter.getAsJsonArray("channelIndices");
			if (recordingEnd != null) {
				recordingEnd.cancel(false);
			}
			if (parameter.has("duration") && !parameter.get("duration").isJsonNull()) {
				recordingEnd = scheduler.schedule(this::stopRecording, parameter.get("duration").getAsLong(), TimeUnit.SECONDS);
			}
			log("recording started on channels " + recordingChannels);
			publishStatus();
			break;
		case "stop_recording":
			stopRecording();
			break;
		case "read_config":
			publishConfiguration();
			break;
		case "write_config":
			configuration = parameter.get("content").getAsString();
			log("configuration written");
			publishConfiguration();
			break;
		default:
			log("ignored " + name);
		}
	}

	private void stopRecording() {
		if (recordingChannels != null) {
			log("recording stopped");
			recordingChannels = null;
			publishStatus();
		}
	}

	private void publishStatus() {
		final JsonObject message = new JsonObject();
		message.addProperty("state", recordingChannels != null ? "recording" : "idle");
		if (recordingChannels != null) {
			message.add("channels", recordingChannels);
		}
		final JsonObject status = new JsonObject();
		status.addProperty("statusCode", recordingChannels != null ? 2 : 1);
		status.add("message", message);
		status.addProperty("creationDate", OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS).toString());
		publish(base + "status", status, false);
	}

	private void publishConfiguration() {
		final JsonObject current = new JsonObject();
		current.addProperty("content", configuration);
		publish(base + "current_config", current, false);
	}

	private void publish(String topic, JsonObject payload, boolean retained) {
		try {
			client.publish(topic, GSON.toJson(payload).getBytes(StandardCharsets.UTF_8), 0, retained);
		} catch (MqttException e) {
			log("could not publish to " + topic + ": " + e);
		}
	}

	private static void log(String text) {
		System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + text);
	}
}
