/*
 * Imports text measurement files as the single-file load dialog does and reads the stored
 * recording back through the raw-data DAO. For each test a fresh project with one machine asset is
 * created under an admin login. The importer detects the format and its metadata; the date and
 * sample rate of the first channel are then set on the parser, and the recording is saved to that
 * project and asset. The tests compare channel names, rates, sensor kinds and stored values with
 * the file's contents, check that the preview parser reads the first data row, and check that an
 * unknown text yields no format at all.
 */
package de.selsavel.server.data.dataimport;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.server.ServerTest;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.ProjectBuilder;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.type.PropertyValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * The single-file import as LoadFileDialog runs it: UrlImporter detects the format, the dialog
 * sets date and rate on the parser and saves the recording to the current project and asset.
 */
@ServerTest
class LoadFileImportTest {

	@Autowired
	private ProjectController projectController;

	@Autowired
	private ProjectBuilder projectBuilder;

	@TempDir
	Path dir;

	/**
	 * Set anew before each test, so every test saves into its own project and asset.
	 */
	private CustomerProject project;
	private AssetEntity machine;

	@BeforeEach
	void projectWithAsset() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		// The random suffix keeps project and asset names from colliding between tests.
		String name = "import " + UUID.randomUUID();
		project = projectController.createProjectAndOwn(name, "").orElseThrow();
		machine = projectBuilder.createAndPersistAsset("test:" + name, EntityType.FixedEntityType.Machine, "Pump", project.getRealm());
		// A null parent links the machine to the project with no parent asset.
		projectBuilder.linkAssetToAsset(machine, null, project);
	}

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void vmFileIsImportedWithItsChannelsAndValues() throws IOException {
		// the second channel is all negative and far from zero, so a range that wrongly includes
		// zero would cost visible precision
		RecordingMetaDataEntity rec = importFile("vm.txt", "Zeit\tK1 - IBX2 Motor\tK2 - IBX2 Lager\tIMP_K3 - IBX2 Tacho\n"
				+ "s\tm/s²\tm/s²\t\n"
				+ "0.0000000\t0,5\t-1000000.25\t1\n"
				+ "0.0000104\t-1.5\t-1000000.5\t0\n"
				+ "0.0000208\t2.25\t-1000000.75\t0\n"
				+ "0.0000313\t1\t-1000000.125\t1\n");

		assertThat(rec.getChannelMetas()).extracting(SignalMetaDataEntity::getChannelName)
				.containsExactly("K1 - IBX2 Motor", "K2 - IBX2 Lager", "IMP_K3 - IBX2 Tacho");
		// The time column steps by about 0.0000104 s, which is 1/96000 s, and every channel must
		// get that same rate.
		assertThat(rec.getChannelMetas()).extracting(SignalMetaDataEntity::getSampleRate).containsOnly(96000d);
		// Channels with m/s² become vibration acceleration; the third, with the IMP_ prefix and no
		// unit, becomes a binary rotation impulse.
		assertThat(rec.getChannelMetas()).extracting(SignalMetaDataEntity::getSensorPropertyValue).containsExactly(
				PropertyValue.VibrationAcceleration, PropertyValue.VibrationAcceleration, PropertyValue.BinaryRotationImpulse);
		assertThat(values(rec, 0)).containsExactly(new double[] { 0.5, -1.5, 2.25, 1 }, within(1e-6));
		assertThat(values(rec, 1)).containsExactly(new double[] { -1000000.25, -1000000.5, -1000000.75, -1000000.125 }, within(1e-6));
		// Impulse values are checked without tolerance, as exact 0 and 1.
		assertThat(values(rec, 2)).containsExactly(1d, 0d, 0d, 1d);

		// the dialog's preview reads the decimal comma as the import does
		UrlImporter preview = new UrlImporter(dir.resolve("vm.txt").toUri().toURL());
		preview.getMeta();
		TextParser parser = (TextParser) preview.getParser();
		// Index 0 is the first channel, not the time column; the comma is replaced so the check
		// holds whether the value prints with a comma or a point.
		assertThat(parser.getValue(parser.getHeaders(), 0).toString().replace(',', '.')).isEqualTo("0.5");
	}

	@Test
	void delphinExportIsImportedWithItsChannelsAndValues() throws IOException {
		String channels = "K1 - Schall;Pa\nK2 - Lager;m/s²\nK3 - Schalter;\n";
		// A header block with the sample rate of 50000 Hz and a channel-to-unit table comes before
		// the data; each data row starts with date, time of day and elapsed-time columns, and a
		// unit row and an empty row precede the first data row.
		RecordingMetaDataEntity rec = importFile("delphin.csv", "sep=;\nDateiname;p.dmd\nMeasurement file;p\nKanalanzahl;3\n\n"
				+ "Art des Exports;Äquidistant\nExportzeit;12.03.2024;10:15:00\nStartzeit;12.03.2024;10:00:00\n"
				+ "Endzeit;12.03.2024;10:00:01\nAbtastrate;50000 Hz\n\nKanal;Einheit\n" + channels + "\n"
				+ "Datum;Uhrzeit;Zeit;K1;K2;K3\n;;s;Pa;m/s²;\n;;;;;\n"
				+ "12.03.2024;10:00:00;0,00000;0,25;1,5;0\n"
				+ "12.03.2024;10:00:00;0,00002;-0,5;3,25;1\n"
				+ "12.03.2024;10:00:00;0,00004;0,125;-2;1\n");

		assertThat(rec.getChannelMetas()).extracting(SignalMetaDataEntity::getChannelName)
				.containsExactly("K1 - Schall", "K2 - Lager", "K3 - Schalter");
		assertThat(rec.getChannelMetas()).extracting(SignalMetaDataEntity::getSampleRate).containsOnly(50000d);
		// Pa becomes sound pressure, m/s² vibration acceleration, and the channel with no unit a
		// switch.
		assertThat(rec.getChannelMetas()).extracting(SignalMetaDataEntity::getSensorPropertyValue).containsExactly(
				PropertyValue.SoundPressure, PropertyValue.VibrationAcceleration, PropertyValue.Switch);
		assertThat(values(rec, 0)).containsExactly(new double[] { 0.25, -0.5, 0.125 }, within(1e-6));
		assertThat(values(rec, 1)).containsExactly(new double[] { 1.5, 3.25, -2 }, within(1e-6));
		assertThat(values(rec, 2)).containsExactly(0d, 1d, 1d);

		// the dialog's preview starts at the first data row, as the import does
		UrlImporter preview = new UrlImporter(dir.resolve("delphin.csv").toUri().toURL());
		preview.getMeta();
		TextParser parser = (TextParser) preview.getParser();
		// Index 1 is the second channel, so the first data row must give 1.5 and not a value from
		// the header block.
		assertThat(parser.getValue(parser.getHeaders(), 1).toString().replace(',', '.')).isEqualTo("1.5");
	}

	@Test
	void textInNeitherFormatIsNotDetected() throws IOException {
		// the dialog then offers the file to the freestyle parser instead
		Path file = Files.writeString(dir.resolve("notes.txt"), "hello\nthis is not a measurement\n");
		UrlImporter importer = new UrlImporter(file.toUri().toURL());

		// Both the metadata and the format are null when neither format matches.
		assertThat(importer.getMeta()).isNull();
		assertThat(importer.getFormat()).isNull();
	}

	/**
	 * The steps of LoadFileDialog: detect the format, set date and rate, save to the project.
	 */
	private RecordingMetaDataEntity importFile(String fileName, String content) throws IOException {
		Path file = dir.resolve(fileName);
		Files.writeString(file, content, StandardCharsets.UTF_8);
		// The import uses the constructor that takes an id and the file size; the previews above
		// use the one with only the URL.
		UrlImporter importer = new UrlImporter(UUID.randomUUID().toString(), file.toUri().toURL(), Files.size(file));
		RecordingMetaData meta = importer.getMeta();
		assertThat(meta).isNotNull();
		meta.setName(fileName);
		// Date and sample rate come from the first channel's metadata, and the same values are set
		// for the whole parser.
		importer.getParser().setDatetime(meta.getChannels().get(0).getDateKey());
		importer.getParser().setSamplingRate(meta.getChannels().get(0).getSampleRate());
		long id = importer.saveToExistingProject(meta, machine, project, null).orElseThrow().getId();
		try (RawDataDAO dao = new RawDataDAO(project.getRealm())) {
			RecordingMetaDataEntity rec = dao.getByIdIfExists(RecordingMetaDataEntity.class, id).orElseThrow();
			// Sorting by channel number lets the assertions and values() address channels by
			// position 0, 1, 2.
			rec.getChannelMetas().sort(Comparator.comparingInt(SignalMetaDataEntity::getChannelNumber));
			return rec;
		}
	}

	private double[] values(RecordingMetaDataEntity rec, int channel) {
		try (RawDataDAO dao = new RawDataDAO(project.getRealm())) {
			// The stored samples are read in the order the collection returns them, and each value
			// is widened to a double.
			DataCollection2D<Long, Number> data = dao.getSignalData(rec.getChannelMetas().get(channel));
			double[] result = new double[data.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = data.get(i).getValue().doubleValue();
			}
			return result;
		}
	}
}
