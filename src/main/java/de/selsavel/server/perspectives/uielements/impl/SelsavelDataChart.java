package de.selsavel.server.perspectives.uielements.impl;

import com.vaadin.addon.charts.PointClickEvent;
import com.vaadin.addon.charts.PointClickListener;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.Tooltip;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Window;

import de.selsavel.server.ChartMarkerManager;
import de.selsavel.server.data.types.GraphContent;
import de.selsavel.server.data.types.Timespan;
import de.selsavel.server.data.types.beans.DiagramInfoBean;
import de.selsavel.server.logic.featureEvaluation.OneValueInfo;
import de.selsavel.server.logic.masksandmarkers.ChartsMarker;
import de.selsavel.server.logic.masksandmarkers.MarkerProvider;
import de.selsavel.server.logic.masksandmarkers.MarkerType;
import de.selsavel.server.logic.masksandmarkers.Mask;
import de.selsavel.server.logic.tablefillers.GridFiller;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelChart;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelChartCallback;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelChartSelectionListener;
import de.selsavel.server.perspectives.uielements.types.HighlightedValue;
import de.selsavel.server.perspectives.uielements.types.NavigateMeasurement;
import de.selsavel.server.perspectives.uielements.types.UIElementMenuItem;
import de.selsavel.server.perspectives.uielements.widgets.CustomChartMasterDetail;
import de.selsavel.server.perspectives.uielements.widgets.MeasurementSelector;
import de.selsavel.server.perspectives.uielements.widgets.chart.plugins.moveablePlotline.PlotlineMovedListener;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.Scalars;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.viritin.layouts.MHorizontalLayout;

/**
 * <p>
 * A widget for displaying a master detail chart, together with some assisting
 * buttons (zoom, diagram info, measurement selector).
 * </p>
 * 
 * @see CustomChartMasterDetail
 */
public class SelsavelDataChart extends AbstractUIElement implements
    Button.ClickListener, SelsavelChart, PointClickListener,
    SelsavelChartSelectionListener {

	private static final long	serialVersionUID			= 2064056468002168331L;

	private static final Logger	logger						= LoggerFactory
	    .getLogger(SelsavelDataChart.class);

	/**
	 * the property that can be set to determine the maximum number of points
	 */
	private static final String	MaxPointsProperty			= "selsavel.customchartmasterdetail.maxpoints";
	/**
	 * the property that can be set to determine how many days can be selected
	 * in a measurement selector
	 */
	private static final String	MaxDaysSelectable			= "selsavel.customchartmasterdetail.maxDaysSelectable";

	/**
	 * <p>
	 * determines if and in which style the MeasurementSelector is shown.
	 */
	public enum MeasurementSelectorStyle {
		/**
		 * not shown at all
		 */
		NONE,
		/**
		 * shown, but not so much display space is used (one button)
		 */
		MINIMAL,
		/**
		 * shows all navigation buttons
		 */
		FULL
	}

	/**
	 * callback that was provided by the programmer
	 */
	private SelsavelChartCallback	callback;
	/**
	 * the used measurement selector, if there is one
	 */
	private MeasurementSelector		measurementSelector;

	/**
	 * determines if only one x axis is used
	 */
	private boolean					singleXAxis					= true;
	/**
	 * the detail chart type used (line/spline, ..)
	 */
	private ChartType				detailType;

	/**
	 * the custom master detail chart used here
	 */
	private CustomChartMasterDetail	masterDetailChart;

	/**
	 * enabled or disables the legend in the chart (optional)
	 */
	private boolean					legendEnabled				= false;
	/**
	 * highlighted peak values that may be highlighted
	 */
	private List<HighlightedValue>	peaks						= new ArrayList<HighlightedValue>();
	private String					peakFormat;

	/**
	 * how and if the measurement selector is shown
	 */
	private MeasurementSelectorStyle showMeasurementSelector;

	/**
	 * overwrites the value set in custommasterdetailchart
	 */
	private boolean						useNavigator				= false;
	/**
	 * overwrites the value set in custommasterdetailchart
	 */
	private boolean						isTrend						= false;
	/**
	 * overwrites the value set in custommasterdetailchart
	 */
	private boolean						isRotFreq					= false;
	/**
	 * overwrites the value set in custommasterdetailchart
	 */
	private boolean						isOrbit						= false;
	/**
	 * overwrites the value set in custommasterdetailchart
	 */
	private boolean						isDynTrend					= false;
	/**
	 * if the info button (diagram info table) is shown
	 */
	private boolean						showInfoButton				= false;
	/**
	 * formula for the current gauge center value
	 */
	private String						gaugeUnitFormula;
	
	private PropertyDimension			xDim;
	
	private PropertyUnit				xDisplayUnit;
	
	private PropertyUnit				xDataUnit;

	/**
	 * we need this since it is the only thing that is definitely != null from
	 * the start
	 */
	private final String				chartId;

	/** contains all the information for diagram info generation */
	private LinkedHashMap<String, String> diagramInfos;
	
	/** for creating markers etc */
	private ChartMarkerManager		cmm;

	/**
	 * 
	 * @param detailType
	 *            the detail chart type (area spline, spline, ..), should
	 *            usually not be an area spline to have most of the points
	 *            displayed at once
	 * @param chartId
	 *            the id of the chart, usually the key, sometimes period
	 *            and framepart
	 * @param callback
	 *            the callback to use for the boxes that may show up (measurementSelector and
	 *            navigator), may be null if not needed
	 * @param buttons
	 *            if this chart has a menu, put the UIElementMenuItems here
	 * @param showMeasurementSelector
	 *            how we show the measurementSelector (or if we show it at all)
	 * @param useNavigator
	 *            if to use navigator
	 * @param showInfoButton
	 *            if to show info button (diagram info table)
	 * @param isTrend
	 *            if this is a trend diagram
	 * @param isRotFreq
	 *            if this is a rotfreq diagram
	 * @param isOrbit
	 *            if this is an orbit diagram
	 * @param isDynTrend
	 *            if this is a dyntrend diagram
	 */
	public SelsavelDataChart(ChartType detailType, String chartId,
	    SelsavelChartCallback callback, List<UIElementMenuItem> buttons,
	    MeasurementSelectorStyle showMeasurementSelector, boolean useNavigator,
	    boolean showInfoButton, boolean isTrend, boolean isRotFreq,
	    boolean isOrbit, boolean isDynTrend) {
		super(chartId, MaximizeButton.BORDERLESS, buttons);

		this.chartId = chartId;

		// A selector forwards its choices to the callback, so any style other than NONE needs one;
		// the check runs after super() but before any field is set.
		if (showMeasurementSelector != MeasurementSelectorStyle.NONE
		    && callback == null) {
			throw new IllegalArgumentException(
			    "callback must not be null if a measurement selector must be provided!");
		}

		// The selectable range ends at the current instant and starts six days earlier, so
		// together with today it covers seven calendar days.
		final DateTime now = new DateTime();
		final Timespan last7Days = new Timespan(now.minusDays(6), now);

		this.callback = callback;
		// The selector is always created, even for NONE, so updateTimespans and the popup listener
		// never meet a null selector; it stays hidden unless showSelector is called.
		measurementSelector = new MeasurementSelector(this, text(
		    "measurementSelector.caption"), callback);

		this.showMeasurementSelector = showMeasurementSelector;
		this.useNavigator = useNavigator;
		this.isTrend = isTrend;
		this.isRotFreq = isRotFreq;
		this.isOrbit = isOrbit;
		this.isDynTrend = isDynTrend;
		this.showInfoButton = showInfoButton;

		this.detailType = detailType;

		// Defaults for a time axis: data arrives in nanoseconds and is shown in milliseconds.
		// setXDimension overrides these, but only before initGUI, because the units are handed to
		// the master detail chart when it is built.
		xDim = PropertyDimension.Time;
		xDataUnit = PropertyUnit.NanoSecond;
		xDisplayUnit = PropertyUnit.MilliSecond;
		
		// The label comes from the superclass and may be absent, so the style is added only when
		// it exists.
		if(label != null){
			label.addStyleName("datachartlabel");
		}
	}

	/**
	 * sets if the chart shall contain only one x axis
	 * 
	 * @param single
	 *            if single
	 */
	public void setSingleXAxis(boolean single) {
		this.singleXAxis = single;
	}

	/**
	 * enables or disables the legend
	 * 
	 * @param legendEnabled
	 *            if enable legend
	 */
	public void setLegendEnabled(boolean legendEnabled) {
		// can be called before the GUI is created, so we may not have a masterdetail here
		if (masterDetailChart != null) {
			// Before initGUI the chart does not exist yet; the flag stored below is applied when
			// initGUI creates it.
			masterDetailChart.setDisplayLegend(legendEnabled);
		}
		this.legendEnabled = legendEnabled;
	}

	/**
	 * used to create the measurement selector (if needed). The maxRange will be
	 * the range that can be shown at a maximum, initialRange is the suggestion
	 * that will be thrown at the user
	 * 
	 * @param maxRange
	 *            the maximum range
	 * @param initialRange
	 *            the initial range to suggest
	 */
	public void updateTimespans(Timespan maxRange, Timespan initialRange) {
		if (maxRange == null || initialRange == null) {
			throw new IllegalArgumentException(
			    "maxRange and initialRange must not be null!");
		}
		// With NONE the selector is never shown, so its timespans are left untouched; null
		// arguments are still rejected first.
		if (showMeasurementSelector != MeasurementSelectorStyle.NONE) {
			measurementSelector.updateTimespans(maxRange, initialRange);
		}
	}

	/**
	 * creates the components of the GUI
	 * 
	 * @param mainMenu
	 */
	public void initGUI(final MenuBar.MenuItem mainMenu) {
		// Must run before any call that uses masterDetailChart (zoom, highlights, plot lines,
		// detail type), since those methods dereference it without a null check.
		logger.debug("initGUI: " + chartId);

		final Button zoomButton = new Button();
		zoomButton.setId("diagramZoomButton");
		zoomButton
		    .setDescription(text("diagrams.diagramZoomButton.description"));
		zoomButton.setIcon(FontAwesome.ARROWS_H);
		zoomButton.addStyleName("icon-only");
		zoomButton.addStyleName("quiet");
		zoomButton.addClickListener(new Button.ClickListener() {

			private static final long	serialVersionUID	= -6363094374805881938L;

			@Override
			public void buttonClick(final Button.ClickEvent event) {
				// The zoom range depends on the diagram kind: trend zooms from 0 to the largest x,
				// dynamic trend from the first to the last point in series order, and all others
				// from the smallest to the largest x.
				final DataSeries data = masterDetailChart.getOriginData();
				// For a null series this is NaN, and for an empty one -1e99, so the trend zoom
				// then receives an unusable upper bound.
				final double max = findMaximumOfOriginData(data);
				if (isTrend) {
					masterDetailChart.zoomTrendData(
					    Scalars.numeric(0.0, xDataUnit), Scalars.numeric(max, xDataUnit), masterDetailChart.getConf());
				} else {
					if (isOrbit) {
						final double min = findMinimumOfOriginData(data);
					    masterDetailChart.zoom(Scalars
						        .numeric(min, xDataUnit), Scalars
						        .numeric(max, xDataUnit), masterDetailChart.getConf());						
					} else {
						if (isDynTrend) {
							// zoom from the first to the last data point
							final long minDate =  data.get(0).getX().longValue();
							final long maxDate =  data.get(data.size() - 1).getX().longValue();
							masterDetailChart.zoom(Scalars
						        .numeric(minDate, xDataUnit), Scalars
						        .numeric(maxDate, xDataUnit), masterDetailChart.getConf());	
						} else {
							final double min = findMinimumOfOriginData(data);
							masterDetailChart.zoom(Scalars
						        .numeric(min, xDataUnit), Scalars
						        .numeric(max, xDataUnit), masterDetailChart.getConf());
						}
					}
				}
			}
		});

		final Button infoButton = new Button();
		infoButton.setId("diagramInfoButton");
		infoButton.setIcon(FontAwesome.INFO_CIRCLE);
		infoButton.addStyleName("icon-only");
		infoButton.addStyleName("quiet");
		infoButton
		    .setDescription(text("diagrams.diagramInfoButton.description"));
		infoButton.addClickListener(new Button.ClickListener() {

			private static final long	serialVersionUID	= -6363094374805881938L;

			@Override
			public void buttonClick(final Button.ClickEvent event) {
				final Window window = new Window("Diagramminformationen");
				final MHorizontalLayout content = new MHorizontalLayout()
				    .withSpacing(false).withMargin(true);
				content.setSizeUndefined();
				final Grid<DiagramInfoBean> info = new GridFiller()
				    .createDiagramInfoGrid();
				new GridFiller().generateDiagramInfo(info, diagramInfos);
				content.add(info);
				window.setContent(content);
				window.center();
				getUI().addWindow(window);
			}
		});

		// Header buttons are only placed when the element has a caption panel; without it neither
		// zoom nor info button is shown.
		if (panelCaption != null) {
			// possible marker buttons
			if (cmm != null) {		
				cmm.initUi(chartId);
			}
			// diagram menu button handling
			if (isOrbit) {
				zoomButton.setEnabled(false);
			}
			// Inserted before the last header component, so each header element added later ends
			// up left of the one that was last before it.
			addHeaderElement(zoomButton, getComponentCount() - 1);
			// no info to display for trend views
			if (isTrend) {
				infoButton.setEnabled(false);
			}
			if (showInfoButton) {
				addHeaderElement(infoButton, getComponentCount() - 1);
			}
		}

		// EVERYTHING inside this window
		final AbsoluteLayout parentLayoutInt = new AbsoluteLayout();
		parentLayoutInt.setSizeFull();
		setContent(parentLayoutInt);

		masterDetailChart = new CustomChartMasterDetail(detailType, this,
		    this.singleXAxis, useNavigator, isTrend, isRotFreq, isOrbit,
		    isDynTrend, xDisplayUnit, xDataUnit);
		// FULL leaves a 50px strip at the bottom for the date and navigation controls added below;
		// other styles let the chart fill the layout.
		if (showMeasurementSelector == MeasurementSelectorStyle.FULL) {
			parentLayoutInt.addComponent(masterDetailChart,
			    "top:10px;bottom:50px;left:10px;right:10px");
		} else {
			parentLayoutInt.addComponent(masterDetailChart,
			    "top:0px;bottom:0px;left:0px;right:0px");
		}
		// Point clicks only matter if there is a callback to report to; onClick checks this again.
		if (callback != null) {
			masterDetailChart.addPointClickListener(this);
		}
		// set legend
		masterDetailChart.setDisplayLegend(legendEnabled);
		masterDetailChart.getConf().getLegend().setEnabled(legendEnabled);

		// now add the measurement selector (and navigation buttons) - may be null!
		Button showPopup = null;
		if (showMeasurementSelector == MeasurementSelectorStyle.FULL) {
			final HorizontalLayout controlLayoutDates = new HorizontalLayout();
			controlLayoutDates.setSpacing(true);

			showPopup = new Button("Select Measurements");

			// navigation buttons
			final CssLayout controlLayoutButtons = new CssLayout();
			controlLayoutButtons.addStyleName("v-component-group");

			// One button per NavigateMeasurement constant; the constant is stored as button data
			// so buttonClick can tell which navigation was requested.
			for (final NavigateMeasurement cb : NavigateMeasurement.values()) {
				final Button button = new Button(cb.getIcon());
				button.setDescription(cb.getText());
				button.setData(cb);
				button.addClickListener(this);

				controlLayoutButtons.addComponent(button);
			}

			controlLayoutDates.addComponent(showPopup);

			parentLayoutInt.addComponent(controlLayoutDates,
			    "bottom:10px;left:10px");
			parentLayoutInt.addComponent(controlLayoutButtons,
			    "bottom:10px;right:10px");
		} else if (showMeasurementSelector == MeasurementSelectorStyle.MINIMAL) {
			showPopup = new Button();
			showPopup.setId("diagramMeasurementSelector");
			showPopup.setIcon(FontAwesome.BINOCULARS);
			showPopup.addStyleName("icon-only");
			showPopup.addStyleName("quiet");
			addHeaderElement(showPopup, getComponentCount() - 1);
		}

		if (showPopup != null) {
			showPopup.addClickListener(l -> {
			    measurementSelector.showSelector();
		    });
		}
		logger.debug("done initGUI: " + chartId);
	}

	/**
	 * Returns Double.MAX_VALUE for an empty series and throws for a null one, unlike the maximum
	 * search.
	 */
	private double findMinimumOfOriginData(final DataSeries originData) {
		// TODO max and min value should probably get stored in the chart and
		// iterate through the data only if it changed
		double min = Double.MAX_VALUE;

		for (int i = 0; i < originData.size(); ++i) {
			final DataSeriesItem item = originData.get(i);
			final Number keyNum = item.getX();
			final double dv = keyNum.doubleValue();
			if (dv < min) {
				min = dv;
			}
		}
		return min;
	}

	private double findMaximumOfOriginData(final DataSeries originData) {
		// there is no way to handle this!
		if (originData == null) {
			return Double.NaN;
		}
		// TODO max and min value should probably get stored in the chart and
		// iterate through the data only if it changed
		double max =  -1e99;

		for (int i = 0; i < originData.size(); ++i) {
			final DataSeriesItem item = originData.get(i);
			final Number keyNum = item.getX();
			final double dv = keyNum.doubleValue();
			if (dv > max) {
				max = dv;
			}
		}
		return max;
	}

	/**
	 * forwards clicks on the navigation buttons to the callback
	 */
	@Override
	public void buttonClick(final Button.ClickEvent event) {
		final Object o = event.getButton().getData();
		// Other buttons may share this listener; only those carrying a NavigateMeasurement are
		// forwarded, and nothing happens without a callback.
		if (o instanceof NavigateMeasurement && callback != null) {
			final NavigateMeasurement nm = (NavigateMeasurement) o;
			callback.measurementsNavigated(this, nm.getMeasurementsNavigated());
		}
	}

	/**
	 * highlights the given values on the x axis in a plot line
	 * 
	 * @param id
	 *            the plotlineId to change, will be created if its not available
	 * @param values
	 *            the values to display in the marker (x value determines where
	 *            it will be set)
	 * @param format
	 *            the number format
	 */
	@Override
	public void highlightXAxisValues(final String id,
	    final List<HighlightedValue> values, final String format) {
		masterDetailChart.setXAxisHighlightedValues(id, values, format);
	}

	/**
	 * highlights the given values on the y axis
	 * 
	 * @param values
	 * 
	 */
	@Override
	public void highlightYAxisValues(final List<HighlightedValue> values) {
		masterDetailChart.setYAxisHighlightedValues(values);
	}

	/**
	 * adds a solid plotline with the given ovi to the diagram
	 * 
	 * @param ovi the origin value info
	 * @param label the label to display on top of the line
	 * @param color the color
	 * @param width the width
	 */
	public void addPlotLineSolid(OneValueInfo ovi, String id, String label,
			Color color, double width) {
		masterDetailChart.addPlotLineSolid(ovi, id, label, color, width);
	}

	/**
	 * adds a solid plotline with the given ovi to the diagram
	 * 
	 * @param ovi the origin value info
	 * @param label the label to display on top of the line
	 * @param color the color
	 * @param width the width
	 * @param zIndex 
	 */
	public void addPlotLineSolid(OneValueInfo ovi, String id, String label,
			Color color, double width, Number zIndex) {
		masterDetailChart.addPlotLineSolid(ovi, id, label, color, width, zIndex);
	}
	
	/**
	 * adds a dashed plotline with the given ovi to the diagram
	 * 
	 * @param ovi the origin value info
	 * @param label the label to display on top of the line
	 * @param color the color
	 * @param width the width
	 */
	public void addPlotLineDashed(OneValueInfo ovi, String id, String label,
			Color color, double width) {
		masterDetailChart.addPlotLineDashed(ovi, id, label, color, width);
	}
	
	/**
	 * removes the existing plot lines
	 */
	public void removeExistingPlotline(boolean xAxis, String id) {
		masterDetailChart.removeExistingPlotline(xAxis, id);
	}
	

	
	/**
	 * This sets the given plotlines to moveable
	 * 
	 * @param xaxis if this is on x axis or not
	 * @param updateLabel to update the label or not
	 * @param plotLines the id's that shall be added to the one moveable
	 */
	public void enableMoveablePlotlines(boolean xaxis, boolean updateLabel, String... plotLines) {
		masterDetailChart.enableMoveable(xaxis, updateLabel, plotLines);
	}
	
	/**
	 * unsets the moveable functionality from the plotlines
	 * 
	 * @param plotLines the ids that shall be set not anymore moveable
	 */
	public void disableMoveablePlotlines(String... plotLines) {
		masterDetailChart.disableMoveable(plotLines);
	}
	
	/**
	 * adds a plotlinemovedlistener to listen on plotlines
	 */
	public void addPlotlineMovedListener(PlotlineMovedListener listener) {
		this.masterDetailChart.addPlotlineMovedListener(listener);
	}
	
	/**
	 * removes a plotlinemovedlistener from listening
	 */
	public void removePlotlineMovedListener(PlotlineMovedListener listener) {
		this.masterDetailChart.removePlotlineMovedListener(listener);
	}

	/**
	 * sets all contained plot lines
	 * 
	 * @param markers
	 *            if an empty list, then all plot lines get removed
	 */
	public void plotLines(final List<ChartsMarker> markers) {
		masterDetailChart.setPlotLines(markers);
	}

	/**
	 * is called for every click on a point in a measurement.
	 */
	@Override
	public void onClick(final PointClickEvent event) {
		if (callback == null) {
			return;
		}
		// Clicks on series that do not map to a GraphContent are ignored.
		final GraphContent series = masterDetailChart.getSeriesID(event
		    .getSeries());
		if (series == null) {
			return;
		}
		masterDetailChart.getXValue(series, event.getX());
	}
	
	/**
	 * for determining if anything will be displayed
	 * 
	 * @return if the chart is empty
	 */
	public boolean isEmpty() {
		return masterDetailChart.isEmpty();
	}

	/**
	 * sets the content to display
	 * 
	 * @param content
	 */
	@Override
	public synchronized void setGraphContent(final List<GraphContent> content) {
		// The flag marks the update as server-driven, so measurementsNavigated does not report the
		// resulting selection change back to the callback as a user choice.
		serverSideChange = true;
		// Content set before initGUI is dropped, as there is no chart to receive it.
		if (masterDetailChart != null) {
			masterDetailChart.setCurrentContent(content);
		}
		serverSideChange = false;
	}

	/**
	 * update the detail chart type
	 * 
	 * @param detailType
	 *            the new detailType to use
	 */
	public void setDetailType(final ChartType detailType) {
		this.detailType = detailType;
		masterDetailChart.setDetailChartType(detailType);
	}

	public ChartType getDetailType() {
		return detailType;
	}

	@Override
	public void measurementsNavigated(final Object source, final double minSelection,
	    final double maxSelection) {
		// Selection changes caused by setGraphContent are ignored; only user selections become a
		// Timespan sent to the callback.
		if (!serverSideChange) {
			// Converts the chart x positions of the selection into dates for the callback, e.g.
			// the left and right selection edges become start and end of the Timespan.
			final Timespan ts = new Timespan(
			    masterDetailChart.getXValueAsDate(minSelection),
			    masterDetailChart.getXValueAsDate(maxSelection));
			if (callback != null && !serverSideChange) {
				callback.measurementsSelected(this, ts);
			}
		}
	}

	public void clear() {
		// Passes null as content, clearing the chart without touching the other settings.
		setGraphContent(null);
	}
	
	/**
	 * used to select items
	 * 
	 * @param seriesID
	 *            the series to select items in
	 * @param set
	 *            the indices to select
	 */
	public void selectSeriesItems(final String seriesID,
	    final Collection<Integer> set) {
		masterDetailChart.selectSeriesItems(seriesID, set);
	}

	/**
	 * removes all selections in a series
	 * 
	 * @param seriesID
	 */
	public void unselectAllItems(final String seriesID) {
		masterDetailChart.unselectAllItems(seriesID);
	}


	public void setPeaks(List<HighlightedValue> peaks, String format) {
		this.peaks = peaks;
		this.peakFormat = format;
	}

	public void plotMask(Mask mask) {
		masterDetailChart.plotMask(mask);
	}
	
	public void plotMasks(List<Mask> masks) {
		masterDetailChart.plotMasks(masks);
	}

	/**
	 * for setting the initial zoom
	 * @param min minimum of zoom range
	 * @param max maximum of zoom range
	 */
	@SuppressWarnings("unused")
	public void initZoom(Scalars.NumericQuantity min, Scalars.NumericQuantity max) {
		logger.debug("init zoom: " + chartId + ": " + min + " to " + max);
		masterDetailChart.initZoom(min, max);
	}

	/**
	 * for formatting the tooltip
	 * @param tooltip
	 */
	@SuppressWarnings("unused")
	public void setTooltipFormat(Tooltip tooltip) {
		this.masterDetailChart.formatTooltip(tooltip);
	}

	@SuppressWarnings("unused")
	public CustomChartMasterDetail getMasterDetailChart() {
		return masterDetailChart;
	}

	public String getGaugeUnitFormula() {
		return gaugeUnitFormula;
	}

	public boolean isTimeSeries() {
		return useNavigator;
	}
	
	/**
	 * Returns this so it can be chained after the constructor; it has to be called before initGUI
	 * to take effect.
	 */
	public SelsavelDataChart setXDimension(PropertyDimension dim, PropertyUnit dataUnit, PropertyUnit displayUnit) {
		xDim = dim;
		xDisplayUnit = displayUnit;
		xDataUnit = dataUnit;
		return this;
	}

	@SuppressWarnings("unused")
	public PropertyDimension getxDim() {
		return xDim;
	}

	@SuppressWarnings("unused")
	public PropertyUnit getxDataUnit() {
		return xDataUnit;
	}

	@SuppressWarnings("unused")
	public PropertyUnit getxDisplayUnit() {
		return xDisplayUnit;
	}

	@SuppressWarnings("unused")
	public String getChartId() {
		return chartId;
	}

	@Override
	protected void onMaximize() {
		logger.warn("TODO?!");
	}

	@Override
	protected void onDemaximize() {
		logger.warn("TODO?!");		
	}

	/**
	 * creates the ChartMarkerManager to create masks
	 * 
	 * @param markerProvider the provider for the markers
	 * @param showMasks if masks shall be available
	 * @param showCrestMarkers if crest item markers shall be available
	 * @param crestItems the crest item markers
	 * @return the created marker manager
	 */
	@SuppressWarnings("unused")
	public ChartMarkerManager addMarkerManager(MarkerProvider markerProvider,
			boolean showMasks, boolean showCrestMarkers, MarkerType[] crestItems) {
		// Replaces any earlier manager; it must be added before initGUI for its UI to be
		// initialised there.
		cmm = new ChartMarkerManager(this, markerProvider, showMasks, showCrestMarkers, crestItems);
		return cmm;
	}

	@SuppressWarnings("unused")
	public LinkedHashMap<String, String> getDiagramInfos() {
		return diagramInfos;
	}

	/**
	 * sets the information shown in the diagram info window
	 * 
	 * @param diagramInfos
	 */
	public void setDiagramInfos(LinkedHashMap<String, String> diagramInfos) {
		this.diagramInfos = diagramInfos;
	}

	/**
	 * removes all highlighted values except for those present in keep
	 * 
	 * @param keep the highlights to keep
	 * @return the removed highlights
	 */
	@SuppressWarnings("unused")
	public Set<String> retainHighlights(Set<String> keep) {
		if (masterDetailChart != null) {
			return masterDetailChart.retainHighlights(keep);
		}
		// Before initGUI there are no highlights, so nothing is reported as removed.
		return Collections.emptySet();
	}

	/**
	 * get charts marker manager
	 * 
	 * @return marker manager
	 */
	public ChartMarkerManager getChartMarkerManager() {
		return cmm;
	}

	/**
	 * scale min and max of y axes
	 * 
	 * @param min min val or null, if unchanged
	 * @param max max val or null, if unchanged
	 */
	@SuppressWarnings("unused")
	public void scaleAllYaxis(Number min, Number max) {
		if (masterDetailChart != null) {
			if (min != null) {
				masterDetailChart.setYaxisMin(min);
			}
			if (max != null) {
				masterDetailChart.setYaxisMax(max);
			}
		} else {
			// Axis scaling needs the built chart, so calling this before initGUI is treated as a
			// usage error, as in the two methods below.
			throw new IllegalStateException();
		}
	}

	/**
	 * turn visibility on or off for all yAxes
	 * 
	 * @param visible boolean if yaxes should be turned on or off
	 */
	public void setAllYAxisVisible(boolean visible) {
		if (masterDetailChart != null) {
			masterDetailChart.setAllYAxisVisible(visible);
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Sets the axis titles of an orbit chart.
	 * 
	 * @param titles the title text for each axis
	 */
	public void setOrbitAxisTitles(Map<OneValueInfo.Axis, String> titles) {
		if (masterDetailChart != null) {
			masterDetailChart.updateAxisTitles(titles);
		} else {
			throw new IllegalStateException();
		}
	}

	@SuppressWarnings("unused")
	public boolean isLegendEnabled() {
		return legendEnabled;
	}

	@SuppressWarnings("unused")
	public SelsavelChartCallback getCallback() {
		return callback;
	}

	@SuppressWarnings("unused")
	public MeasurementSelectorStyle getShowMeasurementSelector() {
		return showMeasurementSelector;
	}

	@SuppressWarnings("unused")
	public boolean isShowInfoButton() {
		return showInfoButton;
	}

	@SuppressWarnings("unused")
	public boolean isTrend() {
		return isTrend;
	}

	@SuppressWarnings("unused")
	public boolean isRotFreq() {
		return isRotFreq;
	}

	@SuppressWarnings("unused")
	public boolean isOrbit() {
		return isOrbit;
	}

	@SuppressWarnings("unused")
	public boolean isDynTrend() {
		return isDynTrend;
	}

	/**
	 * adds a custom component to the header
	 * @param component the component to be added
	 */
	@SuppressWarnings("unused")
	public void registerHeaderElement(Component component) {
		// Same placement rule as the built-in header buttons: before the last header component.
		addHeaderElement(component, getComponentCount() - 1);
	}
}
