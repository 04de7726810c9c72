/*
 * Checks the CSV import path from the guessed parameter set to the stored signals. Before each
 * test, a fresh project gets a machine at its root, a bearing below it and a measurement location
 * below the bearing, and a semicolon CSV with one header line, three columns and three rows is
 * written to the temp directory. Tests build the set with guess(), then set locations and units
 * through the real wizard components (chooseDiagnosisObject, setInChannelForm), then run
 * ImportPersister and read the result back through RawDataDAO. The wizard test instead drives
 * ImportWizard's Stepper and finds its fields by caption with find(). The project and machine
 * reach the UI code through a Mockito UserInteractionController from currentProjectAndAsset().
 */
package de.selsavel.server.uielements.importwizard;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.TextArea;

import de.selsavel.server.ServerTest;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.ProjectBuilder;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.dataimport.ImportPersister;
import de.selsavel.server.data.dataimport.parametersets.CSVImporterParameterSet;
import de.selsavel.server.data.dataimport.parametersets.CSVParameterSetGenerator;
import de.selsavel.server.data.dataimport.parametersets.ChannelParameterSet;
import de.selsavel.server.data.dataimport.result.ImportResult;
import de.selsavel.server.data.dataimport.result.ImportValidationResult;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.uielements.importwizard.panel.MultipleChannelParametersPanel;
import de.selsavel.server.uielements.importwizard.steps.ParametrizationStep;
import de.selsavel.server.uielements.importwizard.panel.SingleChannelParametersComponent;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.vaadin.addons.md_stepper.Stepper;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * The CSV import as the wizard runs it: the generator guesses the parameter set from the uploaded
 * file, the channel forms set units and locations, ImportPersister validates and stores.
 */
@ServerTest
class CsvImportWizardTest {

	@Autowired
	private ProjectController projectController;

	@Autowired
	private ProjectBuilder projectBuilder;

	/**
	 * JUnit supplies a new directory for each test, so each test gets its own fan.csv.
	 */
	@TempDir
	Path dir;

	private CustomerProject project;
	private AssetEntity machine;
	private AssetEntity location;
	private File csv;

	@BeforeEach
	void projectWithMachineAndLocation() throws IOException {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		// The random suffix also goes into the asset ids below, so they differ between tests and
		// runs.
		String name = "csv " + UUID.randomUUID();
		project = projectController.createProjectAndOwn(name, "").orElseThrow();
		machine = projectBuilder.createAndPersistAsset("test:" + name, EntityType.FixedEntityType.Machine, "Fan", project.getRealm());
		// A null parent links the machine at the top of the project's asset tree.
		projectBuilder.linkAssetToAsset(machine, null, project);
		// the location sits below a part of the machine, as in the demo project
		AssetEntity bearing = projectBuilder.createAndPersistAsset("test:" + name + ".b1", EntityType.FixedEntityType.Bearing, "Bearing", project.getRealm());
		projectBuilder.linkAssetToAsset(bearing, machine, project);
		location = projectBuilder.createAndPersistAsset("test:" + name + ".de", EntityType.FixedEntityType.MeasurementLocation, "Drive end", project.getRealm());
		projectBuilder.linkAssetToAsset(location, bearing, project);
		// The values written here are the ones asserted after the import: acceleration 0.5, -1.25,
		// 2 and speed 24.5, 24.75, 25.
		csv = Files.writeString(dir.resolve("fan.csv"), "time;acceleration;speed\n0.000;0.5;24.5\n0.001;-1.25;24.75\n0.002;2;25\n").toFile();
	}

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void guessedCsvWithAnAccelerationAndAHertzChannelIsStored() throws IOException {
		CSVImporterParameterSet set = guess();
		assertThat(set.getNumberOfHeaderLines()).isEqualTo(1);
		assertThat(set.getColumnSeparator()).isEqualTo(";");
		List<ChannelParameterSet> channels = set.getSourceChannelParametersAsList();
		assertThat(channels).extracting(ChannelParameterSet::getName).containsExactly("time", "acceleration", "speed");

		set.setRecordingName("fan run-up");
		// A common rate of 1000 is applied to every channel and comes back as each stored signal's
		// sample rate.
		set.setCommonSamplingRate(1000d);
		chooseDiagnosisObject(set);
		// The panel set the one location found below the machine on all three channels.
		assertThat(channels).extracting(ChannelParameterSet::getMeasurementLocation).containsOnly(location);
		// Ignoring the time column leaves two stored channels, renumbered in file order.
		channels.get(0).setIgnored(true);
		// The units chosen here become the sensor property values asserted below: m/s² maps to
		// VibrationAcceleration and Hz to RotationFrequency.
		setInChannelForm(channels.get(1), PropertyUnit.MeterPerSquareSecond);
		setInChannelForm(channels.get(2), PropertyUnit.Hertz);

		ImportPersister<CSVImporterParameterSet> persister = new ImportPersister<>(set);
		assertThat(persister.parseAndPersist().isSuccess()).isTrue();

		try (RawDataDAO dao = new RawDataDAO(project.getRealm())) {
			// The recording is reloaded by id in a new DAO, so the checks see what is stored and
			// not the persister's in-memory entity.
			RecordingMetaDataEntity rec = dao.getByIdIfExists(RecordingMetaDataEntity.class, persister.getRecordingMetaDataEntity().getId()).orElseThrow();
			assertThat(rec.getName()).isEqualTo("fan run-up");
			List<SignalMetaDataEntity> stored = rec.getChannelMetas();
			// The stored channel order is not relied on, so the list is sorted by channel number
			// before containsExactly.
			stored.sort(Comparator.comparingInt(SignalMetaDataEntity::getChannelNumber));
			assertThat(stored).extracting(SignalMetaDataEntity::getChannelName).containsExactly("acceleration", "speed");
			assertThat(stored).extracting(SignalMetaDataEntity::getSampleRate).containsOnly(1000d);
			assertThat(stored).extracting(SignalMetaDataEntity::getSensorPropertyValue)
					.containsExactly(PropertyValue.VibrationAcceleration, PropertyValue.RotationFrequency);
			// Each value is compared within 1e-9, because the samples are parsed into doubles.
			assertThat(values(dao.getSignalData(stored.get(0)))).containsExactly(new double[] { 0.5, -1.25, 2 }, within(1e-9));
			assertThat(values(dao.getSignalData(stored.get(1)))).containsExactly(new double[] { 24.5, 24.75, 25 }, within(1e-9));
		}
	}

	@Test
	void blankLinesAfterTheDataAddNoSamples() throws IOException {
		CSVImporterParameterSet set = guess();
		// as many editors save it: the data ends with blank lines
		Files.writeString(csv.toPath(), "\n\n", StandardOpenOption.APPEND);
		set.setRecordingName("blank lines at the end");
		set.setCommonSamplingRate(1000d);
		chooseDiagnosisObject(set);
		List<ChannelParameterSet> channels = set.getSourceChannelParametersAsList();
		channels.get(0).setIgnored(true);
		setInChannelForm(channels.get(1), PropertyUnit.MeterPerSquareSecond);
		setInChannelForm(channels.get(2), PropertyUnit.Hertz);

		ImportPersister<CSVImporterParameterSet> persister = new ImportPersister<>(set);
		assertThat(persister.parseAndPersist().isSuccess()).isTrue();

		try (RawDataDAO dao = new RawDataDAO(project.getRealm())) {
			List<SignalMetaDataEntity> stored = dao.getByIdIfExists(RecordingMetaDataEntity.class,
					persister.getRecordingMetaDataEntity().getId()).orElseThrow().getChannelMetas();
			stored.sort(Comparator.comparingInt(SignalMetaDataEntity::getChannelNumber));
			// Still exactly the three data rows; the two blank lines add no samples.
			assertThat(values(dao.getSignalData(stored.get(0)))).containsExactly(new double[] { 0.5, -1.25, 2 }, within(1e-9));
		}
	}

	@Test
	void importWithoutASelectedChannelIsRefusedWithItsMessage() throws IOException {
		CSVImporterParameterSet set = guess();
		set.setRecordingName("nothing chosen");
		set.setCommonSamplingRate(1000d);
		// Every channel is ignored, and no location or unit is set, so validation has nothing to
		// import.
		set.getSourceChannelParametersAsList().forEach(channel -> channel.setIgnored(true));

		ImportResult<Boolean, ImportValidationResult> result = new ImportPersister<>(set).parseAndPersist();

		assertThat(result.isFailure()).isTrue();
		// Messages are translated the way the wizard shows them; contains rather than
		// containsExactly lets other messages appear alongside this one.
		assertThat(result.getError().getMessages()).extracting(ImportResultTranslator::getErrorMessage)
				.contains("No channel is selected for the import.");
	}

	@Test
	void wizardShowsTheValidationMessagesOnTheParametersStep() {
		ImportWizard<CSVImporterParameterSet> wizard = new ImportWizard<>(currentProjectAndAsset());
		Stepper stepper = wizard.getStepper();
		// Moves from the first step to the parameters step, which the cast below assumes.
		stepper.next();
		ParametrizationStep<?> parameters = (ParametrizationStep<?>) stepper.getCurrent();
		// Feeds the file to the form as the upload handler would.
		parameters.getForm().fileUploaded(Map.of("fan.csv", csv), csv);
		// a new recording name, but no sampling rate anywhere
		RecordingMetaDataEntity recording = new RecordingMetaDataEntity();
		recording.setName("no rate");
		// An unsaved entity in the Recording box stands for a new recording name; the sampling
		// rate stays empty.
		find(parameters, ComboBox.class, "Recording").setValue(recording);

		// Validation fails, so the stepper must stay on the parameters step.
		stepper.next();

		assertThat(stepper.getCurrent()).isSameAs(parameters);
		// The first channel, 'time', is the one named in the error message, because no rate is set
		// on it or in common.
		assertThat(find(parameters, TextArea.class, "Errors").getValue()).contains("Channel 'time': no sampling rate is given.");
	}

	/**
	 * As CSVParametrizationForm does after an upload, with the project and diagnosis object the
	 * recording panel adds.
	 */
	private CSVImporterParameterSet guess() throws IOException {
		// The generator receives the upload map, the file itself and the file's lines, read here
		// in the platform's default way.
		CSVImporterParameterSet set = CSVParameterSetGenerator.generateFromFile(Map.of("fan.csv", csv), csv, Files.readAllLines(csv.toPath()));
		set.setProjectID(project.getId());
		set.setDiagnosisObject(machine);
		return set;
	}

	/**
	 * The channel panel with the current project and asset, as CSVParametrizationForm sets it up;
	 * choosing the diagnosis object offers its measurement locations to every channel.
	 */
	private void chooseDiagnosisObject(CSVImporterParameterSet set) {
		MultipleChannelParametersPanel panel = new MultipleChannelParametersPanel();
		panel.setParameterSet(set);
		panel.setUserInteractionController(currentProjectAndAsset());
		// The location is found two levels below the machine, through the bearing.
		panel.updateMeasurementLocations(machine);
	}

	private UserInteractionController currentProjectAndAsset() {
		UserInteractionController uic = Mockito.mock(UserInteractionController.class);
		Mockito.when(uic.getCurrentProject()).thenReturn(project);
		Mockito.when(uic.getCurrentAsset()).thenReturn(Optional.of(machine));
		return uic;
	}

	@SuppressWarnings("unchecked")
	private static <C extends Component> C find(Component root, Class<? super C> type, String caption) {
		if (type.isInstance(root) && caption.equals(root.getCaption())) {
			return (C) root;
		}
		if (root instanceof HasComponents) {
			for (Component child : (HasComponents) root) {
				C found = find(child, type, caption);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Chooses the unit in the wizard's channel form and writes the form back.
	 */
	private void setInChannelForm(ChannelParameterSet channel, PropertyUnit unit) {
		SingleChannelParametersComponent form = new SingleChannelParametersComponent();
		form.setChannelParameterSet(channel);
		@SuppressWarnings("unchecked")
		ComboBox<PropertyUnit> units = StreamSupport.stream(form.getFormLayout().spliterator(), false)
				.filter(c -> c instanceof ComboBox && ((ComboBox<?>) c).getValue() instanceof PropertyUnit)
				.map(ComboBox.class::cast).findFirst().orElseThrow();
		units.setValue(unit);
		try {
			// Writes the form fields back into the channel's parameter set. A validation failure
			// is rethrown unchecked so callers need no throws clause.
			form.writeValues();
		} catch (com.vaadin.data.ValidationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static double[] values(DataCollection2D<Long, Number> data) {
		double[] result = new double[data.size()];
		for (int i = 0; i < result.length; i++) {
			// Each sample's Number value is read as a double, in collection order.
			result[i] = data.get(i).getValue().doubleValue();
		}
		return result;
	}
}
