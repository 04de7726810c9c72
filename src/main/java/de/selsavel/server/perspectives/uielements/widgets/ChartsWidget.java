/*
 * Panel view that shows one line chart and connects it to a ChartsWidgetConnector whose class name
 * comes from its ChartConfiguration. configure stores the configuration and builds the connector
 * by reflection, handing it the user interaction controller, the chart and the chart id. initGUI
 * places the same chart into a full-size layout and subscribes to asset changes. initChart creates
 * the chart lazily, so whichever of configure or initGUI runs first creates it and the other
 * reuses it. When the asset changes, the chart is emptied if no asset is selected; otherwise the
 * connector is asked to update with an empty KPI list.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.ui.MenuBar;

import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.Timespan;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.impl.SelsavelDataChart;
import de.selsavel.server.perspectives.uielements.interfaces.impl.DefaultSelsavelChartCallback;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.viritin.MSize;
import org.vaadin.viritin.layouts.MVerticalLayout;

/**
 * Panel that hosts one SelsavelDataChart and hands it to a connector class named in the view
 * configuration.
 */
public class ChartsWidget extends AbstractView<ChartsWidget.ChartConfiguration> {
	/**
	 * Both fields are read only inside this class, by createConnector, as the connector class name
	 * and the id handed to the connector.
	 */
	public static final class ChartConfiguration implements ViewConfiguration {
		private String oonnectorClass;
		private String chartId;
	}

	private static final long serialVersionUID = -7426951609254822845L;
	private static final Logger logger = LoggerFactory.getLogger(ChartsWidget.class);


	private SelsavelDataChart chart;
	private ChartConfiguration config;
	private ChartsWidgetConnector connector;

	public ChartsWidget(AbstractPerspective parent, final UserInteractionController diagController) {
		super(parent, diagController, "panel.caption.chartswidget", AbstractUIElement.MaximizeButton.BORDERLESS);
	}

	@Override
	public void configure(final ChartConfiguration config) {
		this.config = config;
		createConnector();
	}

	@SuppressWarnings("unchecked")
	private final boolean createConnector() {
		try {
			// The connector class is loaded by name and must offer a public constructor taking
			// (UserInteractionController, SelsavelDataChart, String); otherwise the error is logged
			// and connector stays null.
			final Class<ChartsWidgetConnector> clazz = (Class<ChartsWidgetConnector>) Class.forName(config.oonnectorClass);
			Constructor<ChartsWidgetConnector> constructor = clazz.getConstructor(UserInteractionController.class, SelsavelDataChart.class, String.class);
			// An exception thrown by the connector's own constructor arrives wrapped in
			// InvocationTargetException and is logged by the catch below.
			connector = constructor.newInstance(uiController, initChart(), config.chartId);
			return true;

		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			logger.error("Error creating connector {}", config.chartId, e);
		}
		return true;
	}

	@Override
	protected void initGUI(MenuBar.MenuItem menuParent) {
		MVerticalLayout chartsLayout = new MVerticalLayout(initChart()).withSize(MSize.FULL_SIZE).withMargin(false).withSpacing(false);
		setSizeFull();
		setContent(chartsLayout);

		addUiControllerListener(UserInteractionController.InteractionControlMessage.CurrentAssetChanged, this::assetChanged);
	}

	@Override
	public Class<ChartConfiguration> getConfigurationClass() {
		return ChartConfiguration.class;
	}

	private void assetChanged(final UserInteractionController.InteractionControlMessage msg) {
		// chart is already set on this path, because initGUI creates it before registering this
		// listener.
		if (!uiController.getCurrentAsset().isPresent()) {
			// With no asset selected, all series are cleared and the detail chart is redrawn so
			// data from the previous asset disappears.
			prepareChart().setSeries(Collections.emptyList());
			chart.getMasterDetailChart().detailChart().drawChart();
			return;
		}
		connector.updateKpis(Collections.emptyList());

	}



	private Configuration prepareChart() {
		// Hides the legend and clears the zoom type on the master-detail chart's configuration,
		// then returns that same configuration so the caller can keep editing it.
		Configuration conf = chart.getMasterDetailChart().getConf();
		conf.getLegend().setEnabled(false);
		conf.getChart().setZoomType(null);
		return conf;
	}

	private SelsavelDataChart initChart() {
		// Creating the chart lazily keeps a single chart per widget, however often this method is
		// called.
		if (chart != null) {
			return chart;
		}
		chart = new SelsavelDataChart(ChartType.LINE, "Test-chart", new SelsavelChartCallbackImpl(), null, SelsavelDataChart.MeasurementSelectorStyle.NONE, false, true, true, false, false, false);
		chart.setSizeFull();
		return chart;
	}

	private class SelsavelChartCallbackImpl extends DefaultSelsavelChartCallback {

		@Override
		public void measurementsSelected(Object source, Timespan selectedTimespan) {

		}

		@Override
		public void dataPointClicked(Object source, String seriesID, int index, GenericDataPoint<?, ? extends Number> dataPoint) {
		}
	}
}
