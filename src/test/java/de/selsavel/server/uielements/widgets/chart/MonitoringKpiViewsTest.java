/*
 * Builds a project with a measurement location at the root and a characteristic under it. A
 * "velocity" KPI is assigned to the characteristic, with OK, MILD and SEVERE ranges split at 4 and
 * 8, and three hourly aggregate sets are stored on consecutive days. The tests read these values
 * through the trend widget, the aggregate monitoring view, the trend widget's KPI choice and the
 * cached worst-value aggregator. Setup selects the project and the characteristic in a user
 * interaction controller, which the views read from and which is closed after each test.
 */
package de.selsavel.server.uielements.widgets.chart;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.server.Page;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.UI;

import de.selsavel.server.AbstractSelsavelUI;
import de.selsavel.server.ServerTest;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.ProjectBuilder;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.dtos.AbstractAggregateDTO;
import de.selsavel.server.data.dtos.IDSAggregateDTO;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiZonesEntity;
import de.selsavel.server.data.services.CachedWorstKpiValueSetAggregator;
import de.selsavel.server.data.services.CachedWorstValue;
import de.selsavel.server.data.types.beans.AssetTreeBean;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper;
import de.selsavel.server.logic.kpi.KpiRange;
import de.selsavel.server.logic.kpi.view.BaseKpiView;
import de.selsavel.server.logic.kpi.view.BasicAggregateMonitoringKpiView;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.uielements.widgets.MonitoringAssetTreeWidget;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.PropertyUnit;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import security.Subjects;

/**
 * The KPI trends and the asset state gauge read the stored IDS aggregates of an asset: one value
 * set a day with maxima 3, 6 and 9 against a warning limit of 4 and an error limit of 8.
 */
@ServerTest
class MonitoringKpiViewsTest {

	/**
	 * A fixed instant, so that every interval below can be written as an offset from it.
	 */
	private static final OffsetDateTime DAY1 = OffsetDateTime.of(2024, 3, 1, 10, 0, 0, 0, ZoneOffset.UTC);
	private static final String KPI = "velocity";

	@Autowired
	private ProjectController projectController;
	@Autowired
	private ProjectBuilder builder;
	@Autowired
	private CachedWorstKpiValueSetAggregator worstValues;
	@Autowired
	private ApplicationContext context;

	private CustomerProject project;
	private AssetEntity location;
	private AssetEntity characteristic;
	private KpiToAssetAssignmentEntity assignment;
	private UserInteractionController uiController;

	@BeforeEach
	void storeKpiValues() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		// A random id keeps the asset URLs and project name unique between tests.
		String id = UUID.randomUUID().toString();
		project = projectController.createProjectAndOwn("KPI trends " + id, "").orElseThrow();
		location = builder.createAndPersistAsset("ml-" + id, EntityType.FixedEntityType.MeasurementLocation, "Motor",
				project.getRealm());
		// A null parent makes the location a root asset. The characteristic is then linked beneath
		// it.
		builder.linkAssetToAsset(location, null, project);
		characteristic = builder.createAndPersistAsset("ch-" + id,
				EntityType.FixedEntityType.Characteristic, "Velocity", project.getRealm());
		builder.linkAssetToAsset(characteristic, location, project);

		try (KpiDAO dao = new KpiDAO(project.getRealm())) {
			// The assignment is returned from the transaction so the tests can look up its values
			// by id.
			assignment = dao.getInTransaction(em -> {
				ConfigurationSet config = em.merge(project.getProjectConfiguration());
				KpiEntity kpi = new KpiEntity(em.merge(project), KPI, PropertyUnit.MilliMeterPerSecond);
				em.persist(kpi);
				// The ranges and the assignment start a day before the first value, so they apply
				// to every stored set.
				OffsetDateTime since = DAY1.minusDays(1);
				KpiRangesEntity ranges = new KpiRangesEntity(since);
				// The three ranges meet at 4 and 8, which the gauge test reads back as the warning
				// and error limits.
				ranges.addRange(new KpiRangeEntity(KPI, KpiRange.KpiRangeSeverity.OK)
						.setLowerLimit(Double.NEGATIVE_INFINITY).setUpperLimit(4));
				ranges.addRange(new KpiRangeEntity(KPI, KpiRange.KpiRangeSeverity.MILD).setLowerLimit(4).setUpperLimit(8));
				ranges.addRange(new KpiRangeEntity(KPI, KpiRange.KpiRangeSeverity.SEVERE).setLowerLimit(8)
						.setUpperLimit(Double.POSITIVE_INFINITY));
				KpiToAssetAssignmentEntity a = new KpiToAssetAssignmentEntity(config, kpi, em.merge(characteristic), since);
				a.addVersion(new KpiZonesEntity(KPI, since), ranges);
				em.persist(a);
				// The second argument to setValues is max, which is 3, 6 and 9 for days 0, 1 and
				// 2. It is the value the tests read back as the maximum, and each set spans 10:00
				// to 11:00 of its day.
				for (int day = 0; day < 3; day++) {
					double max = 3 * (day + 1);
					em.persist(new IDSAggregateKpiValueSet(a, config, DAY1.plusDays(day), DAY1.plusDays(day).plusHours(1))
							.setValues(max - 2, max, max - 1, day, 0, 1000L * day, 0));
				}
				return a;
			});
		}
		// The views built from this controller take the selected project and asset from it, so it
		// is initialised before anything is selected.
		uiController = new SimpleUserInteractionController();
		uiController.init();
		uiController.selectProject(project);
		uiController.selectAsset(characteristic);
	}

	@AfterEach
	void logout() {
		// Closes the controller that setup created for this test.
		uiController.close();
		Subjects.getSubject().logout();
	}

	@Test
	void theTrendsAreGivenTheStoredValuesOfTheChosenInterval() {
		IDSMonitoringTrendWidget trend = new IDSMonitoringTrendWidget(null, uiController);
		// a measurement location offers the KPIs of its characteristics
		assertThat(trend.getAssetAssignments(location)).containsExactly(assignment);
		// 09:00 on day 1 until day 4 covers all three sets. The second interval, 10:00 to 12:00 on
		// day 2, holds only the set with maximum 6.
		assertThat(maxima(trend.getAggregateValues(EntityId.of(assignment), Optional.of(DAY1.minusHours(1)),
				Optional.of(DAY1.plusDays(3)), ChronoUnit.DAYS, 100))).containsExactly(3.0, 6.0, 9.0);
		assertThat(maxima(trend.getAggregateValues(EntityId.of(assignment), Optional.of(DAY1.plusDays(1)),
				Optional.of(DAY1.plusDays(1).plusHours(2)), ChronoUnit.DAYS, 100))).containsExactly(6.0);

		// the multi trend, the legacy trend and the charts connector read through the aggregate view
		assertThat(new BasicAggregateMonitoringKpiView(uiController)
				.getKpiValueTrendDescending(KPI, Optional.of(DAY1.plusDays(1)), Optional.empty(), 100)
				.map(result -> BaseKpiView.convertKpiValueToScalar(result.getValue()).doubleValue())
				.collect(Collectors.toList())).containsExactly(9.0, 6.0);
	}

	@Test
	void theKpiChoiceIsOpenOnlyAtAMeasurementLocation() throws IllegalAccessException, InterruptedException {
		// a UI that runs each access at once (the current UI is only weakly held)
		AbstractSelsavelUI ui = Mockito.mock(AbstractSelsavelUI.class);
		// The widget needs a locale and a browser time zone, so the page is deep-stubbed to report
		// UTC.
		Mockito.when(ui.getLocale()).thenReturn(Locale.ENGLISH);
		Mockito.when(ui.getPage()).thenReturn(Mockito.mock(Page.class, Mockito.RETURNS_DEEP_STUBS));
		Mockito.when(ui.getPage().getWebBrowser().getTimeZoneId()).thenReturn("UTC");
		// the controller's listeners run on its own threads
		Mockito.when(ui.access(Mockito.any())).thenAnswer(call -> {
			// UI.setCurrent is held per thread, so it is set again on the listener's thread before
			// the callback runs.
			UI.setCurrent(ui);
			call.getArgument(0, Runnable.class).run();
			return null;
		});
		// Sets the current UI for the test thread, where the bean is created and initialised.
		UI.setCurrent(ui);
		try {
			// the bean the Monitoring perspective places for "monitoringTrendWidget"
			MonitoringTrendWidget trend = (MonitoringTrendWidget) context.getBean("monitoringTrendWidget",
					Mockito.mock(AbstractPerspective.class, Mockito.RETURNS_SMART_NULLS), uiController);
			// Configure comes before init, the order the widget is given here.
			trend.configure(new MonitoringTrendWidget.ChartConfiguration());
			trend.init();
			// Read by reflection from the private field named "kpiBeansSelection", so renaming
			// that field breaks this test.
			@SuppressWarnings("unchecked")
			ComboBox<MonitoringTrendWidget.KpiBean> choice = (ComboBox<MonitoringTrendWidget.KpiBean>) FieldUtils
					.readField(trend, "kpiBeansSelection", true);
			// Setup selected the characteristic, so the choice starts disabled.
			assertThat(choice.isEnabled()).isFalse();

			uiController.selectAsset(location);
			// Selection listeners run on other threads, so the test waits up to 5 s before
			// asserting.
			awaitTrue(choice::isEnabled);
			assertThat(choice.isEnabled()).isTrue();
			uiController.selectAsset(characteristic);
			awaitTrue(() -> !choice.isEnabled());
			assertThat(choice.isEnabled()).isFalse();
		} finally {
			// Clears the mock so it does not stay the current UI for later tests on this thread.
			UI.setCurrent(null);
		}
	}

	@Test
	void theGaugeShowsTheWorstNewestValueAgainstItsLimits() {
		// Asked for the location, the aggregator returns the newest, worst set of the
		// characteristic beneath it: maximum 9, named "Velocity".
		CachedWorstValue worst = worstValues
				.getCachedWorstAggregateKpiValueSet(EntityId.of(project), EntityId.of(location), null).orElseThrow();
		assertThat(worst.getMaxValue()).isEqualTo(9.0);
		assertThat(worst.getAssetName()).isEqualTo("Velocity");

		// The limits come from the newest ranges: warning 4 where MILD begins and error 8 where
		// SEVERE begins.
		SingleValueKPILimitHelper.SingleValueKPILimits limits = SingleValueKPILimitHelper
				.getSingleValueLimits(worst.getLatestRanges().orElseThrow());
		assertThat(limits.getWarn()).isEqualTo(4.0);
		assertThat(limits.getError()).isEqualTo(8.0);

		// an interval gives the worst value within it, also after the newest value was cached
		assertThat(worstValues.getCachedWorstAggregateKpiValueSetInInterval(EntityId.of(project), EntityId.of(location),
				DAY1.minusHours(1), DAY1.plusHours(2), 100, null).orElseThrow().getMaxValue()).isEqualTo(3.0);
		// 10:00 to 12:00 on day 2 contains only the set with maximum 6, even though 9 is already
		// cached as the newest value.
		assertThat(worstValues.getCachedWorstAggregateKpiValueSetInInterval(EntityId.of(project), EntityId.of(location),
				DAY1.plusDays(1), DAY1.plusDays(1).plusHours(2), 100, null).orElseThrow().getMaxValue()).isEqualTo(6.0);

		// a newer value shows once the asset tree has refreshed the characteristic's severity icon
		try (KpiDAO dao = new KpiDAO(project.getRealm())) {
			// A fourth day with maximum 12, stored directly, so the cache does not yet know about
			// it.
			dao.inTransaction(em -> em.persist(new IDSAggregateKpiValueSet(em.merge(assignment),
					em.merge(project.getProjectConfiguration()), DAY1.plusDays(3), DAY1.plusDays(3).plusHours(1))
					.setValues(10, 12, 11, 0, 0, 0, 0)));
		}
		// An anonymous subclass calls refreshSeverityIcon from its initializer, and the widget
		// itself is then discarded.
		new MonitoringAssetTreeWidget(null, uiController, worstValues) {
			{
				refreshSeverityIcon(new AssetTreeBean(characteristic));
			}
		};
		// After the refresh the cached worst value is the new 12.
		assertThat(worstValues.getCachedWorstAggregateKpiValueSet(EntityId.of(project), EntityId.of(location), null)
				.orElseThrow().getMaxValue()).isEqualTo(12.0);
	}

	/**
	 * Polls up to 250 times, 20 ms apart (5 s). It never fails by itself, so the caller's
	 * assertion reports a timeout.
	 */
	private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}

	/**
	 * Casts every DTO to IDSAggregateDTO, so any other aggregate type would throw a
	 * ClassCastException here.
	 */
	private static List<Double> maxima(List<AbstractAggregateDTO> aggregates) {
		return aggregates.stream().map(dto -> ((IDSAggregateDTO) dto).getMaxValue()).collect(Collectors.toList());
	}
}
