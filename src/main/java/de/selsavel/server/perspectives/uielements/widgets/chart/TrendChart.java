/*
 * Adds KPI threshold handling to a SelsavelDataChart for one trend id. A header checkbox shows or
 * hides warn and error lines on the y axis, and a settings button opens a modal window where the
 * limits can be read and edited. The thresholds come from the KPI environment for the current
 * asset and project and are cached in range, which reCalcLimits refreshes. Dragging a line or
 * typing a value goes through plotlineMoved, which keeps warn below error, saves accepted values
 * and notifies listeners; drawPlotlines then redraws both lines from range.
 */
package de.selsavel.server.perspectives.uielements.widgets.chart;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.Position;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ColorPicker;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.events.KPIThresholdsVisibilityChangedEvent;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper;
import de.selsavel.server.logic.featureEvaluation.OneValueInfo;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.logic.kpi.KpiEnvironment;
import de.selsavel.server.perspectives.uielements.impl.SelsavelDataChart;
import de.selsavel.server.perspectives.uielements.widgets.chart.plugins.moveablePlotline.PlotlineMovedListener;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.DiagnosticCalculationKey;

import java.awt.Color;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.viritin.layouts.MHorizontalLayout;
import org.vaadin.viritin.layouts.MVerticalLayout;

@StyleSheet("trendchart.css")
public class TrendChart implements PlotlineMovedListener {
	/**
	 * These ids serve three roles at once: plot-line ids on the chart, names in Limits matched by
	 * plotlineMoved, and keys passed to Localizer for line labels.
	 */
	private static final String ERROR_LIMIT_ID = "error";
	private static final String WARN_LIMIT_ID = "warn";

	enum Limits {
		ERROR_LIMIT(ERROR_LIMIT_ID, Color.RED), WARN_LIMIT(WARN_LIMIT_ID, Color.ORANGE);

		private final Color color;
		private final String name;

		Limits(String name, Color color) {
			this.name = name;
			this.color = color;
		}

		public String getName() {
			return name;
		}

		public Color getColor() {
			return color;
		}
	}

	private static final java.awt.Color ERROR_LIMIT_COLOR = Limits.ERROR_LIMIT.getColor();
	private static final java.awt.Color WARN_LIMIT_COLOR = Limits.WARN_LIMIT.getColor();

	/**
	 * Null when no KPI range is configured for the current asset; reCalcLimits leaves it unchanged
	 * when no asset is selected.
	 */
	private AssetKPIRange range;
	private final SelsavelDataChart chart;
	private final DiagnosticCalculationKey trendId;
	private CheckBox enableTrashholdsCB;
	private Button optionsButton;
	private Window optionsWindow;

	public CheckBox getEnableTrashholdsCB() {
		return enableTrashholdsCB;
	}

	public Button getOptionsButton() {
		return optionsButton;
	}

	public Window getOptionsWindow() {
		return optionsWindow;
	}

	/**
	 * Guards enableMovedListener so this object is registered on the chart at most once.
	 */
	private boolean listenerSet = false;
	private UserInteractionController uiController;
	private static final Logger logger = LoggerFactory.getLogger(TrendChart.class);

	public TrendChart(final UserInteractionController uiController, final SelsavelDataChart chart, final DiagnosticCalculationKey trendId) {
		this.chart = chart;
		this.trendId = trendId;
		this.uiController = uiController;

		optionsWindow = new Window();
		enableTrashholdsCB = new CheckBox("selsavelDataChart.thresholds.caption");
		enableTrashholdsCB.setId("thresholdscheckbox");
		// Runs on every checkbox change: it redraws the thresholds, stores the enabled flag when a
		// range exists, and posts a visibility event on the bus.
		enableTrashholdsCB.addValueChangeListener(l -> {
			drawThresholds(trendId, true);
			if (range != null) {
				final SingleValueKPILimitHelper saveHelper = new SingleValueKPILimitHelper(uiController.getCurrentProject(), uiController.getCurrentAsset().get(), trendId.toString());
				saveHelper.saveLimitEnabled(range);
			}
			BusProvider.get().post(new KPIThresholdsVisibilityChangedEvent());
		});

		final Optional<AssetEntity> currentAsset = uiController.getCurrentAsset();
		if (currentAsset.isPresent()) {
			final Optional<AssetKPIRange> optKpiRanges = uiController.getKpiEnvironment().getKpiRanges(trendId.toString(), currentAsset.get(), uiController.getCurrentProject());
			if (optKpiRanges.isPresent()) {
				// The listener is already attached, so changing the value here also fires it
				// before the explicit drawThresholds call below.
				enableTrashholdsCB.setValue(optKpiRanges.get().isEnabled());
				drawThresholds(trendId, true);
				enableMovedListener();
			}
		}

		chart.registerHeaderElement(enableTrashholdsCB);

		// SETTINGS
		optionsButton = new Button();
		optionsButton.setId("optionsButton");
		optionsButton.setIcon(FontAwesome.COG);
		optionsButton.addStyleName(ValoTheme.BUTTON_ICON_ONLY);
		optionsButton.addStyleName(ValoTheme.BUTTON_QUIET);
		optionsButton.setDescription(Localizer.text("app.general.settings"));
		optionsButton.setDisableOnClick(true); // just one at a time
		optionsButton.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = -6363094374805881938L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				optionsWindow = new Window();
				optionsWindow.setModal(true);
				// Re-enables the button that disabled itself on click, so only one options window
				// can be open at a time.
				optionsWindow.addCloseListener(closeEvent -> optionsButton.setEnabled(true));
				MVerticalLayout thresholdLayout = new MVerticalLayout().withSpacing(false).withMargin(new MarginInfo(false, true, false, true));
				if (range != null) {
					// Two read-only rows show the current error and warn limits, followed by two
					// editable rows for the same limits. With no range configured, the window
					// opens empty.
					final SingleValueKPILimitHelper.SingleValueKPILimits singleValueLimits = SingleValueKPILimitHelper.getSingleValueLimits(range);
					thresholdLayout.addComponent(addThresholdDialog(Limits.ERROR_LIMIT, singleValueLimits.getError(), false));
					thresholdLayout.addComponent(addThresholdDialog(Limits.WARN_LIMIT, singleValueLimits.getWarn(), false));
					thresholdLayout.addComponent(addThresholdDialog(Limits.ERROR_LIMIT, singleValueLimits.getError(), true));
					thresholdLayout.addComponent(addThresholdDialog(Limits.WARN_LIMIT, singleValueLimits.getWarn(), true));
				}
				optionsWindow.setContent(thresholdLayout);
				optionsWindow.setCaption(Localizer.text("selsavelDataChart.thresholds.caption"));
				optionsWindow.center();
				UI.getCurrent().addWindow(optionsWindow);
			}
		});
		chart.registerHeaderElement(optionsButton);

	}

	public void enableMovedListener() {
		if (!listenerSet) {
			chart.addPlotlineMovedListener(this);
			listenerSet = true;
		}
	}

	/**
	 * @return the chart
	 */
	public SelsavelDataChart getChart() {
		return chart;
	}

	/**
	 * 
	 * @param trendId
	 * @param fromCheckbox
	 * @return true if the thresholds are visible /have been drawn.
	 */
	public boolean drawThresholds(final DiagnosticCalculationKey trendId, boolean fromCheckbox) {
		// Limits are reloaded first, so range and the checkbox reflect the current asset before
		// anything is drawn.
		reCalcLimits(trendId, fromCheckbox);
		final boolean displayThresholds = enableTrashholdsCB.getValue();

		if (range != null) {
			// Only the in-memory range is changed here; the checkbox listener is what persists the
			// enabled flag.
			range.setEnabled(displayThresholds);
		} else if (displayThresholds) {
			// user wants to have thresholds but they are not configured
			enableTrashholdsCB.setValue(false);
			if (fromCheckbox) {
				// "not configured"-message when use just clicks on checkbox
				Notify.warn(Localizer.text("trendcharts.kpirange.notconfigured.caption"), Localizer.text("trendcharts.kpirange.notconfigured.description"), Position.BOTTOM_RIGHT, false);
			}
		}

		drawPlotlines(displayThresholds);
		return displayThresholds;
	}

	/**
	 * {@inheritDoc}
	 *
	 * Method is called when user moves the plot line limits on the chart
	 */
	@Override
	public void plotlineMoved(String plotlineID, double newValue) {
		// Moves are ignored while thresholds are hidden.
		if (!enableTrashholdsCB.getValue()) {
			return;
		}

		boolean error = false;

		if (this.range != null) {
			final SingleValueKPILimitHelper.SingleValueKPILimits singleValueLimits = SingleValueKPILimitHelper.getSingleValueLimits(range);
			final Optional<AssetEntity> currentAsset = uiController.getCurrentAsset();
			if (currentAsset.isPresent()) {
				final SingleValueKPILimitHelper saveHelper = new SingleValueKPILimitHelper(uiController.getCurrentProject(), currentAsset.get(), trendId.toString());

				// make sure the limits are not swapped
				if (plotlineID.equals(WARN_LIMIT_ID)) {

					if (newValue >= singleValueLimits.getError()) {
						// too far up
						chart.removeExistingPlotline(false, WARN_LIMIT_ID);
						// Redrawing at the stored value snaps the dragged line back to where it
						// was before the rejected move.
						chart.addPlotLineSolid(new OneValueInfo(OneValueInfo.Axis.Ordinate, singleValueLimits.getWarn(), false), WARN_LIMIT_ID, Localizer.text(WARN_LIMIT_ID), WARN_LIMIT_COLOR,
								2.0);
						error = true;
					} else {
						saveHelper.saveSingleValueLimits(range, newValue, singleValueLimits.getError());
					}
				} else if (plotlineID.equals(ERROR_LIMIT_ID)) {
					// Mirror case: with warn 50, moving error to 40 is rejected and error is
					// redrawn at 80, while moving it to 90 saves warn 50 and error 90.
					if (newValue <= singleValueLimits.getWarn()) {
						// too far down
						chart.removeExistingPlotline(false, ERROR_LIMIT_ID);
						chart.addPlotLineSolid(new OneValueInfo(OneValueInfo.Axis.Ordinate, singleValueLimits.getError(), false), ERROR_LIMIT_ID, Localizer.text(ERROR_LIMIT_ID), ERROR_LIMIT_COLOR,
								2.0);
						error = true;
					} else {
						saveHelper.saveSingleValueLimits(range, singleValueLimits.getWarn(), newValue);
					}
				}
			}

			if (error) {
				Notify.warn(Localizer.text("diagramsPanel.threshold.swapped.caption"), Localizer.text("diagramsPanel.threshold.swapped.description"));
			} else {
				// publishes the new kpi-threshold configuration to the user
				uiController.notifyListeners(UserInteractionController.InteractionControlMessage.KpiThresholdChanged);
			}
			// Redraws both lines from range whether the move was accepted or rejected.
			drawPlotlines(true);
		}
	}

	private void reCalcLimits(final DiagnosticCalculationKey trendId, boolean fromCheckbox) {
		final KpiEnvironment calc = uiController.getKpiEnvironment();
		final Optional<AssetEntity> currentAsset = uiController.getCurrentAsset();
		if (currentAsset.isPresent()) {
			final Optional<AssetKPIRange> kpiRanges = calc.getKpiRanges(trendId.toString(), currentAsset.get(), uiController.getCurrentProject());
			if (kpiRanges.isPresent()) {
				range = kpiRanges.get();
				// only set the checkbox when we have a new chart (not when it
				// was already active when the chart was changed)
				if (!fromCheckbox) {
					enableTrashholdsCB.setValue(range.isEnabled());
				}
			} else {
				range = null;
			}
		}
	}

	private void drawPlotlines(boolean enablePlotlines) {
		// Both lines are always removed first, so a redraw never leaves duplicates and hiding just
		// skips the add step.
		chart.removeExistingPlotline(false, WARN_LIMIT_ID);
		chart.removeExistingPlotline(false, ERROR_LIMIT_ID);

		if (enablePlotlines && range != null) {
			final SingleValueKPILimitHelper.SingleValueKPILimits singleValueLimits = SingleValueKPILimitHelper.getSingleValueLimits(range);

			// Both lines sit on the ordinate, warn below and error above, each solid and 2.0 wide
			// in its Limits color.
			final OneValueInfo minThreshold = new OneValueInfo(OneValueInfo.Axis.Ordinate, singleValueLimits.getWarn(), false);
			final OneValueInfo maxThreshold = new OneValueInfo(OneValueInfo.Axis.Ordinate, singleValueLimits.getError(), false);

			chart.addPlotLineSolid(minThreshold, WARN_LIMIT_ID, Localizer.text(WARN_LIMIT_ID), WARN_LIMIT_COLOR, 2.0);
			chart.addPlotLineSolid(maxThreshold, ERROR_LIMIT_ID, Localizer.text(ERROR_LIMIT_ID), ERROR_LIMIT_COLOR, 2.0);
			chart.enableMoveablePlotlines(false, true, WARN_LIMIT_ID, ERROR_LIMIT_ID);
		} else {
			chart.disableMoveablePlotlines(WARN_LIMIT_ID, ERROR_LIMIT_ID);
		}
	}

	/**
	 * Builds one settings row: a text field labelled with the limit's name and a disabled color
	 * swatch. Only rows built with enabled=true accept input.
	 */
	public MHorizontalLayout addThresholdDialog(Limits id, double limit, boolean enabled) {
		MHorizontalLayout result = new MHorizontalLayout().withMargin(false);
		result.setHeightUndefined();
		FormLayout fl = new FormLayout();

		TextField tf = new TextField(id.getName());
		tf.setReadOnly(!enabled);
		tf.setEnabled(enabled);
		tf.setValue(String.valueOf(limit));

		if (enabled) {

			// Parses the text, writes it back in normalized form, and routes the value through
			// plotlineMoved with the limit name, so the warn-below-error check applies here too.
			// Unparseable or null input shows an error notification instead.
			tf.addValueChangeListener(event -> {
				try {
					double converted = Double.parseDouble(event.getValue());
					// When the normalized text differs, such as 5 becoming 5.0, this listener
					// fires once more; the second pass writes the same text back and stops.
					tf.setValue(String.valueOf(converted));
					plotlineMoved(id.getName(), converted);
				} catch (NumberFormatException | NullPointerException e) {
					Notify.error(Localizer.text("diagrams.diagramOptions.invalid.caption"), Localizer.text("diagrams.diagramOptions.invalid.description"));
				}
			});

			// Lazy mode with a 1000 ms timeout fires only after typing pauses for a second, so
			// partial numbers are not applied keystroke by keystroke.
			tf.setValueChangeMode(ValueChangeMode.LAZY);
			tf.setValueChangeTimeout(1000);
		}
		fl.addComponent(tf);
		fl.addStyleName("options");
		result.add(fl);

		ColorPicker cp = new ColorPicker();
		cp.setTextfieldVisibility(false);
		cp.setReadOnly(true);
		// The AWT color's packed RGB value is converted into Vaadin's color type for the swatch.
		cp.setValue(new com.vaadin.shared.ui.colorpicker.Color(id.getColor().getRGB()));
		cp.setHeightUndefined();
		cp.setEnabled(false);
		cp.addStyleName("kpi-colorpicker");
		result.addComponent(cp);
		result.setComponentAlignment(cp, Alignment.MIDDLE_CENTER);

		return result;
	}

	public void setThresholdsEnabled(final boolean enabled) {
		// Changing the value fires the checkbox listener, which redraws the lines and saves the
		// flag when a range exists.
		enableTrashholdsCB.setValue(enabled);
	}

	public Boolean getEnableTresholdsCheckboxValue() {
		return enableTrashholdsCB.getValue();
	}

}
