/*
 * Edits a list of per-channel parameter sets one channel at a time. A number field sets how many
 * channels are usable. The left and right buttons move a current index, and one shared channel
 * form is rebound to the set at that index. Before each move, the form is written into the current
 * set, and failures are only logged. The list grows with default sets when the count rises but is
 * trimmed only in writeValues, so lowering the count and raising it again keeps the earlier sets.
 * Each set's measurement location is checked against those found below the current asset once a
 * user interaction controller is set.
 */
package de.selsavel.server.uielements.importwizard.panel;

import com.vaadin.data.Binder;
import com.vaadin.data.BindingValidationStatus;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValidationException;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.converter.StringToIntegerConverter;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Setter;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.SpringContext;
import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.dataimport.parametersets.CSVImporterParameterSet;
import de.selsavel.server.data.dataimport.parametersets.ChannelParameterSet;
import de.selsavel.server.data.dataimport.parametersets.ChannelParameterSetGenerator;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.tools.NumberValidator;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A panel that allows to work with multiple channels
 */
public class MultipleChannelParametersPanel extends Panel implements ImporterPanel<CSVImporterParameterSet> {
	private static final long serialVersionUID = 9061373447768681067L;
	private static final Logger logger = LoggerFactory.getLogger(MultipleChannelParametersPanel.class);
	
	private static final UiTranslator t = new UiTranslator();
	
	/** layout for setting parameters */
	private final SingleChannelParametersComponent channelParameterLayout;
	
	/**
	 * Zero-based index into channelParameterSetList; the label shows it plus one.
	 */
	private int currentChannel = 0;
	/**
	 * Channel count chosen by the user. It can be smaller than the list size until
	 * reduceChannelParameterSets trims the list.
	 */
	private int usableChannels;
	
	/** channel selection button layout and channel parameter layout */
	VerticalLayout channelVerticalLayout;
	
	/** binds the number of channels to usableChannels */	
	private Binder<MultipleChannelParametersPanel> channelNumberBinder;
	
	/** shows the current channel */
	private Label currentChannelLabel;
	
	/** list of channel parameter sets */
	protected transient List<ChannelParameterSet> channelParameterSetList;
	
	/** buttons to navigate between channels */
	protected Button leftButton, rightButton;
	
	private transient UserInteractionController uiController;
	
	/**
	 * Looked up from the Spring context when the panel is built, so the context must already be
	 * running at that point.
	 */
	private AssetEntityTreeService treeService = SpringContext.getBean(AssetEntityTreeService.class);

	/** Constructor */
	public MultipleChannelParametersPanel() {
		// The vertical layout and the list must exist before addChannelSelection, which adds the
		// count and navigation rows. That puts them above the channel form added next.
		channelVerticalLayout = new VerticalLayout();
		channelParameterSetList = new ArrayList<>();
		addChannelSelection();

		channelParameterLayout = new SingleChannelParametersComponent();
		channelVerticalLayout.addComponent(channelParameterLayout);
		channelVerticalLayout.setComponentAlignment(channelParameterLayout, Alignment.TOP_CENTER);
		
		channelVerticalLayout.setMargin(true);
		channelVerticalLayout.setSpacing(true);
		setContent(channelVerticalLayout);
	}
	
	/**
	 * add a layout controlling which channel can be edited 
	 */
	protected void addChannelSelection() {
		// number of channels
		TextField channelNumber = new TextField(t.text("importWizard.ParametrizationForm.channel.number.caption"));
		channelNumber.setValue("1");
		// Only user edits are written. readBean sets this field programmatically, and without this
		// check that would call changeNumberOfChannels again. Invalid input is logged and leaves
		// the count unchanged.
		channelNumber.addValueChangeListener(vce -> {
			if (!vce.isUserOriginated())
				return;
			try {
				channelNumberBinder.writeBean(this);
			} catch (ValidationException e) {
				logger.error("Validation of channel number failed: {}", e.getMessage());
				e.printStackTrace();
			}
		});
		channelNumber.setWidthFull();
		
		// wrap it in a form layout
		FormLayout channelNumberLayout = new FormLayout();
		channelNumberLayout.addComponent(channelNumber);
		channelNumberLayout.setMargin(true);
		
		// now make the binding
		channelNumberBinder = new Binder<>();
		// The bean of this binder is the panel itself: it reads getNumberOfChannels and writes
		// through changeNumberOfChannels, with NumberValidator given the bounds 1 and 100. The
		// casts give the lambdas their target types.
		channelNumberBinder
				.forField(channelNumber).withConverter(new StringToIntegerConverter(t.text("importWizard.ParametrizationForm.warning.NotAnInteger")))
				.withValidator(new NumberValidator(1, true, 100, true))
				.bind((ValueProvider<MultipleChannelParametersPanel, Integer>) bean -> bean.getNumberOfChannels(), 
						(Setter<MultipleChannelParametersPanel, Integer>) (bean, value) -> bean.changeNumberOfChannels(value));

		// previous channel button
		leftButton = new Button(VaadinIcons.ARROW_LEFT);
		// Both buttons start disabled. changeNumberOfChannels enables them once the count is
		// known.
		leftButton.setEnabled(false);
		
		// current channel label
		currentChannelLabel = new Label(t.text("importWizard.ParametrizationForm.channel.selected.caption", currentChannel + 1));
		
		// next channel button
		rightButton = new Button(VaadinIcons.ARROW_RIGHT);
		rightButton.setEnabled(false);		
		
		// add click listeners to the buttons
		addLeftButtonClickListener();
		addRightButtonClickListener();
		
		// wrap the buttons and label in a layout
		HorizontalLayout channelSelectionLayout = new HorizontalLayout();
		channelSelectionLayout.addComponents(leftButton, currentChannelLabel, rightButton);

		// add to vertical layout
		channelVerticalLayout.addComponents(channelNumberLayout, channelSelectionLayout);
		channelVerticalLayout.setComponentAlignment(channelSelectionLayout, Alignment.MIDDLE_CENTER);
	}
	
	/**
	 * add a click listener for the left button to switch channels
	 */
	private void addLeftButtonClickListener() {
		leftButton.addClickListener(cl -> {
			// Saves the form into the current set before decrementing, then rebinds the form to
			// the previous set.
			if (currentChannel > 0) {
				saveChannelSettings();
				
				currentChannel--;
				makeChannelBinding();
				if (currentChannel == 0)
					leftButton.setEnabled(false);
				try {
					if (currentChannel < usableChannels - 1)
						rightButton.setEnabled(true);
				} catch (NumberFormatException e) {}				
			}
		});
	}
	
	/**
	 * add a click listener for the right button to switch channels
	 */
	private void addRightButtonClickListener() {
		rightButton.addClickListener(cl -> {
			// Example: with 3 usable channels and index 1, the index moves to 2; since 2 >= 2, the
			// right button is then disabled.
			if (currentChannel < usableChannels - 1) {
				saveChannelSettings();
				
				currentChannel++;
				makeChannelBinding();
				if (currentChannel > 0)
					leftButton.setEnabled(true);
				if (currentChannel >= usableChannels - 1)
					rightButton.setEnabled(false);
			}
		});
	}	
	
	/**
	 * updates the number of channels in this parameter set list
	 * 
	 * @param number
	 */
	public void changeNumberOfChannels(int number) {
		// Example: with 2 sets listed and number 4, two default sets are appended and their
		// locations are reconciled. With number 1 and index 2, the index drops to 0 and the form
		// is rebound. Lowering the count never removes sets here.
		usableChannels = number;
		// check if parameter set list needs to be bigger 
		int channelsToBeAdded = usableChannels - channelParameterSetList.size();

		if (channelsToBeAdded > 0) {
			for (int i = 0; i < channelsToBeAdded; i++)
				channelParameterSetList.add(ChannelParameterSetGenerator.createDefaultChannelParameterSet());
			
			updateMeasurementLocations();
			
		// or smaller
		} else if (channelsToBeAdded < 0 ) {
			// if currently selected channel is out of range, select the last channel
			if (currentChannel >= usableChannels) {
				currentChannel = usableChannels - 1;
				makeChannelBinding();
			}
		}
		
		// The button states are recomputed on every call from the index and the new count.
		leftButton.setEnabled(currentChannel > 0);
		rightButton.setEnabled(currentChannel < usableChannels - 1);
	}

	protected int getNumberOfChannels() {
		return usableChannels;
	}
	
	protected void makeChannelBinding() {
		currentChannelLabel.setValue(t.text("importWizard.ParametrizationForm.channel.selected.caption", currentChannel + 1));
		
		ChannelParameterSet parameterSet = getCurrentChannelParameterSet();

		channelParameterLayout.setChannelParameterSet(parameterSet);
	}
	
	protected ChannelParameterSet getCurrentChannelParameterSet() {
		// Expects the index to lie within the list. On an empty list, get(0) throws.
		if (channelParameterSetList == null)
			return null;
		else
			return channelParameterSetList.get(currentChannel);
	}
	
	public void setUserInteractionController(UserInteractionController uiController) {
		this.uiController = uiController;
		channelParameterLayout.setUserInteractionController(uiController);
		// Once a controller is available, the current asset can be read, so the locations of the
		// existing sets are reconciled right away.
		updateMeasurementLocations();
	}

	/**
	 * collects the measurement locations below the given asset
	 */
	private List<AssetEntity> generateMeasurementLocationDescendants(AssetEntity assetEntity) {
		// Uses the current project's configuration set to fetch every part and location below the
		// asset, then keeps only measurement locations. Without a controller, the result is empty.
		if (uiController != null) {
			EntityId<ConfigurationSet> configSetId = EntityId.of(uiController.getCurrentProject().getProjectConfiguration());
			return treeService.getPartAndLocationEntitiesTransitive(configSetId, EntityId.of(assetEntity)).stream()
					.filter(a -> a.isA(EntityType.FixedEntityType.MeasurementLocation))
					.collect(Collectors.toList());
		} else
			return Collections.emptyList();
	}
	
	private void updateMeasurementLocations() {
		if (uiController != null) {
			Optional<AssetEntity> currentAsset = uiController.getCurrentAsset();
			// Does nothing when there is no controller or no current asset.
			currentAsset.ifPresent(this::updateMeasurementLocations);
		}
	}
	
	/**
	 * @param asset
	 */
	public void updateMeasurementLocations(AssetEntity asset) {
		// first update the parameter layout
		channelParameterLayout.updateMeasurementLocations(asset);
		List<AssetEntity> descendants =  generateMeasurementLocationDescendants(asset);
		// then all the channels
		if (uiController != null) {
			// Without a controller, only the form is updated and the channel sets are left as they
			// are.
			for(ChannelParameterSet parameterSet : channelParameterSetList) {
				AssetEntity measurementLocation = parameterSet.getMeasurementLocation();
				// A set keeps its location only if that location is among the descendants.
				// Otherwise it gets the single descendant when exactly one exists, and null when
				// there are none or several.
				if (measurementLocation == null || !descendants.contains(measurementLocation)) {
					parameterSet.setMeasurementLocation(descendants.size() == 1 ? descendants.get(0) : null);
				}
			}
		}		
	}
	
	/**
	 * saves a channel's settings
	 */
	protected void saveChannelSettings() {
		try {
			// Binder's writeBean writes nothing when validation fails. A move still goes ahead,
			// and the invalid values are lost for that channel. Each failing field is logged with
			// its value and, for text fields, its caption.
			writeValues();
		} catch (ValidationException ex) {
			logger.error("Validation failed: {}", ex.getMessage());
			for (BindingValidationStatus<?> status : ex.getFieldValidationErrors()) {
				String infoString = status.getField() + " " + status.getField().getValue();
				if (status.getField() instanceof TextField)
					infoString += " " + ((TextField) status.getField()).getCaption();
				logger.error(infoString);
			}
		}
	}

	/** (non-Javadoc)
	 * @see de.selsavel.server.uielements.importwizard.panel.ImporterPanel#writeValues()
	 */
	@Override
	public void writeValues() throws ValidationException {
		// Trims the list to the usable count before the form writes into its bound set.
		reduceChannelParameterSets();
		channelParameterLayout.writeValues();
	}
	
	/** (non-Javadoc)
	 * @see de.selsavel.server.uielements.importwizard.panel.ImporterPanel#setParameterSet(de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet)
	 */
	@Override
	public void setParameterSet(CSVImporterParameterSet parameterSet) {
		// The list and the count are set first so readBean shows the matching count. Index 0 is
		// then bound, which needs a non-empty list. Because the count equals the list size,
		// changeNumberOfChannels here only refreshes the buttons.
		channelParameterSetList = parameterSet.getSourceChannelParametersAsList();
		usableChannels = channelParameterSetList.size();
		currentChannel = 0;
		channelNumberBinder.readBean(this);
		makeChannelBinding();
		changeNumberOfChannels(usableChannels);
	}
	
	/** (non-Javadoc)
	 * @see de.selsavel.server.uielements.importwizard.panel.ImporterPanel#addValueChangeListener(com.vaadin.data.HasValue.ValueChangeListener)
	 */
	@Override
	public List<Registration> addValueChangeListener(HasValue.ValueChangeListener<Boolean> listener) {
		// Only changes in the shared channel form reach the listener; the channel count field is
		// not covered.
		return channelParameterLayout.addValueChangeListener(listener);
	}
	
	public List<Registration> addButtonClickListener(Button.ClickListener listener) {
		// Lets callers react to channel navigation in addition to the internal listeners.
		return List.of(leftButton.addClickListener(listener), rightButton.addClickListener(listener));
	}
	
	public void reduceChannelParameterSets() {
		// subList().clear() removes the tail in place. For example, with 5 sets and 3 usable
		// channels, the sets at indices 3 and 4 are dropped.
		if (channelParameterSetList.size() > usableChannels)
			channelParameterSetList.subList(usableChannels, channelParameterSetList.size()).clear();
	}
	
	@Override
	public boolean isValidationOk() {
		// Reflects only the set shown in the form, not the other channels.
		return channelParameterLayout.isValidationOk();
	}

	@Override
	public FormLayout getLayout() {
		// Exposes the shared channel form, not the count and navigation rows above it.
		return channelParameterLayout.getFormLayout();
	}	

	public SingleChannelParametersComponent getParametersLayout() {
		return channelParameterLayout;
	}

	public List<ChannelParameterSet> getChannelParameterSetList() {
		return channelParameterSetList;
	}
	
}
