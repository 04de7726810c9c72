/*
 * Turns the asset-state gauge into a live view of the worst cached aggregate KPI value of the
 * current asset. Changes to the asset, recordings, KPI selection and thresholds all end in
 * refreshGauge, as do KPI value messages that touch the current asset. refreshGauge shows a
 * progress bar, does the lookup and formatting on the controller's executor, posts the gauge
 * update through uiAccess, and finally puts the gauge back as content. The empty and invalid
 * states instead write placeholder texts over a zero range.
 */
package de.selsavel.server.uielements.widgets.chart;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ProgressBar;

import de.selsavel.server.connect.event.AggregateKpiValueSetMessage;
import de.selsavel.server.data.format.KpiDisplayHelper;
import de.selsavel.server.data.format.KpiDisplayRange;
import de.selsavel.server.data.mass.jpa.dao.KpiRangeDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.data.services.CachedWorstKpiValueSetAggregator;
import de.selsavel.server.data.services.CachedWorstValue;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean a new instance, each with its own gauge and
 * progress bar.
 */
@Component("monitoringAssetStateWidget")
@Scope("prototype")
public class MonitoringAssetStateWidget extends AssetStateWidget {

	private static final long serialVersionUID = 2417938285018686249L;
	private static final Logger logger = LoggerFactory.getLogger(MonitoringAssetStateWidget.class.getName());

	private ProgressBar progressBar;

	/**
	 * Set by Spring field injection when the two-argument constructor is used, or passed in by the
	 * three-argument one; refreshGauge calls it on every refresh.
	 */
	@Autowired
	private CachedWorstKpiValueSetAggregator assetAggregator;

	public MonitoringAssetStateWidget(AbstractPerspective parent, UserInteractionController diagController) {
		super(parent, diagController);
	}

	public MonitoringAssetStateWidget(AbstractPerspective parent, UserInteractionController uiController,
			CachedWorstKpiValueSetAggregator aggregator) {
		super(parent, uiController);
		this.assetAggregator = aggregator;
	}

	/**
	 * progressBar must exist before super.initGUI, because the parent calls onUpdateAsset(null),
	 * which here runs refreshGauge and places progressBar in a layout. The asset and recording
	 * listeners the parent registers also reach the override below.
	 */
	public void initGUI() {
		progressBar = new ProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setSizeFull();

		super.initGUI();
		addUiControllerListener(UserInteractionController.InteractionControlMessage.KpiSelectionChanged,
				this::onUpdateAsset);
		addUiControllerListener(UserInteractionController.InteractionControlMessage.KpiThresholdChanged,
				this::onUpdateAsset);
		addExtendedControllerListener(AggregateKpiValueSetMessage.class,
				UserInteractionController.InteractionControlMessage.KpiValueChanged,
				this::onKpiValueChanged);
	}

	private void setAssetStateEmpty() {
		uiAccess(() -> {
			getGauge().setMinMax(0, 0);
			getGauge().setValueDescription(text("widget.assetstate.no.value"));
			getGauge().setValueSubDescription("-");
			getGauge().setValue(0d);
		});
	}

	private void setAssetStateInvalid() {
		uiAccess(() -> {
			getGauge().setMinMax(0, 0);
			getGauge().setValueDescription(text("widget.assetstate.invalid.value"));
			getGauge().setValueSubDescription(text("widget.assetstate.invalid.value.detail"));
			getGauge().setValue(0d);
		});
	}

	@Override
	protected void onUpdateAsset(UserInteractionController.InteractionControlMessage msg) {
		refreshGauge();
	}

	protected void onKpiValueChanged(
			UserInteractionController.UserInteractionControlMessage<AggregateKpiValueSetMessage> msg) {
		// Messages for another project are dropped, and nothing happens when no asset is selected.
		// Otherwise a single value set assigned to the selected asset is enough to trigger a
		// refresh.
		if (!msg.getPayload().getProject()
				.equals(uiController.getCurrentProject()))
			return;

		uiController.getCurrentAsset().ifPresent(selectedAsset -> {
			boolean affectsAsset = msg.getPayload().getPayload().stream()
					.filter(basicAggregateKpiValueSet -> basicAggregateKpiValueSet.getKpiToAssetAssignment()
							.getAsset().equals(selectedAsset))
					.findAny().isPresent();

			if (affectsAsset)
				refreshGauge();
		});
	}

	private void refreshGauge() {

		Optional<AssetEntity> optCurrentAsset = uiController.getCurrentAsset();
		// Without an asset the placeholder is shown at once, with no progress bar and no
		// background work.
		if (optCurrentAsset.isEmpty()) {
			setAssetStateEmpty();
			return;
		}

		// show a progress indicator while the values are loaded in the background
		uiAccess(() -> {

			HorizontalLayout horizontalLayout = new HorizontalLayout(progressBar);
			horizontalLayout.setComponentAlignment(progressBar, Alignment.MIDDLE_CENTER);
			horizontalLayout.setSizeFull();
			setContent(horizontalLayout);
		});

		// The task runs on the controller's executor service. The DAO, opened on the project's
		// realm, is closed when the try block ends, including on the early returns.
		CompletableFuture.runAsync(() -> {

			final AssetEntity currentAsset = optCurrentAsset.get();
			try (final KpiRangeDAO dao = new KpiRangeDAO(uiController.getCurrentProject().getRealm())) {

				Optional<CachedWorstValue> optWorstAggregateValue = assetAggregator
						.getCachedWorstAggregateKpiValueSet(EntityId.of(uiController.getCurrentProject()),
								EntityId
										.of(currentAsset),
								null);

				if (optWorstAggregateValue.isEmpty()) {
					setAssetStateEmpty();
					return;
				}
				CachedWorstValue worstAggregateValue = optWorstAggregateValue.get();
				// A NaN or infinite worst value shows the invalid state instead of a reading.
				if (!Double.isFinite(worstAggregateValue.getMaxValue())) {
					setAssetStateInvalid();
					return;
				}

				Optional<KpiRangesEntity> optLatestRanges = worstAggregateValue.getLatestRanges();
				Optional<AssetKPIRange> optAssetKpiRange = optLatestRanges
						.map(rangesEntity -> new AssetKPIRange(rangesEntity.getRanges()));
				// Without stored ranges, or with ranges that are not enabled, there is nothing to
				// scale the gauge against, so the empty state is shown.
				if (optAssetKpiRange.isEmpty() || !optAssetKpiRange.get().isEnabled()) {
					setAssetStateEmpty();
					return;
				}
				AssetKPIRange assetKPIRange = optAssetKpiRange.get();

				KpiEntity kpi = dao.getById(KpiEntity.class, worstAggregateValue.getKpiId());
				final KpiDisplayRange kpiDisplayRange = getDisplayFormatter()
						.getDisplayRange(kpi.getKey(), assetKPIRange, uiController);
				final int kpiPrecision = KpiDisplayHelper.getKpiPrecision(kpi.getKey(),
						uiController);
				// The localized kpi.<monitoring type>.name text is followed by the unit formula in
				// brackets, e.g. text X and formula F give "X [F]".
				final String kpiDescription = text(String.format("kpi.%s.name",
						kpi.getMonitoringType().name()))
						+ " [" + kpi.getUnit().getFormula() + "]";

				uiAccess(() -> {
					getGauge().setMinMax((float) kpiDisplayRange.getMinimumRange(),
							(float) kpiDisplayRange.getMaximumRange());

					// The configured colours are applied only when their count equals the number
					// of normalized range splits; otherwise the gradient set in initGUI stays.
					if (configuration.getSectionColors().length == kpiDisplayRange.getNormalizedRangeSplits().length)
						getGauge().setDiscreteColorGradient(kpiDisplayRange.getNormalizedRangeSplits(),
								configuration.getSectionColors());

					getGauge().setMinMaxPrecision(kpiPrecision);
					getGauge().setValuePrecision(kpiPrecision);

					getGauge().setValueDescription(kpiDescription);
					getGauge().setValueSubDescription(worstAggregateValue.getAssetName());
					getGauge().setValue(getCheckedRoundedValue(worstAggregateValue.getMaxValue()));
				});
			}
		}, uiController.getExecutorService()).whenComplete((aVoid, throwable) -> {
			// On an exception only a log entry is written and setContent is not called. On normal
			// completion, including the early returns, the gauge replaces the progress layout.
			if (throwable != null)
				logger.error("Error while updating asset state!", throwable);
			else
				uiAccess(() -> setContent(getGauge()));
		});

	}

	/**
	 * Rounds to two decimals with HALF_UP. BigDecimal.valueOf uses the double's shortest decimal
	 * string, so 12.345 becomes 12.35. NaN and the infinities return NaN.
	 */
	public static double getCheckedRoundedValue(double value) {

		double kpiValue = Double.NaN;

		if (Double.isFinite(value)) {
			kpiValue = BigDecimal
					.valueOf(value)
					.setScale(2, RoundingMode.HALF_UP)
					.doubleValue();
		}

		return kpiValue;
	}

	@Override
	protected String getHelpTooltip() {
		return Localizer.text("monitoring.assetState.infoPopup.text", (Object) null);
	}
}
