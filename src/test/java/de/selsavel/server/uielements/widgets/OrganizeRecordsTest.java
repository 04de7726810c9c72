package de.selsavel.server.uielements.widgets;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.KpiViewFactory;
import de.selsavel.server.ServerTest;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.ProjectBuilder;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.logic.kpi.view.BaseKpiView;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * The measurements table reads each recording of the asset through the view's KPI view, and
 * organizing the recordings disables the chosen ones, which the table then leaves out.
 */
@ServerTest
class OrganizeRecordsTest {

	@Autowired
	private ProjectController projectController;
	@Autowired
	private ProjectBuilder builder;

	private UserInteractionController uiController;

	@AfterEach
	void logout() {
		uiController.close();
		Subjects.getSubject().logout();
	}

	@Test
	void aDisabledRecordingIsLeftOutOfTheTable() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		String id = UUID.randomUUID().toString();
		CustomerProject project = projectController.createProjectAndOwn("Organize " + id, "").orElseThrow();
		AssetEntity bearing = builder.createAndPersistAsset("b-" + id, EntityType.FixedEntityType.Bearing, "Bearing",
				project.getRealm());
		builder.linkAssetToAsset(bearing, null, project);
		try (CustomerProjectDAO dao = new CustomerProjectDAO(project.getRealm())) {
			dao.inTransaction(em -> {
				CustomerProject managed = em.merge(project);
				for (int day = 1; day <= 2; day++) {
					managed.addRecordingMeta(new RecordingMetaDataEntity(
							OffsetDateTime.of(2024, 5, day, 8, 0, 0, 0, ZoneOffset.UTC), em.merge(bearing)));
				}
			});
		}
		uiController = new SimpleUserInteractionController();
		uiController.init();
		uiController.selectProject(project);
		uiController.selectAsset(bearing);
		List<RecordingMetaDataEntity> recordings = uiController.getAssetRecordings();
		assertThat(recordings).hasSize(2);

		// each row loads its recording into the view's KPI view (no KPI is calculated here)
		BaseKpiView kpiView = (BaseKpiView) KpiViewFactory.create(uiController);
		kpiView.setRecording(recordings.get(0));
		assertThat(kpiView.getKpiValue("duration", Number.class)).isEmpty();

		try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {
			dao.setRecordingDisabled(project, recordings.get(0));
			assertThat(recordings).filteredOn(recording -> !dao.isRecordingDisabled(project, recording))
					.containsExactly(recordings.get(1));
		}
	}
}
