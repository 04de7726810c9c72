/*
 * Logs in as admin, creates an owned project, adds a directory tool to it and builds the Metra
 * default template for that tool, whose measurement KPI asset then serves as the characteristic. A
 * recording configuration with a two-hour cycle and a start time one day ahead is written as the
 * MeasurementEventInterval attribute in one transaction. A fresh AttributeDAO reads it back, so
 * the check goes through storage rather than the in-memory object. Finally the asset tree is
 * walked upward twice, from characteristic to channel and from channel to tool, to confirm that
 * the single channel parent leads to the data acquisition asset of the added tool.
 */
package de.selsavel.server.uielements.widgets;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.ServerTest;
import de.selsavel.server.connect.tool.mmf.MetraConfigurationBase;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.RecordingConfigurationEntity;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.services.DataAcquisitionAssetEntityTemplateService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.KpiToAssetAssignmentService;
import de.selsavel.server.types.EventCycleUnit;
import de.selsavel.type.MetraOperationMode;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.InMemoryActiveDirectory;
import security.Subjects;

/**
 * The start time and cycle of a tool's characteristic are stored and read back as the recording
 * configuration widget does it, and the characteristic leads to the tool to restart.
 */
@ServerTest
class RecordingConfigurationTest {

	@Autowired
	private ProjectController projectController;

	@Autowired
	private AssetEntityTreeService treeService;

	/**
	 * Clears the admin session started in the test, so it does not stay on the subject for later
	 * tests.
	 */
	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void startTimeAndCycleOfACharacteristicAreStored() throws Exception {
		// The admin login comes first because addToolToProject reads the realm from the current
		// user, and project creation acts for the logged-in subject.
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("Recorded", "recording test").orElseThrow();
		ConfigurationSet configSet = project.getProjectConfiguration();
		String toolId = InMemoryActiveDirectory.addToolToProject("vib-sensor", project);
		// The same sensor object is later asked for its measurement KPI asset URL, so it has to be
		// the one handed to the template service.
		MetraConfigurationBase sensor = new MetraConfigurationBase();
		sensor.setDeviceOperatingMode(MetraOperationMode.VELOCITY);
		try (DataAcquisitionAssetDAO dao = new DataAcquisitionAssetDAO(project.getRealm())) {
			DataAcquisitionAssetEntity toolAsset = dao.getByToolUrl(toolId).orElseThrow();
			EntityServiceFactory.create(DataAcquisitionAssetEntityTemplateService.class, dao)
					.createMetraDefaultTemplate(project, toolAsset, sensor);
		}
		AssetEntity characteristic;
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			characteristic = dao.getAsset(sensor.getMeasurementKpiAssetUrl()).orElseThrow();
		}

		// Truncated to whole seconds so the instant read back can be compared with isEqualTo; the
		// one-day offset puts the start in the future.
		OffsetDateTime start = OffsetDateTime.now(ZoneOffset.UTC).plusDays(1).truncatedTo(ChronoUnit.SECONDS);
		RecordingConfigurationEntity configuration = new RecordingConfigurationEntity();
		// A value of 2 with the unit HOUR means one recording every two hours; value and unit are
		// checked separately after the read-back.
		configuration.setCycle(2, EventCycleUnit.HOUR);
		configuration.setStartTime(start);
		configuration.setLastUpdate(OffsetDateTime.now(ZoneOffset.UTC));
		configuration.setCycleActive(true);
		try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {
			// The write runs inside inTransaction so it is committed before the second DAO, opened
			// afterwards, reads it.
			dao.inTransaction(em -> dao.setAttributeValue(characteristic, configSet,
					Attributes.CoreAttribute.MeasurementEventInterval, configuration));
		}

		try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {
			// An active KPI-to-asset assignment version must exist for the characteristic in the
			// project's configuration set before the stored value is checked.
			assertThat(EntityServiceFactory.create(KpiToAssetAssignmentService.class, dao)
					.getCurrentlyActiveVersionForAsset(characteristic, configSet)).isPresent();
			RecordingConfigurationEntity stored = dao.getAttributeValue(characteristic, configSet,
					Attributes.CoreAttribute.MeasurementEventInterval, RecordingConfigurationEntity.class).orElseThrow();
			assertThat(stored.getCycleValue()).isEqualTo(2);
			assertThat(stored.getCycleUnit()).isEqualTo(EventCycleUnit.HOUR);
			// Compared as instants, so a stored value with another offset still passes as long as
			// it names the same moment.
			assertThat(stored.getStartTime().toInstant()).isEqualTo(start.toInstant());
		}

		// characteristic, channel, tool: the tool that is restarted after saving
		List<AssetEntity> channels = treeService.getParentAssets(EntityId.of(configSet), EntityId.of(characteristic))
				.collect(Collectors.toList());
		// Exactly one parent is allowed: the characteristic hangs under a single channel, and that
		// channel's parent is then expected to be the tool.
		assertThat(channels).hasSize(1);
		List<AssetEntity> tools = treeService.getParentAssets(EntityId.of(configSet), EntityId.of(channels.get(0)))
				.collect(Collectors.toList());
		assertThat(tools).singleElement().isInstanceOf(DataAcquisitionAssetEntity.class);
		// The tool id returned by addToolToProject, account@selsavel, must be what the tool asset
		// reports, which ties the characteristic back to the added tool.
		assertThat(((DataAcquisitionAssetEntity) tools.get(0)).getTool().getToolId()).isEqualTo(toolId);
	}
}
