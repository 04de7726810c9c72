package de.selsavel.server.export;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import de.selsavel.connect.messages.RecordingMetaData;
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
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
 * Channel files of a stored recording: CSV with header lines and WAV, named after recording and
 * channel.
 */
@ServerTest
class CollectionToFileWriterTest {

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
	void storedChannelIsWrittenAsCsvAndWav() throws Exception {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("files " + UUID.randomUUID(), "").orElseThrow();
		AssetEntity machine = projectBuilder.createAndPersistAsset("test:files" + project.getId(), EntityType.FixedEntityType.Machine, "Mill", project.getRealm());
		projectBuilder.linkAssetToAsset(machine, null, project);
		Path vm = Files.writeString(dir.resolve("mill.txt"), "Zeit\tK1 - IBX2 Mill\ns\tm/s²\n0.0000000\t500\n0.0000104\t-250\n0.0000208\t1000\n");
		UrlImporter importer = new UrlImporter(vm.toUri().toURL());
		RecordingMetaData meta = importer.getMeta();
		meta.setName("mill");
		long id = importer.saveToExistingProject(meta, machine, project, null).orElseThrow().getId();

		RecordingMetaDataEntity recording;
		DataCollection2D<Long, Number> data;
		try (RawDataDAO dao = new RawDataDAO(project.getRealm())) {
			recording = dao.getByIdIfExists(RecordingMetaDataEntity.class, id).orElseThrow();
			SignalMetaDataEntity channel = recording.getChannelMetas().stream().min(Comparator.comparingInt(SignalMetaDataEntity::getChannelNumber)).orElseThrow();
			data = dao.getSignalData(channel);
		}
		// the files are named after the recording, relative to the working directory
		recording.setName(dir.resolve("mill").toString());

		CollectionToFileWriter.writeFiles(data, true, recording, "raw", true, true);

		List<String> csv = Files.readAllLines(dir.resolve("mill_channel_1_raw.csv"), StandardCharsets.US_ASCII);
		assertThat(csv).contains("Samplerate(Hz);96000.0", "Channel;K1 - IBX2 Mill", "Channel Number;1");
		List<String> rows = csv.subList(csv.indexOf("") + 1, csv.size());
		assertThat(rows).extracting(row -> row.split(";")[0]).containsExactly("0", "10417", "20833");
		assertThat(rows.stream().mapToDouble(row -> Double.parseDouble(row.split(";")[1])).toArray())
				.containsExactly(new double[] { 500, -250, 1000 }, within(1e-6));
		try (AudioInputStream wav = AudioSystem.getAudioInputStream(dir.resolve("mill_channel_1_raw.wav").toFile())) {
			assertThat(wav.getFormat().getSampleRate()).isEqualTo(96000f);
			assertThat(wav.getFormat().getChannels()).isEqualTo(1);
			ByteBuffer samples = ByteBuffer.wrap(wav.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
			// scaled by WAV_FACTOR to 0.5, -0.25 and 1 of the 16-bit range
			assertThat(List.of(samples.getShort(), samples.getShort(), samples.getShort()))
					.containsExactly((short) 16383, (short) -8191, (short) 32767);
			assertThat(samples.hasRemaining()).isFalse();
		}
	}
}
