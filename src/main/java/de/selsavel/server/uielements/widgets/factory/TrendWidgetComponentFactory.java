/*
 * Builds the Vaadin layouts for the panels of a monitoring trend view. The shared header gives a
 * title and an info popup. The KPI panel shows min, mean and max labels next to a gauge, and the
 * alarms panel shows warning and alarm counts with h:min:sec durations. Selection, time interval
 * and info panels are also built, plus helpers that turn doubles into display text. The KPI and
 * alarms builders first lay out empty labels and then hand them to the panel object, whose
 * updatePanel fills them. Everything is static and keeps no state between calls.
 */
package de.selsavel.server.uielements.widgets.factory;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.ClassResource;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.data.format.KpiDisplayFormatter;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.services.CharacteristicsService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.perspectives.uielements.interfaces.MonitoringTrendPanel;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.uielements.components.AlarmsPanel;
import de.selsavel.server.uielements.components.InfoPanel;
import de.selsavel.server.uielements.components.KPIPanel;
import de.selsavel.server.uielements.components.SelectionPanel;
import de.selsavel.server.uielements.components.TimeIntervalPanel;
import de.selsavel.server.uielements.widgets.GaugeComponent;
import de.selsavel.server.uielements.widgets.chart.MonitoringTrendWidget;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.text.DecimalFormat;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrendWidgetComponentFactory {

	private static final Logger logger = LoggerFactory.getLogger(TrendWidgetComponentFactory.class);

	/**
	 * Style for caption rows, set on the header row and on the alarms panel's first child.
	 */
	protected static final String STYLE_MT_CAPTION_AREA = "mtAreaCaption_ids";

	/**
	 * Style for a whole panel area, added to the outer layout after its content is in place.
	 */
	protected static final String STYLE_MT_AREA = "mtArea";

	/**
	 * Private so the class is never instantiated; it is used only through its static methods.
	 */
	private TrendWidgetComponentFactory() {
	}

	/**
	 * Same as the two-argument-plus-layout overload, but starts from a new, empty VerticalLayout.
	 */
	public static VerticalLayout getPanelLayout(String title, Class<? extends MonitoringTrendPanel> panelClazz) {
		VerticalLayout parentL = new VerticalLayout();
		return getPanelLayout(parentL, title, panelClazz);
	}

	/**
	 * Adds a header row to the given layout and returns that same instance, so anything added
	 * later appears below the header; each call adds another header row.
	 */
	public static VerticalLayout getPanelLayout(VerticalLayout parentL, String title,
			Class<? extends MonitoringTrendPanel> panelClazz) {
		HorizontalLayout headerRow = new HorizontalLayout();
		headerRow.setId("panelLayoutHeaderRow");
		parentL.addStyleName("backColorWhite");
		parentL.setHeight(100, Sizeable.Unit.PERCENTAGE);
		parentL.setMargin(false);

		Label titleL = new Label(title);
		{
			Button infoButton = new Button(VaadinIcons.INFO_CIRCLE_O);
			infoButton.addStyleNames(new String[] { "borderless", "icon-only" });
			Label popupLabel = new Label();
			popupLabel.setContentMode(ContentMode.HTML);
			popupLabel.setWidthUndefined();
			// The choice goes by simple class name only, so any class whose simple name is not
			// listed gets the "notavailable" text; SelectionPanel uses the same text key as
			// InfoPanel.
			switch (panelClazz.getSimpleName()) {
			case "KPIPanel":
				popupLabel.setValue(Localizer.text("monitoring.monitoringTrend.kpiPanel.infoPopup.text"));
				break;

			case "AlarmsPanel":
				popupLabel.setValue(Localizer.text("monitoring.monitoringTrend.alarmsPanel.infoPopup.text"));
				break;

			case "InfoPanel":
				popupLabel.setValue(Localizer.text("monitoring.monitoringTrend.infoPanel.infoPopup.text"));
				break;

			case "TimeIntervalPanel":
				popupLabel.setValue(Localizer.text("monitoring.monitoringTrend.timeIntervalPanel.infoPopup.text"));
				break;

			case "SelectionPanel":
				popupLabel.setValue(Localizer.text("monitoring.monitoringTrend.infoPanel.infoPopup.text"));
				break;

			default:
				popupLabel.setValue(Localizer.text("notavailable"));
				break;
			}

			// The popup has no minimized content, so nothing shows until the info button's
			// listener sets it visible.
			PopupView popup = new PopupView(null, new VerticalLayout(popupLabel));
			infoButton.addClickListener(event -> popup.setPopupVisible(true));

			headerRow.addComponents(titleL, popup, infoButton);
			headerRow.setWidth(100, Sizeable.Unit.PERCENTAGE);
			headerRow.addStyleName("trendChartInfoPanelLabel");
			headerRow.addStyleName(STYLE_MT_CAPTION_AREA);
			headerRow.setHeight(30, Sizeable.Unit.PIXELS);
			headerRow.setComponentAlignment(titleL, Alignment.MIDDLE_LEFT);
			headerRow.setComponentAlignment(infoButton, Alignment.MIDDLE_RIGHT);
			headerRow.setComponentAlignment(popup, Alignment.MIDDLE_CENTER);

		}

		parentL.addComponent(headerRow);
		parentL.addStyleName(STYLE_MT_AREA);
		return parentL;
	}

	/**
	 * With an empty assignment this returns a KPI panel holding only the plain title, and
	 * updatePanel is not called. Otherwise the unit formula is appended, e.g. title "KPI" and
	 * formula "kW" give "KPI [kW]".
	 */
	public static KPIPanel createKPIPanel(Optional<KpiToAssetAssignmentEntity> assignmentEntity,
			UserInteractionController uiController, KpiDisplayFormatter displayFormatter,
			Optional<OffsetDateTime> aggregationStart, Optional<OffsetDateTime> aggregationEnd) {

		String title = Localizer.text("widget.trendchart.panels.kpi");
		if (!assignmentEntity.isPresent()) {
			return new KPIPanel(title);
		}
		// Throws NullPointerException when the assignment has no KPI; the unit is read without a
		// check.
		KpiEntity kpiEntity = Objects.requireNonNull(assignmentEntity.get().getKpi());
		String kpiUnit = kpiEntity.getUnit().getFormula();
		title += " [" + kpiUnit + "]";

		// Starts empty and is only handed to the panel, never placed in a layout here.
		Label unitLabel = new Label("");
		{
			Label minLabel = new Label(Localizer.text("widget.trendchart.min.short"));
			Label maxLabel = new Label(Localizer.text("widget.trendchart.max.short"));
			// The max caption and, below, the max value get the extra strong style, so the max row
			// stands out.
			Stream.of(maxLabel).forEach(l -> l.addStyleName("mtLabelStrong"));
			Label meanLabel = new Label(Localizer.text("widget.trendchart.avg"));
			Stream.of(minLabel, meanLabel, maxLabel).forEach(l -> l.addStyleNames("bold"));
			Label minValueLabel = new Label("");
			Label maxValueLabel = new Label("");
			Stream.of(maxValueLabel).forEach(l -> l.addStyleName("mtLabelStrong"));
			Label meanValueLabel = new Label("");
			GaugeComponent gaugeComponent = new GaugeComponent();
			gaugeComponent.setValueDescription("Max/Alarm [%]");
			gaugeComponent.setValueSubDescription("");
			// The gauge runs on a fixed 0 to 100 percent scale and starts at 0; the real value
			// comes later from updatePanel.
			gaugeComponent.setMinMax(0.0, 100.0);
			gaugeComponent.setValue(0.0);
			gaugeComponent.setCenterHorizontal(true);
			gaugeComponent.setCenterHorizontal(true);
			gaugeComponent.setGaugeWidth(100, Sizeable.Unit.PERCENTAGE);
			gaugeComponent.setGaugeHeight(100, Sizeable.Unit.PERCENTAGE);
			gaugeComponent.setFontMinMaxColor("#ffffff");
			gaugeComponent.setFontValueColor("#ffffff");
			gaugeComponent.setSizeFull();
			gaugeComponent.setId("kpiPanelMaxValueVisualizer");
			{
				// Two columns by three rows: column 0 holds the captions and column 1 the value
				// labels, in rows min, mean and max.
				GridLayout gridLayout = new GridLayout(2, 3);
				gridLayout.setId("kpiPanelValueGrid");
				gridLayout.setSpacing(true);
				gridLayout.addComponent(minLabel, 0, 0);
				gridLayout.addComponent(meanLabel, 0, 1);
				gridLayout.addComponent(maxLabel, 0, 2);
				gridLayout.addComponent(minValueLabel, 1, 0);
				gridLayout.addComponent(meanValueLabel, 1, 1);
				gridLayout.addComponent(maxValueLabel, 1, 2);

				HorizontalLayout mainHorizontalLayout = new HorizontalLayout();
				mainHorizontalLayout.setSizeFull();
				mainHorizontalLayout.addComponent(gridLayout);
				mainHorizontalLayout.addComponent(gaugeComponent);
				mainHorizontalLayout.setComponentAlignment(gridLayout, Alignment.MIDDLE_CENTER);
				mainHorizontalLayout.setComponentAlignment(gaugeComponent, Alignment.MIDDLE_CENTER);
				// Equal ratios give the grid and the gauge half of the width each.
				mainHorizontalLayout.setExpandRatio(gridLayout, 5);
				mainHorizontalLayout.setExpandRatio(gaugeComponent, 5);
				// The panel keeps references to the value labels and the gauge so that updatePanel
				// can write into them later.
				KPIPanel parentL = new KPIPanel(title, mainHorizontalLayout, gaugeComponent, gridLayout, minValueLabel,
						maxValueLabel, meanValueLabel, unitLabel);
				parentL.addComponent(mainHorizontalLayout);
				parentL.setExpandRatio(mainHorizontalLayout, 1);
				parentL.setComponentAlignment(mainHorizontalLayout, Alignment.TOP_CENTER);
				// Called last, once the layout is complete, so the values are written into labels
				// that are already placed.
				parentL.updatePanel(uiController, assignmentEntity, displayFormatter, aggregationStart, aggregationEnd);
				return parentL;
			}
		}

	}

	/**
	 * Has three outcomes. With no current asset it shows a "not selected" label, and with an asset
	 * but no assignment a "no data" label. Otherwise it builds a grid of counters and durations
	 * that updatePanel fills.
	 */
	public static AlarmsPanel createAlarmsPanel(Optional<KpiToAssetAssignmentEntity> assignmentEntity,
			UserInteractionController uiController, Optional<OffsetDateTime> aggregationStart,
			Optional<OffsetDateTime> aggregationEnd) {

		String title = Localizer.text("widget.trendchart.panels.alarms");
		Resource resErrImage = new ClassResource("/de/selsavel/server/perspectives/uielements/widgets/error.png");
		Resource resWarningImage = new ClassResource("/de/selsavel/server/perspectives/uielements/widgets/warning.png");
		Image errIcon = new Image("", resErrImage);
		Image warningIcon = new Image("", resWarningImage);

		// Seven columns by three rows. Row 0 holds the headers (sum, h, min, sec), row 1 the
		// orange-icon values and row 2 the red-icon values. Columns 3 and 5 hold the colons
		// between hours, minutes and seconds.
		GridLayout gridLayout = new GridLayout(7, 3);
		{
			// Both icons are the same WARNING glyph and differ only by the red or orange style set
			// below.
			Label warningIconLabel = new Label(VaadinIcons.WARNING.getHtml(), ContentMode.HTML);
			Label errorIconLabel = new Label(VaadinIcons.WARNING.getHtml(), ContentMode.HTML);
			errorIconLabel.addStyleName("redIcon");
			warningIconLabel.addStyleName("orangeIcon");
			gridLayout.addComponent(warningIconLabel, 0, 1);
			gridLayout.addComponent(errorIconLabel, 0, 2);
			gridLayout.addComponent(new Label(Localizer.text("widget.trendchart.panels.alarms.sum")), 1, 0);
			gridLayout.addComponent(new Label("h"), 2, 0);
			gridLayout.addComponent(new Label(":"), 3, 0);
			gridLayout.addComponent(new Label(":"), 3, 1);
			gridLayout.addComponent(new Label(":"), 3, 2);
			gridLayout.addComponent(new Label("min"), 4, 0);
			gridLayout.addComponent(new Label(":"), 5, 0);
			gridLayout.addComponent(new Label(":"), 5, 1);
			gridLayout.addComponent(new Label(":"), 5, 2);
			gridLayout.addComponent(new Label("sec"), 6, 0);

			gridLayout.setSizeFull();
			gridLayout.setMargin(false);
			gridLayout.addStyleName("leftPadding10");
		}
		// Both labels are built on every call, but at most one is added, depending on the branch
		// taken.
		Label lblNoAssetSelected = new Label(Localizer.text("widget.trendchart.asset.notselected"));
		Label lblNoDataPresent = new Label(Localizer.text("widget.trendchart.asset.nodatapresent"));

		// The asset check comes first, so without an asset the "not selected" text shows even if
		// an assignment is given.
		Optional<AssetEntity> currentAsset = uiController.getCurrentAsset();
		final boolean assetSelected = currentAsset.isPresent();

		AlarmsPanel vLayoutMainLayout;
		if (!assetSelected) {
			vLayoutMainLayout = new AlarmsPanel(title);
			vLayoutMainLayout.addComponent(lblNoAssetSelected);
			vLayoutMainLayout.setComponentAlignment(lblNoAssetSelected, Alignment.TOP_CENTER);
		} else {
			if (assignmentEntity.isEmpty()) {
				vLayoutMainLayout = new AlarmsPanel(title);
				vLayoutMainLayout.addComponent(lblNoDataPresent);
				vLayoutMainLayout.setComponentAlignment(lblNoDataPresent, Alignment.TOP_CENTER);
			} else {
				Label lCounterW = new Label();
				Label lCounterA = new Label();
				Label lLengthWH = new Label();
				Label lLengthAH = new Label();
				Label lLengthWM = new Label();
				Label lLengthAM = new Label();
				Label lLengthWS = new Label();
				Label lLengthAS = new Label();

				// Fills the grid cells left empty above: counts in column 1, and hours, minutes
				// and seconds in columns 2, 4 and 6. Row 1 is for the orange icon and row 2 for
				// the red one.
				gridLayout.addComponent(lCounterW, 1, 1);
				gridLayout.addComponent(lCounterA, 1, 2);
				gridLayout.addComponent(lLengthWH, 2, 1);
				gridLayout.addComponent(lLengthAH, 2, 2);
				gridLayout.addComponent(lLengthWM, 4, 1);
				gridLayout.addComponent(lLengthAM, 4, 2);
				gridLayout.addComponent(lLengthWS, 6, 1);
				gridLayout.addComponent(lLengthAS, 6, 2);

				// The panel gets the eight labels so that updatePanel can set the counts and the
				// duration parts.
				vLayoutMainLayout = new AlarmsPanel(title, lCounterW, lCounterA, lLengthWH, lLengthAH, lLengthWM,
						lLengthAM, lLengthWS, lLengthAS);

				vLayoutMainLayout.addComponent(gridLayout);

				vLayoutMainLayout.setExpandRatio(gridLayout, 1);
				vLayoutMainLayout.setComponentAlignment(gridLayout, Alignment.TOP_CENTER);
				vLayoutMainLayout.updatePanel(uiController, assignmentEntity, aggregationStart, aggregationEnd);
			}
		}
		// Every branch has added at least one component, so index 0 exists; the style goes to
		// whichever child the panel holds first.
		vLayoutMainLayout.getComponent(0).addStyleName(STYLE_MT_CAPTION_AREA);
		vLayoutMainLayout.setSpacing(false);
		vLayoutMainLayout.addStyleName(STYLE_MT_AREA);
		return vLayoutMainLayout;
	}

	/**
	 * Plain pass-through; the panel itself uses the combo box and the widget.
	 */
	public static SelectionPanel createSelectionPanel(ComboBox<MonitoringTrendWidget.KpiBean> kpiBeansSelection,
			MonitoringTrendWidget monitoringTrendWidget) {
		return new SelectionPanel(kpiBeansSelection, monitoringTrendWidget);
	}

	/**
	 * Plain pass-through to the panel constructor.
	 */
	public static TimeIntervalPanel createTimeIntervalPanel(MonitoringTrendWidget monitoringTrendWidget) {
		return new TimeIntervalPanel(monitoringTrendWidget);
	}

	/**
	 * Shows the measurement location that is the parent of the current asset. With no asset, or no
	 * such parent, it returns an empty InfoPanel instead.
	 */
	public static InfoPanel createInfoPanel(UserInteractionController uiController,
			ComboBox<MonitoringTrendWidget.KpiBean> kpiBeansSelection) {
		final Optional<AssetEntity> optCurrentAsset = uiController.getCurrentAsset();
		if (optCurrentAsset.isPresent()) {
			// The DAO is opened on the current project's realm and closed by try-with-resources,
			// including on the early return below.
			try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
				CharacteristicsService characteristicsService = EntityServiceFactory
						.create(CharacteristicsService.class, dao);
				Optional<AssetEntity> optMloc = characteristicsService
						.getParentMeasurementLocation(uiController.getCurrentProject(), optCurrentAsset.get());
				if (optMloc.isPresent()) {
					return new InfoPanel(optMloc.get(), kpiBeansSelection);
				}
			}
		}
		return new InfoPanel();
	}

	/**
	 * A null value gives the localized "invalid" text. Otherwise the value is formatted with two
	 * fixed decimals, e.g. 3.14159 gives "3.14" and 2 gives "2.00", using the default locale's
	 * decimal separator.
	 */
	public static String calcTextForDoubles(Double d) {
		if (d == null)
			return Localizer.text("widget.trendchart.panels.kpi.invalid");
		DecimalFormat format = new DecimalFormat("0.00");
		return format.format(d);
	}

	/**
	 * Maps NaN and both infinities to null and boxes any other value. Passing the result to
	 * calcTextForDoubles therefore shows the invalid text for them, not "NaN" or an infinity sign.
	 */
	public static Double checkNaNandInfinityDoubles(double d) {
		if (Double.isNaN(d)) {
			return null;
		} else if (Double.isInfinite(d)) {
			return null;
		}
		return d;
	}
}
