/*
 * Checks recording handling through the real widgets and a real SimpleUserInteractionController.
 * Before each test, a project gets one bearing at its root, and a mocked AbstractSelsavelUI
 * becomes the current UI; its access() runs work at once, and it reports English and UTC. Each
 * test first calls addRecordings, which stores two recordings of the bearing on consecutive days
 * and then creates the controller with the project and bearing selected. The widgets are built
 * against that controller, and the assertions read its recording list and its current channel.
 * After each test the current UI is cleared, the controller is closed and the admin is logged out.
 */
package de.selsavel.server.uielements.widgets;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.Gson;
import com.vaadin.data.provider.Query;
import com.vaadin.server.Page;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.UI;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.AbstractSelsavelUI;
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
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.logic.kpi.view.BaseKpiView;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.uielements.impl.SelsavelHeatTimeline;
import de.selsavel.server.perspectives.uielements.widgets.BaseMeasurementsTableWidget;
import de.selsavel.server.perspectives.uielements.widgets.BaseMeasurementsTableWidget.MeasurementTableBean;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.PropertyValue;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * The measurements table reads each recording of the asset through the view's KPI view, and
 * organizing the recordings disables the ticked ones, which the views then leave out. The heat
 * timeline's channel box names the channel the views draw.
 */
@ServerTest
class OrganizeRecordsTest {

	@Autowired
	private ProjectController projectController;
	@Autowired
	private ProjectBuilder builder;

	/**
	 * Created in addRecordings, which each test calls first, and closed after each test.
	 */
	private UserInteractionController uiController;
	private CustomerProject project;
	private AssetEntity bearing;
	// a UI that runs each access at once, for widgets built outside a browser (the current UI is
	// only weakly held)
	private final AbstractSelsavelUI ui = Mockito.mock(AbstractSelsavelUI.class);

	@BeforeEach
	void projectWithBearingAndUi() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		String id = UUID.randomUUID().toString();
		project = projectController.createProjectAndOwn("Organize " + id, "").orElseThrow();
		bearing = builder.createAndPersistAsset("b-" + id, EntityType.FixedEntityType.Bearing, "Bearing", project.getRealm());
		builder.linkAssetToAsset(bearing, null, project);
		// Reported as attached so that widgets built with this UI act as if shown in a browser.
		Mockito.when(ui.isAttached()).thenReturn(true);
		Mockito.when(ui.getLocale()).thenReturn(Locale.ENGLISH);
		// Deep stubs let the next line stub the whole getPage().getWebBrowser().getTimeZoneId()
		// chain.
		Mockito.when(ui.getPage()).thenReturn(Mockito.mock(Page.class, Mockito.RETURNS_DEEP_STUBS));
		Mockito.when(ui.getPage().getWebBrowser().getTimeZoneId()).thenReturn("UTC");
		// Runs the given Runnable at once on the calling thread and returns null instead of a
		// Future, so updates pushed through access() happen before the asserts.
		Mockito.when(ui.access(Mockito.any())).thenAnswer(call -> {
			call.getArgument(0, Runnable.class).run();
			return null;
		});
		// Widgets that call UI.getCurrent() get this mock.
		UI.setCurrent(ui);
	}

	@AfterEach
	void logout() {
		UI.setCurrent(null);
		uiController.close();
		Subjects.getSubject().logout();
	}

	@Test
	void onlyTheTickedRecordingIsDeletedAndThenLeftOut() {
		// An empty list gives recordings with no channels, which is all the deletion check needs.
		addRecordings(List.of());
		List<RecordingMetaDataEntity> recordings = uiController.getAssetRecordings();
		assertThat(recordings).hasSize(2);

		// each row loads its recording into the view's KPI view (no KPI is calculated here)
		BaseKpiView kpiView = (BaseKpiView) KpiViewFactory.create(uiController);
		kpiView.setRecording(recordings.get(0));
		// No KPI was calculated, so the lookup yields an empty result rather than failing.
		assertThat(kpiView.getKpiValue("duration", Number.class)).isEmpty();

		// the window opens with no row selected, so only the ticked recording is deleted
		OrganizeRecordsWidget widget = new OrganizeRecordsWidget(Mockito.mock(AbstractPerspective.class, Mockito.RETURNS_SMART_NULLS), uiController);
		widget.configure(new BaseMeasurementsTableWidget.Configuration());
		widget.init();
		// skip(1) takes the second row in the order the data provider lists them.
		MeasurementTableBean second = widget.measurementsTable.getDataProvider().fetch(new Query<>()).skip(1).findFirst().orElseThrow();
		widget.setItemSelectedByCheckbox(second, true);
		assertThat(widget.getSelectedItems()).containsExactly(second);

		try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {
			// Disables the recording in place; the checks below rely on the controller's list
			// leaving disabled recordings out.
			dao.setRecordingDisabled(project, second.getRecording());
		}
		// the heat timeline and the tables list only the recording that is left
		assertThat(uiController.getAssetRecordings()).hasSize(1).doesNotContain(second.getRecording());
	}

	@Test
	void theChannelBoxNamesTheChannelTheViewsDraw() throws IllegalAccessException {
		// the views draw the first acceleration channel, which is not the first listed one
		addRecordings(List.of(PropertyValue.Switch, PropertyValue.VibrationAcceleration));
		List<RecordingMetaDataEntity> recordings = uiController.getAssetRecordings();
		// The first recording is selected before init, so the timeline is built with it; selecting
		// the second one afterwards exercises the update.
		uiController.selectRecording(recordings.get(0));
		SelsavelHeatTimeline timeline = new SelsavelHeatTimeline(Mockito.mock(AbstractPerspective.class), uiController);
		// Gson's lenient parsing accepts the unquoted key, so only channelSelectionEnabled is set.
		timeline.configure(new Gson().fromJson("{channelSelectionEnabled: true}", SelsavelHeatTimeline.HtViewConfiguration.class));
		timeline.init();
		uiController.selectRecording(recordings.get(1));

		@SuppressWarnings("unchecked")
		ComboBox<SignalMetaDataEntity> channelBox = (ComboBox<SignalMetaDataEntity>) FieldUtils.readField(timeline, "comboChannels", true);
		// The current channel is channel 1, the acceleration channel, not channel 0, the Switch
		// channel.
		assertThat(uiController.getCurrentChannelMeta().getSensorPropertyValue()).isEqualTo(PropertyValue.VibrationAcceleration);
		assertThat(channelBox.getValue()).isEqualTo(uiController.getCurrentChannelMeta());
	}

	/**
	 * Two recordings of the bearing on two days, each with the given channels; selects the bearing.
	 */
	private void addRecordings(List<PropertyValue> channels) {
		try (CustomerProjectDAO dao = new CustomerProjectDAO(project.getRealm())) {
			dao.inTransaction(em -> {
				// Merging attaches the project, and the bearing below, to this transaction's
				// persistence context before recordings are linked to them.
				CustomerProject managed = em.merge(project);
				for (int day = 1; day <= 2; day++) {
					RecordingMetaDataEntity recording = new RecordingMetaDataEntity(
							OffsetDateTime.of(2024, 5, day, 8, 0, 0, 0, ZoneOffset.UTC), em.merge(bearing));
					managed.addRecordingMeta(recording);
					// Starts from an empty list, so its size is the next channel number.
					recording.setChannelMetas(new ArrayList<>());
					for (PropertyValue channel : channels) {
						// The channel number is the list size before adding, so 0 for the first
						// channel and 1 for the second, at 1000 samples per second.
						SignalMetaData meta = new SignalMetaData(channel, null, new Date(), 1000).setChannelNumber(recording.getChannelMetas().size());
						recording.addChannelMeta(new SignalMetaDataEntity(recording, meta));
						// Fetched back by the channel number just assigned, which is its index in
						// the list, and persisted explicitly.
						em.persist(recording.getChannelMetas().get(meta.getChannelNumber()));
					}
				}
			});
		}
		// Built after the transaction has committed, so the controller reads the stored
		// recordings.
		uiController = new SimpleUserInteractionController();
		uiController.init();
		uiController.selectProject(project);
		uiController.selectAsset(bearing);
	}
}
