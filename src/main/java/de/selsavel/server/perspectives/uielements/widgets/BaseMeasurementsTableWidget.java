/*
 * Shows the current asset's recordings as a single-select grid with a time column and one column
 * per configured KPI. Data flows from the controller's recording stream through toBean. toBean
 * reads each active KPI from the shared KPI view into a MeasurementTableBean. refreshTable then
 * hands the stream to the grid inside uiAccess and rebuilds the columns. initGUI builds the grid,
 * fills it once and subscribes to asset and recording changes, and each change reloads the whole
 * table.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.data.provider.DataProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Grid;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.components.grid.HeaderRow;

import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.logic.kpi.view.BaseKpiView;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelGridContextMenu;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.DateTools;

@StyleSheet("measurements_table.css")
public abstract class BaseMeasurementsTableWidget extends AbstractView<BaseMeasurementsTableWidget.Configuration> implements SelsavelGridContextMenu<BaseMeasurementsTableWidget.MeasurementTableBean>{
	
	
	private static final long serialVersionUID = -2728988459635802656L;

	private static final Logger logger = LoggerFactory.getLogger(BaseMeasurementsTableWidget.class);

	/**
	 * Created in initGUI and null before it.
	 */
	public Grid<MeasurementTableBean> measurementsTable;

	public BaseMeasurementsTableWidget(AbstractPerspective parent, UserInteractionController diagController, String title) {
		super(parent, diagController, title ,AbstractUIElement.MaximizeButton.BORDERLESS);
		
	}
	

	/**
	 * Stores the configuration. initGUI reads its KPI list and screenshot flag, so it must already
	 * be set when the GUI is built.
	 */
	@Override
	public void configure(Configuration c) {
		configuration = c;
	}

	
	@Override
	protected void initGUI(MenuBar.MenuItem menuParent) {
		setSizeFull();
		// The element's own menu is shown as a vertical ellipsis.
		menuParent.setIcon(VaadinIcons.ELLIPSIS_DOTS_V);
		menuParent.setStyleName("contextMenu");
		
		measurementsTable = new Grid<>();
		measurementsTable.setSizeFull();

		buildMeasurementTable();
		
		measurementsTable.setSelectionMode(Grid.SelectionMode.SINGLE);
		// Forwards the first selected bean as an Optional. After a deselection the Optional is
		// empty.
		measurementsTable.addSelectionListener(event ->{ onMeasurementSelected(event.getFirstSelectedItem());});
				
		// Fills the table once at startup. The null message is harmless because the handlers
		// ignore it.
		onUpdateAsset(null);
		addControllerListener(UserInteractionController.InteractionControlMessage.CurrentAssetChanged, this::onUpdateAsset);
		addControllerListener(UserInteractionController.InteractionControlMessage.AvailableRecordingsChanged, this::onUpdateRecordings);
		
		setContent(measurementsTable);
		setScreenshotVisible(configuration.enableScreenshot);
	}
	

	

	/**
	 * Removes every column first, so repeated calls on each refresh never stack duplicate columns.
	 * The time column comes first, then the KPI columns.
	 */
	protected synchronized void buildMeasurementTable() {
		
		measurementsTable.removeAllColumns();		
		/* Columns
		 * - DateTime (formatted)
		 * - one per active KPI
		 */
		measurementsTable
				.addColumn(bean -> {
					return DateTools.formatClientShortDateTime(bean.getRecording().getRecordingDateTime());
				})
				.setCaption(translator.text("asset.measurements.headers.time"));
		
		addActiveKpiColumns();
		
		// KPI header cells are found by the column ids set in addActiveKpiColumns, and setHtml
		// lets getColumnName return markup. The time column has no id and keeps its caption.
		HeaderRow headerRow = measurementsTable.getHeaderRow(0);
		getActiveKpis().forEach(name -> headerRow.getCell(name).setHtml(getColumnName(name)) );
				
			
	}


	protected void addActiveKpiColumns() {
		// The separator is forced to '.' whatever the default locale is.
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		// One decimal and no forced leading zero: 12.34 gives "12.3" and 0.5 gives ".5".
		DecimalFormat format = new DecimalFormat("#.0", decimalFormatSymbols);
		
		getActiveKpis().forEach(kpiId -> {
			measurementsTable.addColumn(bean -> {
				if(Objects.nonNull(bean.getKpis().get(kpiId))) {
					double val = bean.getKpis().get(kpiId);
					return format.format(val);
				}
				// A bean without a value for this KPI shows an empty cell.
				return null;
			})
			.setId(kpiId)
			.setCaption(getColumnName(kpiId));
		});
		
	}
	
	/**
	 * Deselects the bean first if it is selected, then asks the controller to remove its recording
	 * and shows an info notice with the recording name.
	 */
	protected void deleteMeasurement(MeasurementTableBean bean)
	{
		if(measurementsTable.getSelectedItems().contains(bean))
		{
			measurementsTable.deselect(bean);
		}
		uiController.removeMeasurement(bean.getRecording());
		Notify.info(text("asset.measurements.notify.deleted"), bean.getRecording().getName());
	}
		
	
	/**
	 * Identity by default. Subclasses may return HTML, since the header uses setHtml.
	 */
	protected String getColumnName(String name) {
		return name;
	}

	
	/**
	 * Sets the recording on the shared KPI view and then reads each active KPI from it. Beans must
	 * therefore be built one at a time. Values that are absent or not Numbers get no map entry.
	 */
	protected MeasurementTableBean toBean(RecordingMetaDataEntity recording) {
		
		((BaseKpiView)kpiView).setRecording(recording);
		
		MeasurementTableBean bean = new MeasurementTableBean(recording);
		
		for(String kpi : getActiveKpis())
		{
			Number kpiVal = ((BaseKpiView)kpiView).getKpiValue(kpi, Number.class).orElse(null);
			if(kpiVal != null)
			{
				bean.addKpi(kpi, kpiVal.doubleValue());
			}
		}
		
		return bean;
	}

	
	/**
	 * Ignores the message and reloads every recording, just as a recording change does.
	 */
	protected void onUpdateAsset(UserInteractionController.InteractionControlMessage msg)
	{ 
		onUpdateRecordings(msg);
	}
	
	public void onUpdateRecordings(UserInteractionController.InteractionControlMessage msg)
	{
		// Without a current asset an empty stream clears the table.
		if(uiController.getCurrentAsset().isPresent())
		{
			refreshTable(uiController.streamAssetRecordings()
					.map(this::toBean));
		}
		else
		{
			refreshTable(Stream.<MeasurementTableBean>empty());
		}
				
	}
	
	/**
	 * The stream is consumed once, inside uiAccess, when DataProvider.fromStream collects it.
	 * toBean therefore runs at that moment. The columns are rebuilt after the data is replaced.
	 */
	public synchronized void refreshTable(Stream<MeasurementTableBean> sorted) {
			
			uiAccess(() -> {
				measurementsTable.setDataProvider(DataProvider.fromStream(sorted));
				measurementsTable.getDataProvider().refreshAll();
				buildMeasurementTable();
			});
	}


	
	
	protected void onMeasurementSelected(Optional<MeasurementTableBean> optionalSelectedBean) {
		logger.error("now what...");
	}


	

	/**
	 * Returns the configured list itself. When it is empty, only the time column is shown.
	 */
	protected List<String> getActiveKpis() {
		return configuration.defaultSelectedKpis;
	}


	

	/**
	 * Bean for data table
	 */
	public static class MeasurementTableBean {

		
		/**
		 * Maps KPI id to value, holding only the KPIs that had a numeric value.
		 */
		private final Map<String, Double> kpis = new HashMap<>();
		
		boolean isActive;
		
		private RecordingMetaDataEntity recording;


		public MeasurementTableBean(RecordingMetaDataEntity recording)
		{
			// The recording is required because the time column and equality depend on it.
			Objects.requireNonNull(recording);
			this.isActive = false;
			this.recording = recording;

		}


		/**
		 * Overwrites any earlier value under the same name and returns the bean for chaining.
		 */
		public MeasurementTableBean addKpi(String name, double value) {
			kpis.put(name, value);
			return this;
		}


		/**
		 * A read-only view, so callers cannot change the bean's values.
		 */
		public Map<String, Double> getKpis() {
			return Collections.unmodifiableMap(kpis);
		}


		public RecordingMetaDataEntity getRecording() {
			return recording;
		}

		/**
		 * Equality uses the recording alone. A bean rebuilt on refresh therefore still matches the
		 * selected one, for example in deleteMeasurement's contains check.
		 */
		public boolean equals(Object o)
		{
			if (this == o) return true;
		    if (o == null) return false;
		    if (getClass() != o.getClass()) return false;
		    MeasurementTableBean that = (MeasurementTableBean) o;
		    return Objects.equals(this.recording, that.getRecording());		}

		public int hashCode(){
		    return Objects.hash(recording);
		}
		
	
	}


	@Override
	public Class<Configuration> getConfigurationClass() {
		return Configuration.class;
	}
	
	/**
	 * Defaults: no KPIs, so only the time column shows, and no screenshot.
	 */
	public static class Configuration implements ViewConfiguration{
		public final List<String> defaultSelectedKpis = new ArrayList<>();
		public int maxSelectableKpis = 3;
		public boolean enableScreenshot = false;
	}
	
}
