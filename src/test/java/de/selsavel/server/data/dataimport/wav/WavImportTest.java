package de.selsavel.server.data.dataimport.wav;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.ServerTest;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.ProjectBuilder;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.dataimport.UrlImporter;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.export.CollectionToFileWriter;
import de.selsavel.type.PropertyValue;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * WAV import through the public calls: a WavParser with the recording's channels and scales, set
 * on a UrlImporter that saves it to a project; a stored channel is written out again as files.
 */
@ServerTest
class WavImportTest {

	private static final int CHANNELS = 20;
	private static final int FRAMES = 5;

	@Autowired
	private ProjectController projectController;

	@Autowired
	private ProjectBuilder projectBuilder;

	@TempDir
	Path dir;

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void twentyChannelWavWithAListChunkIsStoredWithAllFrames() throws Exception {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("wav " + UUID.randomUUID(), "").orElseThrow();
		AssetEntity machine = projectBuilder.createAndPersistAsset("test:wav" + project.getId(), EntityType.FixedEntityType.Machine, "Gearbox", project.getRealm());
		projectBuilder.linkAssetToAsset(machine, null, project);
		URL wav = write("gearbox.wav", wav(CHANNELS, 50000, true));

		RecordingMetaData meta = new RecordingMetaData("gearbox");
		meta.setName("gearbox");
		for (int c = 0; c < CHANNELS; c++) {
			meta.addChannel(new SignalMetaData(PropertyValue.VibrationAcceleration, null, new Date(), 50000d)
					.setChannelNumber(c + 1).setChannelName("ch" + (c + 1)));
		}
		WavParser parser = new WavParser(wav);
		parser.setMeta(meta);
		parser.setChannelScale(Collections.nCopies(CHANNELS, 10d));
		UrlImporter importer = new UrlImporter(wav);
		importer.setParser(parser);
		long id = importer.saveToExistingProject(meta, machine, project, null).orElseThrow().getId();

		try (RawDataDAO dao = new RawDataDAO(project.getRealm())) {
			RecordingMetaDataEntity recording = dao.getByIdIfExists(RecordingMetaDataEntity.class, id).orElseThrow();
			List<SignalMetaDataEntity> channels = recording.getChannelMetas();
			channels.sort(Comparator.comparingInt(SignalMetaDataEntity::getChannelNumber));
			assertThat(channels).hasSize(CHANNELS);
			assertThat(channels).extracting(SignalMetaDataEntity::getSampleRate).containsOnly(50000d);
			for (int c : new int[] { 0, 7, 19 }) {
				DataCollection2D<Long, Number> data = dao.getSignalData(channels.get(c));
				assertThat(data.size()).isEqualTo(FRAMES);
				for (int f = 0; f < FRAMES; f++) {
					assertThat(data.get(f).getValue().doubleValue()).isCloseTo(10d * sample(c, f) / Integer.MAX_VALUE, within(1e-6));
				}
			}

			// the stored channel written as CSV and WAV files named after recording and channel
			recording.setName(dir.resolve("gearbox").toString());
			CollectionToFileWriter.writeFiles(dao.getSignalData(channels.get(0)), true, recording, "raw", true, true);
			List<String> csv = Files.readAllLines(dir.resolve("gearbox_channel_1_raw.csv"));
			assertThat(csv).contains("Samplerate(Hz);50000.0", "Channel;ch1", "Channel Number;1");
			assertThat(csv.subList(csv.indexOf("") + 1, csv.size())).hasSize(FRAMES);
			try (AudioInputStream written = AudioSystem.getAudioInputStream(dir.resolve("gearbox_channel_1_raw.wav").toFile())) {
				assertThat(written.getFormat().getSampleRate()).isEqualTo(50000f);
				assertThat(written.getFrameLength()).isEqualTo(FRAMES);
			}
		}
	}

	@Test
	void wavWithAnotherChannelCountIsRefused() throws IOException {
		WavParser parser = new WavParser(write("stereo.wav", wav(2, 50000, false)));
		RecordingMetaData meta = new RecordingMetaData("stereo");
		meta.addChannel(new SignalMetaData());
		parser.setMeta(meta);

		assertThat(parser.checkFormat()).isEqualTo(UrlImporter.FormatResult.WRONG_FORMAT);
	}

	private URL write(String name, byte[] content) throws IOException {
		return Files.write(dir.resolve(name), content).toUri().toURL();
	}

	/** A sample value that differs by channel and frame and reaches both signs. */
	private static int sample(int channel, int frame) {
		return (channel + 1) * 50_000_000 * (frame % 2 == 0 ? 1 : -1) + frame * 1_000_000;
	}

	/**
	 * 32-bit PCM WAV of FRAMES frames; with {@code list} a LIST chunk stands between fmt and data,
	 * as many recorders write it.
	 */
	private static byte[] wav(int channels, int rate, boolean list) {
		byte[] info = "INFOISFT\u0006\u0000\u0000\u0000tester".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		int dataSize = FRAMES * channels * 4;
		List<byte[]> chunks = new ArrayList<>();
		ByteBuffer fmt = le(24).put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
				.putInt(rate).putInt(rate * channels * 4).putShort((short) (channels * 4)).putShort((short) 32);
		chunks.add(fmt.array());
		if (list) {
			chunks.add(le(8 + info.length).put("LIST".getBytes()).putInt(info.length).put(info).array());
		}
		ByteBuffer data = le(8 + dataSize).put("data".getBytes()).putInt(dataSize);
		for (int f = 0; f < FRAMES; f++) {
			for (int c = 0; c < channels; c++) {
				data.putInt(sample(c, f));
			}
		}
		chunks.add(data.array());
		int size = 4 + chunks.stream().mapToInt(b -> b.length).sum();
		ByteBuffer wav = le(8 + size).put("RIFF".getBytes()).putInt(size).put("WAVE".getBytes());
		chunks.forEach(wav::put);
		return wav.array();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
