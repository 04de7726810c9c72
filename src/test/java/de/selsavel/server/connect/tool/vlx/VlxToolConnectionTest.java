/*
 * Runs a VLX connector against an in-process fake device session and checks what the server does
 * with the device's replies. Each test first creates a new project and tool, applies a two-channel
 * configuration with version "1", and sets up a fresh connector and device. The tests cover the
 * config_version handshake, characteristic values stored as aggregate KPI values, replacing a
 * connection, a version mismatch, a chunked config fetch through get_chunk, and chunk removal when
 * a transfer closes. The device reaches the connector only through a supplier that reads the
 * connector field, so it always talks to whichever connector is currently assigned.
 */
package de.selsavel.server.connect.tool.vlx;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selsavel.server.ServerTest;
import de.selsavel.server.connect.FakeToolSession;
import de.selsavel.server.connect.tool.ToolProxyService;
import de.selsavel.server.connect.transfer.BinaryTransfer;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.RecordingConfigurationEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.VlConfigVersionService;
import de.selsavel.server.importer.converter.VlConfigConverter;
import de.selsavel.server.importer.parser.VlConfigWrapper;
import de.selsavel.server.types.EventCycleUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.InMemoryActiveDirectory;
import security.Subjects;

/**
 * A VLX device on its websocket session (in process), against the server's transfer manager and
 * VLXWsConnector, with the tool assigned to a project and its configuration applied as the project
 * permissions widget and the configuration update dialog do.
 */
@ServerTest
class VlxToolConnectionTest {

	/**
	 * Static so that its count keeps rising across tests in one JVM, which gives each test's
	 * project and tool unique names.
	 */
	private static final AtomicInteger TOOLS = new AtomicInteger();

	/**
	 * Two channels, each with a single "rms" monitoring entry. The chunk test swaps the serial
	 * number "SN-T" in this text to tell the fetched configuration apart from the applied one.
	 */
	private static final String CONFIG = "{\"device\":{\"serialNumber\":\"SN-T\",\"channelCount\":2},\"channels\":["
			+ "{\"dsp\":{\"name\":\"Motor\",\"monitoringEntries\":[{\"name\":\"rms\",\"customName\":\"Velocity RMS\","
			+ "\"unit\":\"mm/s\",\"warningLimit\":4.5,\"alarmLimit\":7.1}]}},"
			+ "{\"dsp\":{\"name\":\"Fan\",\"monitoringEntries\":[{\"name\":\"rms\",\"customName\":\"Velocity RMS\","
			+ "\"unit\":\"mm/s\",\"warningLimit\":2.8,\"alarmLimit\":4.5}]}}]}";

	@Autowired
	private ProjectController projectController;

	@Autowired
	private AssetEntityTreeService treeService;

	private CustomerProject project;
	private String toolId;
	private VLXWsConnector connector;
	private FakeToolSession device;

	@BeforeEach
	void assignToolAndApplyConfiguration() throws Exception {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		final int n = TOOLS.incrementAndGet();
		project = projectController.createProjectAndOwn("VLX line " + n, "").orElseThrow();
		toolId = InMemoryActiveDirectory.addToolToProject("vlx-test" + n, project);
		final VlConfigWrapper wrapper = VlConfigWrapper.create(CONFIG);
		// The applied version must equal what the device reports in the handshake. The tests reply
		// "1" for a matching device and "2" to trigger the version error status.
		wrapper.getConfig().setVersionString("1");
		// The configuration and its attributes are written in one transaction against the tool's
		// data acquisition asset, which must exist after the tool was added to the project.
		DAOs.consumeWith(KpiDAO.class, project.getRealm(), dao -> {
			final DataAcquisitionAssetEntity toolAsset = dao.as(DataAcquisitionAssetDAO.class).getByToolId(toolId).orElseThrow();
			final VlConfigVersionService service = EntityServiceFactory.create(VlConfigVersionService.class, dao);
			dao.inTransaction(em -> {
				service.updateConfig(toolAsset, new HashMap<>(), null, VlConfigConverter.convertToObjectBasedConfig(wrapper), project);
				service.updateConfigAttributes(toolAsset, wrapper.toJson(), "1", project);
			});
		});
		// The lambda reads the connector field only when the fake session calls it. That field is
		// assigned on the next line, so nothing may use the supplier before then.
		device = new FakeToolSession(() -> connector);
		connector = new VLXWsConnector(toolId, null, device.getSession());
	}

	@AfterEach
	void disconnect() {
		// Closes the connection before logging out, so the next test starts with no open connector
		// for this subject.
		connector.close();
		Subjects.getSubject().logout();
	}

	@Test
	void valuesTheDeviceReportsForAScheduledCharacteristicAreStoredAsAggregateKpiValues() throws Exception {
		// Channel 1, characteristic 0 is what the request below carries as sensor 1 and cv [0].
		final String characteristicUrl = toolId + "/channel/1/characteristic/0";
		// Stored before connecting, so the interval is already in place when the connector sends
		// its requests after the version handshake.
		setRecordingInterval(characteristicUrl);

		connector.onConnect();
		assertThat(ToolProxyService.getInstance().forVlxId(toolId).isToolConnected()).isTrue();
		assertThat(treeService.getRootAssets(EntityId.of(project.getProjectConfiguration())))
				.anyMatch(asset -> asset instanceof DataAcquisitionAssetEntity && asset.getUrl().equals(toolId));
		// Completes the handshake with the same version "1" that setup applied.
		device.replyText(device.awaitSent("config_version"), version("1"));

		final JsonObject request = device.awaitSent("channel_characteristic_value");
		assertThat(request.get("jsonParameter")).isEqualTo(JsonParser.parseString("[{\"sensor\":1,\"cv\":[0]}]"));
		// Traced against the assertions below: min 1.0, max 4.0 and mean 2.5 come back unchanged.
		// The first alarm count (2) is read back as the warning counter, and the first alarm
		// duration (2000) as the warning duration.
		final byte[] record = record(1, 0, 60_000, new long[] { 2_000, 0 }, new long[] { 2, 0 }, 3.5f, 2.5f, 1.0f, 4.0f);
		// A single chunk (index 0 of 1), so the record is complete in this one reply.
		device.replyBinary(request, "channel_characteristic_value", version("1"), record, 0, 1);

		// Storing happens asynchronously, so the test polls instead of reading once.
		final List<IDSAggregateKpiValueSet> stored = awaitValues(characteristicUrl);
		assertThat(stored).hasSize(1);
		final IDSAggregateKpiValueSet values = stored.get(0);
		assertThat(values.getMinValue()).isEqualTo(1.0);
		assertThat(values.getMaxValue()).isEqualTo(4.0);
		assertThat(values.getMeanValue()).isEqualTo(2.5);
		assertThat(values.getCounterWarn()).isEqualTo(2);
		assertThat(values.getDurationWarn()).isEqualTo(2_000);
		// The KPI key is the characteristic URL followed by the monitoring entry name "rms".
		assertThat(values.getKpiToAssetAssignment().getKpi().getKey()).isEqualTo(characteristicUrl + "/rms");
	}

	@Test
	void closingTheReplacedConnectionLeavesTheReconnectedToolConnected() {
		connector.onConnect();
		final VLXWsConnector replaced = connector;
		// The new session's supplier reads the field again, so it already sees the new connector.
		// Both connectors now belong to the same tool id.
		connector = new VLXWsConnector(toolId, null, new FakeToolSession(() -> connector).getSession());
		connector.onConnect();
		// Closing the older connection after the new one has connected must not mark the tool as
		// disconnected.
		replaced.close();
		assertThat(ToolProxyService.getInstance().forVlxId(toolId).isToolConnected()).isTrue();
	}

	@Test
	void aDeviceReportingAnotherConfigurationVersionGetsTheVersionErrorStatus() throws Exception {
		connector.onConnect();
		device.replyText(device.awaitSent("config_version"), version("2"));

		final VlxControlProxy proxy = ToolProxyService.getInstance().forVlxId(toolId);
		// The status changes asynchronously after the reply. The loop polls every 50 ms for up to
		// 10 s, and the assertion below fails if time runs out.
		final long end = System.currentTimeMillis() + 10_000;
		while (proxy.getStatusCode() != VLXWsConnectorStatusCode.ERROR_CONFIG_VERSION && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertThat(proxy.getStatusCode()).isEqualTo(VLXWsConnectorStatusCode.ERROR_CONFIG_VERSION);
	}

	@Test
	void aConfigurationSentInSeveralChunksIsFetchedChunkByChunkAndReassembled() throws Exception {
		connector.onConnect();
		device.replyText(device.awaitSent("config_version"), version("1"));

		// The request starts before the test waits for the "config" message it makes the connector
		// send.
		final var configRequest = ToolProxyService.getInstance().forVlxId(toolId).receiveConfig();
		final JsonObject request = device.awaitSent("config");
		final byte[] payload = gzip(CONFIG.replace("SN-T", "SN-NEW"));
		// The +1 makes three chunks cover the whole payload. For 301 bytes, size 101 gives 0–101,
		// 101–202 and 202–301, while 301/3 = 100 would drop the last byte. Math.min below keeps
		// the last range within the array.
		final int size = payload.length / 3 + 1;
		// The first chunk answers the config request itself and reports version "7" with three
		// chunks in all.
		device.replyBinary(request, "config", version("7"), Arrays.copyOfRange(payload, 0, size), 0, 3);
		for (int chunk = 1; chunk < 3; chunk++) {
			final JsonObject getChunk = device.awaitSent("get_chunk");
			final JsonObject parameter = getChunk.getAsJsonObject("jsonParameter");
			// Each further chunk is requested with the original request's msgId as processId and
			// the next index.
			assertThat(parameter.get("processId").getAsLong()).isEqualTo(request.get("msgId").getAsLong());
			assertThat(parameter.get("chunkIndex").getAsInt()).isEqualTo(chunk);
			device.replyBinary(getChunk, "config", version("7"),
					Arrays.copyOfRange(payload, chunk * size, Math.min(payload.length, (chunk + 1) * size)), chunk, 3);
		}

		// The future completes only once all three chunks are reassembled and unzipped. Version
		// "7" comes from the reply parameter, since the payload text holds no version.
		final VlConfigWrapper received = configRequest.getFuture().get(10, TimeUnit.SECONDS);
		assertThat(received.getConfig().getVersionString()).isEqualTo("7");
		assertThat(received.getConfig().getDevice().getSerialNumber()).isEqualTo("SN-NEW");
		assertThat(received.getConfig().getChannels()).hasSize(2);
	}

	@Test
	void closingAReceivedTransferAsksTheDeviceToRemoveItsChunks() throws Exception {
		connector.onConnect();
		// One frame as the transfer reads it: a 4-byte header length, the JSON header, then
		// payloadLength (1) bytes of payload. replyId 7 becomes the processId of the removal
		// requests.
		final byte[] header = "{\"msgId\":1,\"replyId\":7,\"payloadLength\":1,\"chunkIndex\":0,\"chunkCount\":2}"
				.getBytes(StandardCharsets.UTF_8);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(header.length);
		out.write(header);
		out.write(5);
		final BinaryTransfer transfer = new BinaryTransfer();
		transfer.addChunk(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The owner is the connector, so the removal messages go over its session to the fake
		// device.
		transfer.setOwner(connector);

		transfer.close();
		// Both announced chunks are removed, including index 1, which this transfer never
		// received.
		for (int chunk = 0; chunk < 2; chunk++) {
			final JsonObject parameter = device.awaitSent(BinaryTransfer.REMOVE_CHUNK).getAsJsonObject("jsonParameter");
			assertThat(parameter.get("processId").getAsLong()).isEqualTo(7);
			assertThat(parameter.get("chunkIndex").getAsInt()).isEqualTo(chunk);
		}
	}

	/**
	 * An active one-hour cycle that starts one second from now, stored as the characteristic's
	 * measurement event interval in the project configuration.
	 */
	private void setRecordingInterval(String characteristicUrl) {
		final RecordingConfigurationEntity interval = new RecordingConfigurationEntity()
				.setStartTime(OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(1))
				.setCycle(1, EventCycleUnit.HOUR)
				.setLastUpdate(OffsetDateTime.now(ZoneOffset.UTC))
				.setCycleActive(true);
		try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {
			final AssetEntity characteristic = dao.as(ConfigurationDAO.class).getAsset(characteristicUrl).orElseThrow();
			dao.inTransaction(em -> dao.setAttributeValue(characteristic, project.getProjectConfiguration(),
					Attributes.CoreAttribute.MeasurementEventInterval, interval));
		}
	}

	/**
	 * Sleeps first and opens a new DAO on each round, for up to 10 s. On timeout it returns the
	 * empty list, and the caller's size assertion then fails.
	 */
	private List<IDSAggregateKpiValueSet> awaitValues(String characteristicUrl) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10_000;
		List<IDSAggregateKpiValueSet> stored;
		do {
			Thread.sleep(50);
			try (KpiDAO dao = new KpiDAO(project.getRealm())) {
				stored = dao.getEm().createQuery("SELECT s FROM IDSAggregateKpiValueSet s WHERE s.assignment.asset.url = :url",
						IDSAggregateKpiValueSet.class).setParameter("url", characteristicUrl).getResultList();
			}
		} while (stored.isEmpty() && System.currentTimeMillis() < end);
		return stored;
	}

	/**
	 * Builds the {"version": …} parameter that the device attaches to its replies.
	 */
	private static JsonElement version(String version) {
		final JsonObject parameter = new JsonObject();
		parameter.addProperty("version", version);
		return parameter;
	}

	/** One value record as the device sends it (big-endian). */
	private static byte[] record(int sensor, int cv, long durationMs, long[] alarmDurations, long[] alarmCounts,
			float current, float mean, float min, float max) throws IOException {
		// Layout: sensor byte, cv byte, a duration long, a one-byte count followed by the duration
		// longs, a one-byte count followed by the count longs, then four floats.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it before toByteArray reads the bytes.
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeByte(sensor);
			out.writeByte(cv);
			out.writeLong(durationMs);
			out.writeByte(alarmDurations.length);
			for (long duration : alarmDurations) {
				out.writeLong(duration);
			}
			out.writeByte(alarmCounts.length);
			for (long count : alarmCounts) {
				out.writeLong(count);
			}
			out.writeFloat(current);
			out.writeFloat(mean);
			out.writeFloat(min);
			out.writeFloat(max);
		}
		return bytes.toByteArray();
	}

	private static byte[] gzip(String text) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing writes the gzip trailer, so the bytes are taken only after the try block.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}
}
