/*
 * Lists the current asset's recordings in a grid and lets the user mark recordings and disable
 * them. buildMeasurementTable defines the columns: recording time, one formatted column per active
 * KPI, sample rate, channel count, a selection checkbox, and a header cell holding a trash menu.
 * The recordings to disable are the union of the checkbox-marked beans and the grid's own
 * selection. disableItems marks each one disabled through AttributeDAO in the project's realm and
 * then tells listeners that the available recordings changed. refreshTable removes disabled
 * recordings before the base class shows the rest, and selecting a row posts a recordings-changed
 * event.
 */
package de.selsavel.server.uielements.widgets;

import com.vaadin.data.provider.Query;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.components.grid.HeaderRow;
import com.vaadin.ui.renderers.HtmlRenderer;

import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.events.DiagnosisRecordingsChangedEvent;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.uielements.widgets.BaseMeasurementsTableWidget;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.server.utils.FormatUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.DateTools;

public class OrganizeRecordsWidget extends BaseMeasurementsTableWidget {

	private static final long serialVersionUID = 9079917239931025428L;
	
	private static final Logger logger = LoggerFactory.getLogger(OrganizeRecordsWidget.class);
	
	/**
	 * Created in buildMeasurementTable and used by refreshTable, so the table must be built before
	 * the first refresh.
	 */
	MenuBar.MenuItem menuDeleteButton;

	/**
	 * Beans ticked by checkbox, kept apart from the grid selection; membership depends on the
	 * bean's equals and hashCode.
	 */
	private final Set<MeasurementTableBean> selectedBeansList = new HashSet<>();

	public OrganizeRecordsWidget(final AbstractPerspective parent, final  UserInteractionController uiController) {
		// The caption uses the current asset's default name, or "-" when no asset is selected.
		super(parent,uiController,parent.title("widget.caption.organizerecords", uiController.getCurrentAsset().map(asset -> asset.getDefaultName()).orElse("-")));
	}
	
	@Override
	protected String getColumnName(final String name) {  
		// Only the first default KPI gets a real caption (duration); every other KPI column is
		// captioned "noname".
		if(name.equals(configuration.defaultSelectedKpis.get(0))) {
			return translator.text("organizerecords.grid.caption.duration");
		}
		return "noname";
	}
	
	@Override
	protected synchronized void buildMeasurementTable() {
		measurementsTable.removeAllColumns();
		measurementsTable.addColumn(
				item -> DateTools
						.formatClientShortDateTime(item.getRecording().getRecordingDateTime()),
				new HtmlRenderer()).setCaption(translator.text("asset.measurements.headers.time"));

		// The decimal separator is fixed to '.' whatever the locale. With the pattern "#.0" there
		// is one fractional digit and an optional integer part, so 12.345 becomes "12.3" and 0.5
		// becomes ".5".
		final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		final DecimalFormat format = new DecimalFormat("#.0", decimalFormatSymbols);
		getActiveKpis().forEach(name -> {
			measurementsTable.addColumn(
					item -> {
						final MeasurementTableBean bean = item;
						// A missing KPI value yields null, which leaves the cell empty instead of
						// showing a formatted zero.
						return Objects.nonNull(bean.getKpis().get(name)) ? format.format(bean.getKpis().get(name)) : null;
					}).setId(name).setCaption(getColumnName(name));
		});
		
		// The header cells are looked up by column id, which is the KPI name, and set as HTML with
		// the same caption.
		final HeaderRow headerRow = measurementsTable.getHeaderRow(0);
		getActiveKpis().forEach(name -> {
			headerRow.getCell(name).setHtml(getColumnName(name));
		});
		
		measurementsTable.addColumn(item -> {
			final MeasurementTableBean bean = item;
			// The highest sample rate is shown with the unit Hz, or the translated "na" text when
			// the recording has none.
			return Recordings.getMaxSampleRate(bean.getRecording())
				.map(n -> FormatUtil.formatValue(n.longValue(), "Hz"))
				.orElse(text("na"));
		}).setCaption(text("organizerecords.grid.caption.samplingrate"));	
		
		measurementsTable.addColumn(item -> {
			final MeasurementTableBean bean = item;
			return Recordings.getChannelCount(bean.getRecording());
		}).setCaption(text("organizerecords.grid.caption.channelcount"));	
		
		measurementsTable.addComponentColumn(item -> {
			final MeasurementTableBean bean = item;
			final CheckBox checkBox = new CheckBox();
			// Each render reads the checkbox state from selectedBeansList, which is why a toggle
			// triggers a full data refresh.
			checkBox.setValue(selectedBeansList.contains(bean));
			checkBox.addValueChangeListener(e -> {
				setItemSelectedByCheckbox(bean, checkBox.getValue());
			});
			return checkBox;
		}).setCaption(text("organizerecords.grid.caption.selection"));

        final MenuBar menu = new MenuBar();
        menu.setStyleName("borderless");

        // An extra column with empty cells exists only so its header cell can hold the trash menu.
        measurementsTable.getHeaderRow(0).getCell(measurementsTable.addColumn(event -> "")).setComponent(menu);

        menuDeleteButton = menu.addItem("",VaadinIcons.TRASH, selectedItem -> { disableAllSelectedItems();});
        
        // This listener follows only the grid's own selection; ticking checkboxes does not change
        // the trash item's state here.
        measurementsTable.addSelectionListener(e -> {
        	menuDeleteButton.setEnabled(! e.getAllSelectedItems().isEmpty());
        });
	}
	
	@Override
	public synchronized void refreshTable(final Stream<MeasurementTableBean> sorted) {
		// The filter's isRecordingDisabled calls run inside the DAOs.with callback. Collecting to
		// a list forces them to run there, before the base class receives the stream.
		DAOs.with(AttributeDAO.class, uiController.getCurrentProject().getRealm(), dao -> {
			final Stream<MeasurementTableBean> sortedStream = sorted.filter(
				bean -> ! dao.isRecordingDisabled(uiController.getCurrentProject(),bean.getRecording()));
			super.refreshTable(sortedStream.collect(Collectors.toList()).stream());
			return null;
		});
		// After a refresh, the trash item is enabled only if at least one row is left in the grid.
		menuDeleteButton.setEnabled(measurementsTable.getDataProvider().size(new Query<>()) > 0);
	}

	public void disableAllSelectedItems() {
		disableItems(getSelectedItems());
	}

	public synchronized void setItemSelectedByCheckbox(final MeasurementTableBean bean, final boolean isSelected) {
		if(isSelected) {
			selectedBeansList.add(bean);
		} else {
			selectedBeansList.remove(bean);
		}
		// The refresh is run through uiAccess so the checkbox column is re-rendered from the
		// updated set.
		this.uiAccess(() -> measurementsTable.getDataProvider().refreshAll());
	}	

	public Set<MeasurementTableBean> getSelectedItems() {
		// Merging into a set means a bean that is both ticked and grid-selected appears only once.
		return Stream
				.of(selectedBeansList, measurementsTable.getSelectedItems())
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}
	
	public void disableItems(final Set<MeasurementTableBean> beans) {
		// With nothing selected, only an info notification is shown and no DAO work is done.
		if(beans.size() > 0) {
			beans.forEach(bean -> {
					// Each bean is disabled in its own DAOs.with call against the current
					// project's realm.
					DAOs.with(AttributeDAO.class, uiController.getCurrentProject().getRealm(), dao -> {
						dao.setRecordingDisabled(uiController.getCurrentProject(), bean.getRecording());
						return null;
					});
			});
			// Listeners are notified once, after all the beans have been disabled, so dependent
			// views can reload the recording list.
			uiController.notifyListeners(UserInteractionController.InteractionControlMessage.AvailableRecordingsChanged);
			Notify.info("asset.measurements.menu.deleted",null);
		} else {
			Notify.info(text("asset.measurements.menu.selection.none"),null);
		}
	}

    @Override
    protected void onMeasurementSelected(final Optional<MeasurementTableBean> optionalSelectedBean) {
		// When the selection is cleared, the event is still posted, carrying an empty Optional.
		Optional<RecordingMetaDataEntity> optRmd = Optional.empty();
		if(optionalSelectedBean.isPresent()) {
			optRmd = Optional.of(optionalSelectedBean.get().getRecording());
		}									
		getSelsavelUI().post(new DiagnosisRecordingsChangedEvent(optRmd));
    }

}
