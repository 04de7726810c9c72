/*
 * Builds label/value Vaadin grids and fills them with status, asset and diagram details. The
 * create methods return two-column, headerless, non-selectable grids with fixed ids. The generate
 * methods replace those grids' items using the UserInteractionController's current asset, project,
 * recording and channels, plus asset properties read through the AssetService. The
 * controller-based methods fill a grid only when an asset is current (asset info also needs
 * nodeSelected); otherwise they just refresh the existing items. Bearing damage and fault states
 * are also mapped to Recommendation values.
 */
package de.selsavel.server.logic.tablefillers;

import com.vaadin.ui.Grid;

import de.selsavel.server.SpringContext;
import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.dao.ComponentConfigDao;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BearingConfigEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.services.AssetService;
import de.selsavel.server.data.types.beans.DiagramInfoBean;
import de.selsavel.server.data.types.beans.KeyValueBean;
import de.selsavel.server.data.types.beans.StatusInfoBean;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingDamageState;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingFaultState;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.Recommendation;
import de.selsavel.server.logic.kpi.CalculatorException;
import de.selsavel.server.logic.kpi.KpiRunContext;
import de.selsavel.server.logic.type.RotationalSpeedClass;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.ScalarValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class to create and fill grids, which show information related to the content
 * of the asset tree table.
 * 
 *
 */
public class GridFiller {
	/**
	 * Used only to log a CalculatorException raised while the rotational speed class is being
	 * computed.
	 */
	private static Logger logger = LoggerFactory.getLogger(GridFiller.class);

	/**
	 * Turns keys and PropertyValue constants into the display text used for row labels.
	 */
	protected final UiTranslator trans = new UiTranslator();

	/**
	 * Resolved from the Spring context when the GridFiller is constructed, then reused for every
	 * property lookup.
	 */
	private final AssetService assetService = SpringContext.getBean(AssetService.class);

	public GridFiller() {
		// empty constructor
	}

	/**
	 * Creates a {@link Grid} with the current project configuration's name and status in its
	 * columns.
	 *
	 * @return the {@link Grid}
	 */
	public final Grid<StatusInfoBean> createStatusGrid() {
		// The first column shows the label and the second the value; with headers hidden, each row
		// reads as a label/value pair.
		Grid<StatusInfoBean> grid = new Grid<>();
		grid.setId("statusgrid");
		grid.setSizeFull();
		grid.addColumn(StatusInfoBean::getName);
		grid.addColumn(StatusInfoBean::getStatus);
		grid.setHeaderVisible(false);
		grid.setSelectionMode(Grid.SelectionMode.NONE);
		return grid;
	}
	
	/**
	 * Creates a {@link Grid} with the current asset's name and status in its
	 * columns.
	 *
	 * @return the {@link Grid}
	 */
	public final Grid<StatusInfoBean> createAssetGrid() {
		// Built exactly like the status grid; only the id differs.
		Grid<StatusInfoBean> grid = new Grid<>();
		grid.setId("assetgrid");
		grid.setSizeFull();
		grid.addColumn(StatusInfoBean::getName);
		grid.addColumn(StatusInfoBean::getStatus);
		grid.setHeaderVisible(false);
		grid.setSelectionMode(Grid.SelectionMode.NONE);
		return grid;
	}

	/**
	 * Creates a {@link Grid} with the current diagram's name (option) and type.
	 *
	 * @return the {@link Grid}
	 */
	public final Grid<DiagramInfoBean> createDiagramInfoGrid() {
		Grid<DiagramInfoBean> grid = new Grid<>();
		grid.setId("diagraminfogrid");
		grid.setSizeFull();
		grid.addColumn(DiagramInfoBean::getOption);
		grid.addColumn(DiagramInfoBean::getType);
		grid.setHeaderVisible(false);
		grid.setSelectionMode(Grid.SelectionMode.NONE);
		return grid;
	}
	
	/**
	 * Fills the grid contents with the current asset's status information if an
	 * asset is selected, otherwise only refreshes the grid.
	 * 
	 */
	public final void generateStatusInfo(Grid<StatusInfoBean> grid , UserInteractionController diagController ) {
		// This check is the precondition for generateAssetStatusInfo, which calls get() on the
		// current asset without testing it.
		if (diagController.getCurrentAsset().isPresent()) {
			generateAssetStatusInfo(grid, diagController);
		} else {
			// refreshAll re-reads the items the grid already has, so the previous rows stay
			// visible rather than being cleared.
			grid.getDataProvider().refreshAll();
		}
	}

	final public void generateAssetInfo(Grid<StatusInfoBean> grid , UserInteractionController diagController, boolean nodeSelected) {
		Optional<AssetEntity> optAsset = diagController.getCurrentAsset();
		// Both conditions are required; a current asset alone is not enough when nodeSelected is
		// false.
		if (nodeSelected && optAsset.isPresent()) {
			generateAssetInfo(grid, optAsset.get(), diagController.getCurrentProject().getProjectConfiguration(), diagController.getCurrentUserRecording());
		} else {
			grid.getDataProvider().refreshAll();
		}
	}
	
	/**
	 * Rows come out in a fixed order: Name first, then HasMaintainer, then FixationAngle. A
	 * property with no value gets no row, so the grid ends up with one to three rows.
	 */
	public void generateAssetInfo(Grid<StatusInfoBean> grid, AssetEntity asset,  ConfigurationSet configSet, Optional<RecordingMetaDataEntity> optRecording ) {
		List<PropertyValue> propertiesToDisplay = new ArrayList<>();
		propertiesToDisplay.add(PropertyValue.HasMaintainer);
		propertiesToDisplay.add(PropertyValue.FixationAngle);
		
		List<StatusInfoBean> assetInfos = new ArrayList<>();
		assetInfos.add(new StatusInfoBean("Name", asset.getDefaultName()));

		// fill the grid's contents
		propertiesToDisplay.forEach(pv -> {
			// Values are looked up by the ids of both the configuration set and the asset.
			Stream<ScalarValue<String>> resStream = assetService.getStringParameters(EntityId.of(configSet), EntityId.of(asset), pv);
		
			// If the stream yields several values, findAny shows any one of them, not necessarily
			// the first.
			Optional<ScalarValue<String>> res = resStream.findAny();
			if(res.isPresent()) {
				// String.valueOf turns a null value into the text "null" instead of throwing.
				String s = String.valueOf( res.get().get());
				assetInfos.add( new StatusInfoBean( trans.text(pv) , s ));	
			}
		});
		grid.setItems(assetInfos);
		// Widths are recalculated between the two scrolls, so the grid ends up showing its first
		// row.
		grid.scrollToEnd();
		grid.recalculateColumnWidths();
		grid.scrollToStart();
	}

	/**
	 * A null map gives an empty grid. LinkedHashMap keeps insertion order, so the rows follow the
	 * order in which entries were added.
	 */
	final public void generateDiagramInfo(Grid<DiagramInfoBean> grid, LinkedHashMap<String,String> content ) {
		List<DiagramInfoBean> diagramInfos = new ArrayList<>();
		if (content != null) {
			for (Map.Entry<String, String> e : content.entrySet()) {
				diagramInfos.add( new DiagramInfoBean(e.getKey(), e.getValue()) );
			}
		}
		grid.setItems(diagramInfos);
	}
	
	private String addString(String basis, String extension) {
		if (extension != null && !extension.isEmpty()) {
			if (basis.endsWith("(")) {
				return basis + extension;
			} else {
				return basis + ", " + extension;
			}
		} else {
			return basis;
		}
	}

	/**
	 * Creates and returns a recommendation based on the bearing damage result for
	 * the grids used by {@link GridFiller}.
	 * 
	 * @return Recommendation
	 */
	public Recommendation getRecommendation(BearingDamageState bearingResult) {
		// A null bearingResult throws NullPointerException at the switch; any constant not listed
		// yields null.
		switch (bearingResult) {
		case Undamaged:
			return Recommendation.Undamaged;
		case Appearance:
			return Recommendation.Appearance;
		case Growth:
			return Recommendation.Growth;
		case Transition:
			return Recommendation.Transition;
		case EndStage:
			return Recommendation.EndStage;
		default:
			return null;
		}
	}

	/**
	 * Creates and returns a recommendation based on the bearing fault result for
	 * the grids used by {@link GridFiller}.
	 * 
	 * @return Recommendation
	 */
	public Recommendation getRecommendation(BearingFaultState bearingResult) {
		// The states map in severity order, but ShortTerm jumps to EndStage. No fault state
		// produces Transition, and unlisted constants yield null.
		switch (bearingResult) {
		case WithoutFaultFeatures:
			return Recommendation.Undamaged;
		case BearingFaultLongTerm:
			return Recommendation.Appearance;
		case BearingFaultMediumTerm:
			return Recommendation.Growth;
		case BearingFaultShortTerm:
			return Recommendation.EndStage;
		default:
			return null;
		}
	}

	/**
	 * Fills the status grid with StatusInfoBeans, for the case that an asset is
	 * selected in the tree table.
	 * 
	 * @param grid the grid to fill
	 * @param diagController the controller from which information is extracted
	 */
	public void generateAssetStatusInfo(Grid<StatusInfoBean> grid, UserInteractionController diagController) {

		// Throws NoSuchElementException when no asset is current; generateStatusInfo checks this
		// before calling.
		AssetEntity asset = diagController.getCurrentAsset().get();
		
		// These two flags decide which rows appear. A measurement location gets Messtechnik,
		// per-channel and sample-rate rows; a DO gets bearing type and speed class; an asset that
		// is neither gets only the project name.
		boolean selectedDO = asset.isA(EntityType.getDOs());
		boolean selectedMP = asset.isA(EntityType.FixedEntityType.MeasurementLocation);
		CustomerProject project = diagController.getCurrentProject();
		diagController.getCurrentDiagnosisObjectType();

		List<StatusInfoBean> statusInfos = new ArrayList<>();

		if (!selectedDO && !selectedMP) {
			statusInfos.add(new StatusInfoBean("Projektname", project.getName()));
		}

		if(selectedMP){
			statusInfos.add(new StatusInfoBean("Messtechnik", ""));
		}
		
		if (selectedDO && asset.isA(EntityType.FixedEntityType.Bearing)) {

			// Loads the bearing configuration in the asset's realm; when none is found, the row
			// shows the translated "notavailable" text instead.
			Optional<BearingConfigEntity> bConf = DAOs.with(ComponentConfigDao.class, asset.getRealm(), dao->dao.getBearingConfig(asset));
			if (bConf.isPresent()) {
				statusInfos.add(new StatusInfoBean(trans.text("bearing.type"), bConf.get().getIdentifier()));
			}  else {
				statusInfos.add(new StatusInfoBean(trans.text("bearing.type"), trans.text("notavailable")));
			}
		}

		if (selectedDO && diagController.getCurrentUserRecording().isPresent()) {
			try {
				// When configure returns null, no speed-class row is added and no exception is
				// raised.
				KpiRunContext runContext = diagController.getKpiEnvironment().configure();
				if(runContext!=null) {
					// The recording is set before initialize, and the result is read only after
					// initialize has run.
					runContext.setParameter("currentRecording", diagController.getCurrentUserRecording().get());
					runContext.initialize();

					// A null result is shown as "-".
					RotationalSpeedClass rsc = (RotationalSpeedClass) runContext.getResult("speedClass");
					statusInfos.add(
							new StatusInfoBean(trans.text("RotationalSpeedClass"), rsc != null ? rsc.toString() : "-"));
				}
			} catch (CalculatorException e) {
				// Logging here means only the speed-class row is lost; the remaining rows are
				// still built and set on the grid.
				logger.error("error", e);
			}
		}

		// The LinkedHashSet drops duplicate rates but keeps first-seen order. For example,
		// channels at 1000.0, 1000.0 and 500.0 produce "1000.0 Hz, 500.0 Hz".
		Set<Double> sampleRates = new LinkedHashSet<>();
		for (SignalMetaDataEntity smde : diagController.getAvailableChannels()) {
			sampleRates.add(smde.getSampleRate());
		}
		String s = "";
		for (Double d : sampleRates) {
			if (s.length() > 0) {
				s += ", ";
			}
			s += d + " Hz";
		}
		
		if (selectedMP) { // shows sample rate only for selected measurement points
			// Each channel adds a Kanal row and an Einheit row in turn. A null name becomes "-".
			for (SignalMetaDataEntity smde : diagController.getAvailableChannels()) {
				String name = smde.getChannelName();
				if ( name == null) {
					name = "-";
				}
				// Only the final formula is null-checked; a null or empty formula becomes
				// "einheitenlos".
				String unit = smde.getSensorPropertyValue().getProperty().getRangeUnit().getFormula();
				
				if (unit == null || unit.isEmpty()) {
					unit = "einheitenlos";
				}
				statusInfos.add(new StatusInfoBean("Kanal", name));
				statusInfos.add(new StatusInfoBean("Einheit", unit));
			}
			// The plural label is used only for two or more distinct rates; with no channels, the
			// label stays singular and the value is empty.
			statusInfos.add(new StatusInfoBean(sampleRates.size() > 1 ? "Abtastraten" : "Abtastrate", s));
		}
		
		
		grid.setItems(statusInfos);
		grid.scrollToEnd();
		grid.recalculateColumnWidths();
		grid.scrollToStart();
	}

	
	/**
	 * Wraps the value in a KeyValueBean whose key is the translated text of key.
	 */
	public <T> KeyValueBean<T> get(String key, T value){
		return new KeyValueBean<T>(trans.text(key), value);
	}
}
