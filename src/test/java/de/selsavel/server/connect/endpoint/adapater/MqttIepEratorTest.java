/*
 * Runs a device and the server's MQTT bridge against an in-process Moquette broker on a free local
 * port, and checks the whole round trip. The device advertises itself, then repeats a status
 * message until the bridge stores it under the tool and realm. A listener on the tool's control
 * proxy reacts to the first stored status by sending a start-recording command, which the device
 * receives on its own topic. The broker, bridge, device client and proxy listener are all torn
 * down in the finally block, whether or not the assertions pass.
 */
package de.selsavel.server.connect.endpoint.adapater;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.selsavel.mqtt.MQTTConnectionFactoryService;
import de.selsavel.server.ServerTest;
import de.selsavel.server.connect.event.ToolErrorMessage;
import de.selsavel.server.connect.meta.service.ToolMetaDataService;
import de.selsavel.server.connect.state.dto.ToolStatusDTO;
import de.selsavel.server.connect.tool.ToolProxyService;
import de.selsavel.server.connect.tool.ieperator.IEPEratorControlListener;
import de.selsavel.server.connect.tool.ieperator.IEPEratorControlProxy;
import de.selsavel.server.connect.tool.ieperator.IEPEratorTopicTranslatorService;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.mqtt.CustomerMQTTServerRepository;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

import io.moquette.broker.Server;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.util.ReflectionTestUtils;

import security.InMemoryActiveDirectory;
import security.Subjects;

/**
 * An IEPErator device on an in-process MQTT broker (Moquette), talking with the server through the
 * MQTT bridge: it advertises itself, its status is stored, and a start-recording command that a
 * listener of the stored status sends reaches it.
 */
@ServerTest
class MqttIepEratorTest {

	private static final Gson GSON = new Gson();

	@Autowired
	private ProjectController projectController;
	@Autowired
	private CustomerMQTTServerRepository mqttServerRepository;
	@Autowired
	private ToolMetaDataService toolMetaDataService;
	@Autowired
	private IEPEratorTopicTranslatorService topics;
	@Autowired
	@Qualifier("controlMessageParser")
	private Gson controlMessageParser;

	@TempDir
	Path brokerData;

	@Test
	void anAdvertisedDeviceHasItsStatusStoredAndReceivesTheStartRecordingCommand() throws Exception {
		// An admin has to be logged in to create and own a project and add a tool to it; the
		// logout afterwards leaves the bridge and listener to run without a user subject.
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		final CustomerProject project = projectController.createProjectAndOwn("Test bench", "").orElseThrow();
		final String realm = project.getRealm().getName();
		final String toolId = InMemoryActiveDirectory.addToolToProject("iep-test", project);
		Subjects.getSubject().logout();

		final int port;
		// Binding port 0 lets the operating system pick a free port; the socket is closed at once
		// so the broker can bind that port instead.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final Properties brokerConfig = new Properties();
		brokerConfig.setProperty("host", "127.0.0.1");
		brokerConfig.setProperty("port", Integer.toString(port));
		brokerConfig.setProperty("allow_anonymous", "true");
		// With persistence off and the data path under the per-test temp directory, no broker
		// state outlives the test.
		brokerConfig.setProperty("persistence_enabled", "false");
		brokerConfig.setProperty("data_path", brokerData.toString() + "/");
		final Server broker = new Server();
		broker.startServer(brokerConfig);

		// The factory is built by hand, so Spring does not inject its connection fields; they are
		// set by reflection to point it at the local broker with empty credentials.
		final MQTTConnectionFactoryService connectionFactory = new MQTTConnectionFactoryService(mqttServerRepository);
		ReflectionTestUtils.setField(connectionFactory, "defaultMqttUrl", "tcp://127.0.0.1:" + port);
		ReflectionTestUtils.setField(connectionFactory, "defaultUsername", "");
		ReflectionTestUtils.setField(connectionFactory, "defaultPassword", "");
		final MqttEndpointAdapter bridge = new MqttEndpointAdapter(connectionFactory, toolMetaDataService, topics,
				controlMessageParser);
		final IEPEratorControlProxy proxy = ToolProxyService.getInstance().forIEPErator(toolId);
		final MqttClient device = new MqttClient("tcp://127.0.0.1:" + port, "device-" + toolId, new MemoryPersistence());
		try {
			bridge.start();
			device.connect();
			final CompletableFuture<JsonObject> startRecording = new CompletableFuture<>();
			// The subscription is made before any message is published, so the command the
			// listener sends cannot arrive before the device listens for it.
			device.subscribe("devices/" + toolId + "/start_recording", (topic, message) -> startRecording
					.complete(GSON.fromJson(new String(message.getPayload(), StandardCharsets.UTF_8), JsonObject.class)));
			// A listener that starts a recording once the device reports; it runs while the status
			// message is handled.
			final AtomicBoolean started = new AtomicBoolean();
			proxy.updateListener("test", new IEPEratorControlListener() {
				@Override
				public void onStatusSaved(ToolStatusDTO toolStatus) {
					// The retry loop below may store several statuses; getAndSet lets only the
					// first saved one send the command, so exactly one start-recording message is
					// expected.
					if (!started.getAndSet(true)) {
						proxy.startRecording(Set.of(1), Duration.ofSeconds(30));
					}
				}

				@Override
				public Subject getSubject() {
					// No user subject is attached to this listener.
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
				}
			});
			// The advertisement carries the tool id and a version; it is published with QoS 0 and
			// not retained.
			device.publish("devices/advertisement/" + toolId,
					("{\"id\":\"" + toolId + "\",\"version\":\"1.0\"}").getBytes(StandardCharsets.UTF_8), 0, false);

			// Until the bridge has subscribed to the device's topics, statuses go unheard; so the
			// device repeats it, as the real one does.
			final String status = "{\"statusCode\":7,\"message\":{\"state\":\"idle\"},\"creationDate\":\"2024-05-01T10:00:00Z\"}";
			List<ToolStatusDTO> stored = List.of();
			// Up to 50 rounds of 200 ms, about 10 seconds in all; the loop stops as soon as the
			// service returns any stored status for the tool in the project's realm.
			for (int i = 0; i < 50 && stored.isEmpty(); i++) {
				device.publish("devices/" + toolId + "/status", status.getBytes(StandardCharsets.UTF_8), 0, false);
				Thread.sleep(200);
				stored = toolMetaDataService.getToolStatusForTool(toolId, realm);
			}
			assertThat(stored).isNotEmpty();
			// The stored DTO keeps the status code and the nested message object as sent: code 7
			// and state "idle".
			assertThat(stored.get(0).getStatusCode()).isEqualTo(7);
			assertThat(stored.get(0).getStatusMessage().getAsJsonObject().get("state").getAsString()).isEqualTo("idle");

			// The device's subscription callback completes this future; waiting at most 10 seconds
			// turns a lost command into a timeout rather than a hang.
			final JsonObject command = startRecording.get(10, TimeUnit.SECONDS);
			assertThat(command.getAsJsonArray("channelIndices").get(0).getAsInt()).isEqualTo(1);
			// Duration.ofSeconds(30) arrives on the wire as the number 30, and channel set {1} as
			// an array whose first entry is 1.
			assertThat(command.get("duration").getAsLong()).isEqualTo(30);
		} finally {
			// Teardown runs from the proxy outwards: listener and bridge first, then the device
			// client, and the broker last, so the clients stop before their broker goes away.
			proxy.cleanup();
			bridge.stop();
			// Disconnect is only attempted on a client that is still connected; close runs in
			// either case.
			if (device.isConnected()) {
				device.disconnect();
			}
			device.close();
			broker.stopServer();
		}
	}
}
