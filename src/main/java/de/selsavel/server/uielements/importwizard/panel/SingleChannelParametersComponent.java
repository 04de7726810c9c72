/*
 * A vertical form that edits one channel's parameter set through a single Binder. The constructor
 * builds and binds fields for the ignored flag, name, description, unit, measurement location and
 * sample rate. setChannelParameterSet reads a set into these fields, and writeValues writes them
 * back, with validation switched by the ignored checkbox. Measurement-location choices come from
 * the asset tree service for the current project's configuration, either all measurement locations
 * or only those below a given asset. A selection that no longer fits the choices is reset. The
 * details popup binds its trigger fields into the same binder, so they are written together with
 * the main fields.
 */
package de.selsavel.server.uielements.importwizard.panel;

import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValidationException;
import com.vaadin.data.converter.StringToDoubleConverter;
import com.vaadin.data.provider.Query;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.selsavel.server.SpringContext;
import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.dataimport.parametersets.ChannelParameterSet;
import de.selsavel.server.data.dataimport.parser.ImportParser;
import de.selsavel.server.data.dataimport.result.CommonImportValidationMessage;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.tools.StringToNullableDoubleConverter;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.ChannelTrigger;
import de.selsavel.type.Property;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * User interface for editing  {@link ChannelParameterSet} for a respective channel
 */
public class SingleChannelParametersComponent extends VerticalLayout {

  private static final long serialVersionUID = 1076945851116451787L;
/**
 * One translator is shared by all instances and used for every caption and validation message.
 */
private static final UiTranslator t = new UiTranslator();
  private final ComboBox<AssetEntity> channelMeasurementLocation;
  /** Binder to bind channel parameters with the respective input components */
  private final Binder<ChannelParameterSet> channelParameterBinder;
  /**
   * Stays null until setUserInteractionController is called, and while it is null the
   * measurement-location list stays empty.
   */
  protected transient UserInteractionController uiController;
  /**
   * The bean that readBean fills the fields from and writeValues writes into. It must be set
   * before writeValues or showChannelDetails can use it.
   */
  protected transient ChannelParameterSet channelParameterSet;
  private final CheckBox channelIgnored;
  private final FormLayout formLayout;
  /** Bindings of the fields in the most recently opened details window */
  private final List<Binder.Binding<ChannelParameterSet, ?>> detailBindings = new ArrayList<>();
  /**
   * Taken from the Spring context when the object is built, so the component can be created with
   * plain new.
   */
  private AssetEntityTreeService treeService =
          SpringContext.getBean(AssetEntityTreeService.class);
   
  public SingleChannelParametersComponent() {
    // initialize the binder
    channelParameterBinder = new Binder<>();
    
    // ignored
    channelIgnored = new CheckBox(t.text("importWizard.ParametrizationForm.channel.ignored.caption"));
    // Bound without a validator, because this value decides whether all the other validators run.
    channelParameterBinder.forField(channelIgnored)
        .bind(ChannelParameterSet::isIgnored,
            (ChannelParameterSet cpset,
                Boolean value) -> cpset.setIgnored(value));
    // name
    TextField channelName = new TextField(t.text("importWizard.ParametrizationForm.channel.name.caption"));
    channelParameterBinder.forField(channelName)
        .bind(ChannelParameterSet::getName,
            (ChannelParameterSet cpset,
                String value) -> cpset.setName(value));
    // description
    TextField channelDescription = new TextField(t.text("importWizard.ParametrizationForm.channel.description.caption"));
    channelParameterBinder.forField(channelDescription)
        .bind(
            ChannelParameterSet::getDescription,
            (ChannelParameterSet cpset,
                String value) -> cpset.setDescription(value));
    // value unit
    final ComboBox<PropertyUnit> channelUnit =
            new ComboBox<>(t.text("importWizard.ParametrizationForm.channel.unit.caption"));
    // Only units the import parser supports can be chosen.
    channelUnit.setItems(ImportParser.supportedPropertyUnits);
    // This preselection only lasts until readBean, which replaces it with the unit read from the
    // set.
    channelUnit.setValue(PropertyUnit.MeterPerSquareSecond);
    channelUnit.setTextInputAllowed(false);
    channelUnit.setEmptySelectionAllowed(false);
    channelUnit.setItemCaptionGenerator(
        PropertyUnit::getFormula);
    // The set stores a full Property, not a unit, so the chosen unit becomes both domain and range
    // of a new Property; Hz becomes a rotational frequency, the only Hz value the parser imports.
    // Reading back takes the range unit, so a property with differing domain and range units shows
    // only its range unit.
    channelParameterBinder.forField(channelUnit).asRequired()
        .withConverter(
            unitValue -> {
              final PropertyUnit unit = unitValue;
              final Property property = new Property();
              property.setDomain(unit.getDimension(),unit);
              // Example: choosing Hertz yields domain (Hertz's dimension, Hz) and range (RotFreq,
              // Hz). Any other unit gets its own dimension on both sides.
              property.setRange(unit == PropertyUnit.Hertz ? PropertyDimension.RotFreq : unit.getDimension(),unit);
              return property;
            },
            propertyValue -> {
              final Property property = propertyValue;
              // A set without a property shows no selection, which the asRequired check then
              // reports.
              return property == null ? null : property.getRangeUnit();
            },t.text("importWizard.ParametrizationForm.illegalUnit"))
        .bind(ChannelParameterSet::getProperty,
            (ChannelParameterSet cpset,
                Property value) -> cpset.setProperty(value));
    // channel measurement location
    channelMeasurementLocation =
            new ComboBox<>(t.text("importWizard.ParametrizationForm.channel.measurementLocation.caption"));
    channelMeasurementLocation.setTextInputAllowed(false);
    // Empty selection is allowed, so a channel may be saved without a location.
    channelMeasurementLocation.setEmptySelectionAllowed(true);
    channelMeasurementLocation
        .setItemCaptionGenerator(asset -> {
          return asset.getDefaultName();
        });
    channelParameterBinder.forField(channelMeasurementLocation)
        .bind(
            ChannelParameterSet::getMeasurementLocation,
            (ChannelParameterSet cpset,
                AssetEntity value) -> cpset.setMeasurementLocation(value));
    // sample rate
    final TextField channelSampleRate =
            new TextField(t.text("importWizard.ParametrizationForm.channel.sampleRate.caption"));
    // The placeholder is what the user sees while the field is left empty.
    channelSampleRate.setPlaceholder(t.text("importWizard.ParametrizationForm.default.commonSamplingrate"));
    channelParameterBinder.forField(channelSampleRate)
        .withConverter(new StringToNullableDoubleConverter(t.text(CommonImportValidationMessage.NAN)))
        .bind(
            ChannelParameterSet::getSampleRate,
            (ChannelParameterSet cpset,
                Double value) -> cpset.setSampleRate(value));
    // details
    final Button detailsButton =
            new Button(t.text("importWizard.ParametrizationForm.channel.details.button"));
    detailsButton.addClickListener(
        ce -> showChannelDetails());
    // Starts disabled, and only the ignored listener below enables it, when the checkbox changes
    // to unchecked.
    detailsButton.setEnabled(false);
    channelIgnored.addValueChangeListener(
        vce -> {
          // Every input and the details button follow the inverse of the ignored flag. Validators
          // are disabled while the channel is ignored, so an ignored channel with an empty
          // required unit still passes.
          final boolean state = !channelIgnored.getValue();
          channelName.setEnabled(state);
          channelDescription.setEnabled(state);
          channelSampleRate.setEnabled(state);
          channelUnit.setEnabled(state);
          channelMeasurementLocation.setEnabled(state);
          detailsButton.setEnabled(state);
          channelParameterBinder.setValidatorsDisabled(channelIgnored.getValue());
        });
    formLayout = new FormLayout();
    formLayout.setMargin(false);
    formLayout.addComponents(channelIgnored, channelName, channelUnit, channelMeasurementLocation,
            channelDescription, channelSampleRate);
    // Iterates the form's children, which are the six fields added just above, and stretches each
    // to full width.
    for(Component component : formLayout) {
      component.setWidthFull();
    }

    addComponents(formLayout, detailsButton);
    setComponentAlignment(detailsButton, Alignment.BOTTOM_RIGHT);
  }

  /**
   * The argument must not be null, because isIgnored is called on it. Validators are switched to
   * match the set's ignored flag before readBean, so the loaded values are checked under the right
   * state.
   */
  public void setChannelParameterSet(ChannelParameterSet channelParameterSet) {
    this.channelParameterSet = channelParameterSet;
    channelParameterBinder.setValidatorsDisabled(channelParameterSet.isIgnored());
    // read object values into UI components
    channelParameterBinder.readBean(channelParameterSet);
  }

  public void setUserInteractionController(UserInteractionController uiController) {
    this.uiController = uiController;
    // Loads the choices right away, because they depend on the controller's current project.
    updateMeasurementLocations();
  }

  /**
   * Updates the selectable measurement locations
   */
  public void updateMeasurementLocations() {
    // The items are replaced first, so the selection check below compares against the new list.
    channelMeasurementLocation.setItems(getMeasurementLocations());
    updateSelectedMeasurementLocation();
  }

  private List<AssetEntity> getMeasurementLocations() {
    // With no controller or no open project there is nothing to offer, so the list is empty.
    if (uiController == null || uiController.getCurrentProject() == null) {
      return Collections.emptyList();
    } else {
      // The search is scoped to the configuration set of the currently open project.
      EntityId<ConfigurationSet> configSetId =
          EntityId.of(uiController.getCurrentProject().getProjectConfiguration());
      return treeService
              .findAllMatchingPartAndLocationEntities(configSetId, asset -> asset
                  .isA(EntityType.FixedEntityType.MeasurementLocation))
              .collect(Collectors.toList());
    }
  }

  /**
   * Narrows the choices to the measurement locations among the part and location entities reached
   * transitively from asset. Nothing happens until a controller is set.
   */
  protected void updateMeasurementLocations(AssetEntity asset) {
    if (uiController != null) {
      EntityId<ConfigurationSet> configSetId =
              EntityId.of(uiController.getCurrentProject().getProjectConfiguration());
      List<AssetEntity> items = treeService
              .getPartAndLocationEntitiesTransitive(configSetId, EntityId.of(asset)).stream()
              .filter(currentAsset -> currentAsset
                      .isA(EntityType.FixedEntityType.MeasurementLocation)).collect(Collectors.toList());
      channelMeasurementLocation.setItems(items);
      updateSelectedMeasurementLocation();
    }
  }
  
  private void updateSelectedMeasurementLocation() {
    // An unrestricted Query fetches every item of the current data provider.
    List<AssetEntity> items = channelMeasurementLocation.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
    Optional<AssetEntity> selectedItem = channelMeasurementLocation.getSelectedItem();
    // A selection still among the items is kept. Otherwise the only item is chosen if there is
    // exactly one, and the selection is cleared if not. Example: with items [A] and selection B, A
    // is selected. With items [A, C] and selection B, the selection is cleared.
    if (selectedItem.isEmpty() || !items.contains(selectedItem.get())) {
      channelMeasurementLocation.setSelectedItem(items.size() == 1 ? items.get(0) : null);
    }
  }

  /**
   * Stores the given values from the UI components to the channel parameter set that was bound as
   * bean.
   * 
   * @throws ValidationException if the validation fails
   */
  public void writeValues() throws ValidationException {
    // Validators follow the ignored state, so an ignored channel is written without checks.
    channelParameterBinder.setValidatorsDisabled(channelIgnored.getValue());
    // writeBean checks every binding, including any detail bindings, and throws without changing
    // the bean if one of them fails.
    channelParameterBinder.writeBean(channelParameterSet);
  }

  /**
   * Show the details of a single channel within a popup window
   */
  protected void showChannelDetails() {
    // Each click builds a new window and new fields.
    final Window window = new Window(t.text("importWizard.ParametrizationForm.channelDetails.title"));
    // channel details
    // - trigger
    final ComboBox<ChannelTrigger> trigger =
            new ComboBox<>(t.text("importWizard.ParametrizationForm.channelDetails.trigger.caption"));
    // Every trigger constant is offered, and the empty choice is disabled.
    trigger.setItems(ChannelTrigger.values());
    trigger.setTextInputAllowed(false);
    trigger.setEmptySelectionAllowed(false);
    // Each opening replaces the detail bindings of the previous window in the same binder, so
    // their values are written with the rest of the channel parameters.
    detailBindings.forEach(Binder.Binding::unbind);
    detailBindings.clear();
    detailBindings.add(channelParameterBinder.forField(trigger).bind(
        ChannelParameterSet::getChannelTrigger,
        (ChannelParameterSet cpset,
            ChannelTrigger value) -> cpset.setChannelTrigger(value)));
    // - trigger cause
    final TextField triggerCause =
            new TextField(t.text("importWizard.ParametrizationForm.channelDetails.triggerCause.caption"));
    detailBindings.add(channelParameterBinder.forField(triggerCause).bind(
        ChannelParameterSet::getTriggerCause,
        (ChannelParameterSet cpset,
            String value) -> cpset.setTriggerCause(value)));
    // - trigger offset
    final TextField triggerOffset =
            new TextField(t.text("importWizard.ParametrizationForm.channelDetails.triggerOffset.caption"));
    // Text that is not a number is rejected with the NAN message.
    detailBindings.add(channelParameterBinder.forField(triggerOffset)
        .withConverter(new StringToDoubleConverter(t.text(CommonImportValidationMessage.NAN)))
        .bind(ChannelParameterSet::getTriggerOffset,
            (ChannelParameterSet cpset,
                Double value) -> cpset.setTriggerOffset(value)));
    // Only the detail bindings are read here, so unsaved edits in the main fields stay as they
    // are.
    if (channelParameterSet != null) {
      detailBindings.forEach(binding -> binding.read(channelParameterSet));
    }
    // - recording start offset
    final TextField recordingStartOffset =
            new TextField(t.text("importWizard.ParametrizationForm.channelDetails.recordingStartOffset.caption"));

    // TODO complete details (like scaling, min, max, bit depth)
    final Label placeholder = new Label("Platzhalter: Ergänzen um Skalierung, Grenzwerte und Bittiefe");

    // Fields appear in the order given to the layout, not the order in which they were created.
    final FormLayout vl = new FormLayout(recordingStartOffset, trigger, triggerCause, triggerOffset,
        placeholder);
    vl.setMargin(true);
    vl.setSpacing(true);
    window.setContent(vl);
    window.center();
    window.setWidth("500px");
    window.setHeight("300px");
    // getUI only returns a UI while this component is attached to one.
    getUI().addWindow(window);
  }

  /**
   * @param listener called whenever the state of a checkbox or binder changes
   * @return the registration objects of the listeners for further handling
   */
  public List<Registration> addValueChangeListener(HasValue.ValueChangeListener<Boolean> listener) {
    // The binder listener fires on a change in any bound field. Both registrations are returned,
    // because each must be removed separately.
    return List.of(channelIgnored.addValueChangeListener(listener),
        channelParameterBinder.addValueChangeListener(listener));
  }

  /**
   * @return true if it is ignored or has valid input
   */
  public boolean isValidationOk() {
    // validate runs before the ignored check, so field error indicators are refreshed either way.
    // An ignored channel still counts as valid.
    return channelParameterBinder.validate().isOk() || channelIgnored.getValue();
  }

  public ComboBox<AssetEntity> getChannelMeasurementLocation() {
    return channelMeasurementLocation;
  }

  protected CheckBox getChannelIgnoredCheckBox() {
    return channelIgnored;
  }

  public FormLayout getFormLayout() {
    return formLayout;
  }

}
