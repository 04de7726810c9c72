/*
 * Before each test, a fresh project is set up with an IEPErator tool, a machine and two
 * measurement locations under it, each linked to channel 1 or 2 of the tool. The importer then
 * receives a two-channel 32-bit float WAV built from SAMPLES, together with JSON metadata naming
 * the channels and the signal type. The first test finds the resulting recording by machine name
 * and epoch second, then compares each channel's name, rate, sensor type and samples. The other
 * tests check that linear and decibel gains give the same scaling factor and that an unsupported
 * signal type is refused.
 */
package de.selsavel.utils.importer.ieperator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import de.selsavel.server.ServerTest;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.ProjectBuilder;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.mass.jpa.repositories.RecordingMetaDataRepository;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.type.PropertyValue;
import de.selsavel.utils.importer.ieperator.dto.IeperatorRawDataMetaDataDTO;
import de.selsavel.utils.importer.ieperator.dto.ScalingType;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * IEPErator raw data: a float WAV with the tool's channels, stored on the measurement locations
 * the channels are linked to.
 */
@ServerTest
class IeperatorRawDataImporterTest {

	/**
	 * One row per channel with four frames each; the WAV interleaves the rows frame by frame, and
	 * each stored signal is compared against its row.
	 */
	private static final float[][] SAMPLES = { { 0.5f, -1.25f, 2f, 0.125f }, { 9.75f, -0.5f, 3.5f, -7f } };

	@Autowired
	private IeperatorRawDataImporter importer;

	@Autowired
	private ProjectController projectController;

	@Autowired
	private ProjectBuilder projectBuilder;

	@Autowired
	private RecordingMetaDataRepository recordings;

	private CustomerProject project;
	private String tool;

	@BeforeEach
	void toolWithTwoLinkedChannels() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		// A random suffix makes each run of this setup create new project, tool and asset ids
		// instead of colliding with those of an earlier test.
		String name = "ieperator-" + UUID.randomUUID();
		project = projectController.createProjectAndOwn(name, "").orElseThrow();
		tool = name;
		DataAcquisitionAssetEntity toolAsset = projectBuilder.createAndPersistTool(tool, "test:" + name + ".tool", "IEPErator", project);
		AssetEntity machine = projectBuilder.createAndPersistAsset("test:" + name, EntityType.FixedEntityType.Machine, "Compressor", project.getRealm());
		// Linked with a null parent, unlike the locations, which are linked under the machine.
		projectBuilder.linkAssetToAsset(machine, null, project);
		for (int i = 1; i <= 2; i++) {
			AssetEntity location = projectBuilder.createAndPersistAsset("test:" + name + ".loc" + i, EntityType.FixedEntityType.MeasurementLocation, "Location " + i, project.getRealm());
			projectBuilder.linkAssetToAsset(location, machine, project);
			// Channel number i pairs location i with WAV channel i; the recording's channels are
			// expected to carry the location names, Location 1 and Location 2.
			projectBuilder.linkAssetToChannel(location, "test:" + name + ".ch" + i, "Channel " + i, toolAsset, i, project);
		}
	}

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void floatWavIsStoredAsARecordingOfTheDiagnosisObject() throws Exception {
		OffsetDateTime time = OffsetDateTime.parse("2024-03-12T10:00:00Z");
		importer.storeRawData(new ByteArrayInputStream(floatWav(25600)), meta(time, "VibrationAcceleration"), tool);

		// The recording name is the machine name, an underscore and the timestamp in epoch
		// seconds; the project id narrows the lookup to this test's project.
		RecordingMetaDataEntity rec = recordings.findByNameAndProjectId("Compressor_" + time.toEpochSecond(), project.getId()).orElseThrow();
		try (RawDataDAO dao = new RawDataDAO(project.getRealm())) {
			List<SignalMetaDataEntity> channels = dao.getByIdIfExists(RecordingMetaDataEntity.class, rec.getId()).orElseThrow().getChannelMetas();
			// Sorted by channel number so that the order returned by getChannelMetas does not
			// matter and channel 1 lines up with the first row of SAMPLES.
			channels.sort(Comparator.comparingInt(SignalMetaDataEntity::getChannelNumber));
			assertThat(channels).extracting(SignalMetaDataEntity::getChannelName).containsExactly("Location 1", "Location 2");
			assertThat(channels).extracting(SignalMetaDataEntity::getSampleRate).containsOnly(25600d);
			assertThat(channels).extracting(SignalMetaDataEntity::getSensorPropertyValue).containsOnly(PropertyValue.VibrationAcceleration);
			for (int c = 0; c < 2; c++) {
				DataCollection2D<Long, Number> data = dao.getSignalData(channels.get(c));
				assertThat(data.size()).isEqualTo(SAMPLES[c].length);
				for (int i = 0; i < SAMPLES[c].length; i++) {
					// Every stored value must equal its WAV sample within 1e-6, for each of the
					// four frames of both channels.
					assertThat(data.get(i).getValue().doubleValue()).isCloseTo(SAMPLES[c][i], within(1e-6));
				}
			}
		}
	}

	@Test
	void aLinearGainDividesTheSamplesAsTheSameGainInDecibelsDoes() {
		// a gain of 10 is 20 dB; with sensitivity 0.1 V/g both give 9.80665 m/s² per volt
		for (IeperatorRawDataMetaDataDTO.Gain gain : List.of(new IeperatorRawDataMetaDataDTO.Gain(ScalingType.LINEAR, 0, Map.of("amp", 10d)),
				new IeperatorRawDataMetaDataDTO.Gain(ScalingType.LOG, 0, Map.of("amp", 20d)))) {
			// Sensitivity and channel list are the same for both gains; only the gain type and its
			// amp value differ. Worked through: 1 V at the output is 0.1 V at the sensor, which at
			// 0.1 V/g is 1 g.
			IeperatorRawDataMetaDataDTO meta = new IeperatorRawDataMetaDataDTO(OffsetDateTime.now(), 0.1, List.of(1), PropertyValue.VibrationAcceleration, gain);
			assertThat(importer.getScalingParameters(meta).orElseThrow().getFactor()).isCloseTo(9.80665, within(1e-9));
		}
	}

	@Test
	void unsupportedSignalTypeIsRefusedWithItsMessage() {
		// The same valid WAV is sent, so only the Temperature signal type can cause the refusal;
		// the message must name the received type.
		assertThatThrownBy(() -> importer.storeRawData(new ByteArrayInputStream(floatWav(25600)), meta(OffsetDateTime.now(), "Temperature"), tool))
				.isInstanceOf(IllegalArgumentException.class).hasMessageContaining("but received Temperature");
	}

	private static JSONObject meta(OffsetDateTime time, String signalType) {
		// The channel indices 1 and 2 match the channel numbers given to linkAssetToChannel in the
		// setup.
		return new JSONObject().put("timestamp", time.toString()).put("sensitivity", 0.1)
				.put("channelIndices", List.of(1, 2)).put("signalType", signalType);
	}

	/** Two-channel WAV with 32-bit IEEE float samples, as the IEPErator sends it. */
	private static byte[] floatWav(int rate) {
		int frames = SAMPLES[0].length;
		// Four frames times two channels times four bytes per float gives 32 bytes of sample data.
		int dataSize = frames * 2 * 4;
		// A canonical WAV header takes 44 bytes: the RIFF header, a 16-byte fmt chunk and the data
		// chunk header. WAV is little-endian throughout.
		ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8-byte header: 36 header bytes plus the
		// data, here 68.
		wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
		// Format code 3 is IEEE float, with 2 channels. The byte rate is the sample rate times 8
		// bytes per frame, 204800 for 25600 Hz, followed by a block align of 8 and 32 bits per
		// sample.
		wav.put("fmt ".getBytes()).putInt(16).putShort((short) 3).putShort((short) 2).putInt(rate).putInt(rate * 8)
				.putShort((short) 8).putShort((short) 32);
		wav.put("data".getBytes()).putInt(dataSize);
		for (int i = 0; i < frames; i++) {
			// Interleaved: for each frame, channel 1's sample is written before channel 2's.
			wav.putFloat(SAMPLES[0][i]).putFloat(SAMPLES[1][i]);
		}
		return wav.array();
	}
}
