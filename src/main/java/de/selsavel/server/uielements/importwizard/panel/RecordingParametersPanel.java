/*
 * Builds a Vaadin form panel in which the import wizard's user picks a diagnosis object and then
 * either an existing recording of that object or a typed name for a new one, along with date,
 * description and sampling rate; all are bound through the inherited binder to a parameter set.
 * Setting the user interaction controller fills the diagnosis object list first and then the
 * recordings filtered by the selected object. Choosing a diagnosis object reloads the recordings
 * and hands the object to an optional measurement-location consumer. Choosing a recording switches
 * the date, description and diagnosis object fields between the parameter set's values for a new
 * recording and the stored recording's values. setParameterSet copies the current selection into
 * the parameter set, reads it into the binder and reselects a recording from its saved ID.
 */
package de.selsavel.server.uielements.importwizard.panel;

import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.Query;
import com.vaadin.event.selection.SingleSelectionEvent;
import com.vaadin.event.selection.SingleSelectionListener;
import com.vaadin.server.SerializableFunction;
import com.vaadin.server.Setter;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.TextField;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.dataimport.ImportHelper;
import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;
import de.selsavel.server.data.dataimport.result.CommonImportValidationMessage;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.tools.ClientOffsetDateTimeConverter;
import de.selsavel.server.tools.StringToNullableDoubleConverter;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import tools.DateTools;

/**
 * Panel für die Parametrierung eines Recordings
 *
 * @param <T> die verwendete Klasse des ParameterSets
 */
public class RecordingParametersPanel<T extends AbstractImporterParameterSet>
        extends AbstractParametersPanel<T> {

    /**
     * A no-op until setMeasurementLocationUpdater replaces it, so updater and setParameterSet can
     * call accept without a null check.
     */
    private transient Consumer<AssetEntity> measurementLocationUpdater = a -> {
    };

    private final ComboBox<AssetEntity> diagnosisObjectComboBox;// Diagnosis Object
    /**
     * Null until setUserInteractionController runs; until then the diagnosis object list stays
     * empty and the project-dependent steps are skipped.
     */
    private transient UserInteractionController uiController;
    /**
     * Backing list of the recording combo box. It holds the recordings of the selected diagnosis
     * object, is replaced wholesale by updateAvailableRecordings, and also holds any unsaved entry
     * added by the new-item provider.
     */
    private transient List<RecordingMetaDataEntity> recordings = new ArrayList<>();
    /**
     * Not final because initRecordingComboBox assigns it, so the constructor must call that method
     * before this field is used.
     */
    private ComboBox<RecordingMetaDataEntity> recordingComboBox;
    private final DateTimeField recordingDateTime;
    private final TextField recordingDescription;
    /**
     * Fetched from the Spring context when the panel is constructed.
     */
    private final AssetEntityTreeService treeService =
            SpringContext.getBean(AssetEntityTreeService.class);

    /**
     * Creates and binds the fields; they hold no data until setUserInteractionController and
     * setParameterSet supply it.
     */
    public RecordingParametersPanel() {
        super();

        // Recording name
        initRecordingComboBox();

        // Parameter: Recording date
        this.recordingDateTime = new DateTimeField(t.text(
                "importWizard.ParametrizationForm.recordingDateTime.caption"));
        // A required field whose converter maps between the field's local date-time and the
        // parameter set's OffsetDateTime.
        this.binder.forField(this.recordingDateTime).asRequired()
                .withConverter(new ClientOffsetDateTimeConverter())
                .bind((ValueProvider<T, OffsetDateTime>) p -> p.getRecordingDate(),
                        (Setter<T, OffsetDateTime>) (p, c) -> p.setRecordingDate(c));
        this.recordingDateTime.setWidth(150, Sizeable.Unit.PIXELS);

        // Parameter: Recording description
        this.recordingDescription = new TextField(t.text(
                "importWizard.ParametrizationForm.recordingDescription.caption"));
        this.binder.forField(this.recordingDescription)
                .bind((ValueProvider<T, String>) AbstractImporterParameterSet::getRecordingDescription,
                        (Setter<T, String>) AbstractImporterParameterSet::setRecordingDescription);

        // Diagnosis Object
        this.diagnosisObjectComboBox =
                new ComboBox<>(t.text(
                        "importWizard.ParametrizationForm.diagnosisObject.caption"));
        // Because the empty entry can't be picked, the user cannot clear the choice, and
        // asRequired below rejects a form where nothing was chosen.
        this.diagnosisObjectComboBox.setEmptySelectionAllowed(false);
        this.diagnosisObjectComboBox.setItemCaptionGenerator(
                (ItemCaptionGenerator<AssetEntity>) AssetEntity::getDefaultName);
        // Each selection change runs updater, which reloads the recordings for the newly chosen
        // object.
        this.diagnosisObjectComboBox.addSelectionListener(
                (SingleSelectionListener<AssetEntity>) this::updater);
        // The selected asset itself, not its name, is written to the parameter set.
        this.binder.forField(this.diagnosisObjectComboBox).asRequired()
                .bind(
                        (ValueProvider<T, AssetEntity>) AbstractImporterParameterSet::getDiagnosisObject,
                        (Setter<T, AssetEntity>) AbstractImporterParameterSet::setDiagnosisObject);

        // Listen to the user's recording selection and disable/enable other UI components
        this.recordingComboBox
                .addValueChangeListener(this::recordingComboBoxValueChangeUpdater);

        // Parameter: Sampling Rate
        TextField samplingRate =
                new TextField(this.t.text("importWizard.ParametrizationForm.samplingRate.caption"));
        samplingRate.setPlaceholder(
                this.t.text("importWizard.ParametrizationForm.default.samplingratePerChannel"));
        samplingRate.setDescription("importWizard.ParametrizationForm.samplingRate.description");
        // Text the converter can't parse as a number fails with the NAN message.
        this.binder.forField(samplingRate)
                .withConverter(new StringToNullableDoubleConverter(
                        this.t.text(CommonImportValidationMessage.NAN)))
                .bind((ValueProvider<T, Double>) AbstractImporterParameterSet::getCommonSamplingRate,
                        (Setter<T, Double>) AbstractImporterParameterSet::setCommonSamplingRate);

        // Parameter: Rotation speed
        TextField rotationSpeed =
                new TextField(this.t.text("importWizard.ParametrizationForm.rotationSpeed.caption"));
        // The validator accepts null or values strictly above zero. For example, "0" converts to
        // 0.0 and fails with the NEGATIVE_NUMBER message, while "2.5" passes.
        this.binder.forField(rotationSpeed)
                .withConverter(new StringToNullableDoubleConverter(
                        this.t.text(CommonImportValidationMessage.NAN)))
                .withValidator(value -> value == null || value > 0,
                        this.t.text(CommonImportValidationMessage.NEGATIVE_NUMBER))
                .bind((ValueProvider<T, Double>) AbstractImporterParameterSet::getRotationSpeed,
                        (Setter<T, Double>) AbstractImporterParameterSet::setRotationSpeed);
        // Hidden but still bound, so the binder keeps reading and writing the parameter set's
        // rotation speed.
        rotationSpeed.setVisible(false);
        // Parameter: Rotation speed tolerance
        TextField rotationSpeedTolerance = new TextField(
                this.t.text("importWizard.ParametrizationForm.rotationSpeedTolerance.caption"));
        // Same rule as rotation speed: the value must be null or greater than zero.
        this.binder.forField(rotationSpeedTolerance)
                .withConverter(new StringToNullableDoubleConverter(
                        this.t.text(CommonImportValidationMessage.NAN)))
                .withValidator(value -> value == null || value > 0,
                        this.t.text(CommonImportValidationMessage.NEGATIVE_NUMBER))
                .bind((ValueProvider<T, Double>) AbstractImporterParameterSet::getRotationSpeedTolerance,
                        (Setter<T, Double>) AbstractImporterParameterSet::setRotationSpeedTolerance);
        rotationSpeedTolerance.setVisible(false);

        // The argument order sets the top-to-bottom order of the fields in the form.
        this.parameterLayout.addComponents(this.diagnosisObjectComboBox, this.recordingComboBox, this.recordingDateTime,
                this.recordingDescription, samplingRate, rotationSpeed, rotationSpeedTolerance);

        this.setContent(this.parameterLayout);
        // Set all components' width to full width.
        for (Component component : this.parameterLayout) {
            // Iterating the layout reaches every added component, including the two hidden ones.
            component.setWidthFull();
        }
    }

    /**
     * The binding stores only the recording's name in the parameter set and turns that name back
     * into an entity when the binder reads a bean.
     */
    private void initRecordingComboBox() {
        this.recordingComboBox =
                new ComboBox<>(this.t.text("importWizard.ParametrizationForm.recordingName.caption"));
        this.recordingComboBox.setItemCaptionGenerator(
                (ItemCaptionGenerator<RecordingMetaDataEntity>) RecordingMetaDataEntity::getName);
        this.recordingComboBox.setEmptySelectionAllowed(false);
        // Runs when the user types a name that is not in the list. It builds an unsaved entity,
        // drops one earlier unsaved entry, refills the list and selects the new entry. For
        // example, typing "A" and then "B" leaves the persistent recordings plus only "B".
        this.recordingComboBox.setNewItemProvider((ComboBox.NewItemProvider<RecordingMetaDataEntity>) value -> {
            // Create a new item for the recording.
            RecordingMetaDataEntity newRecording =
                    new RecordingMetaDataEntity();
            newRecording.setName(value);
            // If there is an old recording, which was created with this combo box, remove it.
            Optional<RecordingMetaDataEntity> oldRecording =
                    this.recordings.stream().filter(recording -> !recording.isPersistent())
                            .findAny();
            // findAny removes at most one unsaved entry per call.
            oldRecording.ifPresent(this.recordings::remove);
            // Add the new recording into the combo box and datamodel.
            this.recordings.add(newRecording);
            this.recordingComboBox.setItems(this.recordings);
            this.recordingComboBox.setSelectedItem(newRecording);
            return Optional.of(newRecording);
        });
        // The first function turns the field's entity into the stored name via getName; the lambda
        // turns a stored name back into the entity shown in the field.
        this.binder.forField(this.recordingComboBox).asRequired()
                .withConverter(
                        (SerializableFunction<RecordingMetaDataEntity, String>) RecordingMetaDataEntity::getName,
                        (SerializableFunction<String, RecordingMetaDataEntity>) value -> {
                            // When a project realm exists, ImportHelper resolves the entity from
                            // this.parameterSet, so setParameterSet must assign that field before
                            // readBean runs.
                            if (this.uiController != null &&
                                    this.uiController.getCurrentProject() != null &&
                                    this.uiController.getCurrentProject().getRealm() != null) {
                                RecordingMetaDataEntity entity =
                                        ImportHelper.getRecordingMetaDataEntityFromParameterSet(this.parameterSet);
                                if (entity != null) {
                                    return entity;
                                }
                            }

                            // Fallback when there is no realm or no match: an unsaved entity
                            // carrying the stored name, which the value change listener then
                            // treats as a new recording.
                            RecordingMetaDataEntity newRecording =
                                    new RecordingMetaDataEntity();
                            newRecording.setName(value);
                            return newRecording;
                        })
                .bind((ValueProvider<T, String>) AbstractImporterParameterSet::getRecordingName,
                        (Setter<T, String>) AbstractImporterParameterSet::setRecordingName);
    }

    /**
     * Keeps the dependent fields in step with the chosen recording. For a new recording they are
     * editable and filled from the parameter set; for a stored one they are disabled and filled
     * from the stored recording.
     */
    private void recordingComboBoxValueChangeUpdater(
            HasValue.ValueChangeEvent<RecordingMetaDataEntity> event) {
        RecordingMetaDataEntity recorded = event.getValue();
        // A null value reaches this line when the combo box is cleared (for example by setItems
        // dropping the selection); there is no recording to show then.
        if (recorded == null) {
            return;
        }
        // The persistent flag alone decides the mode, and a name typed into the combo box always
        // yields an unsaved entity.
        boolean isNewMeasurement = !recorded.isPersistent();

        // Disable some UI components if new recording is selected
        this.recordingDescription.setEnabled(isNewMeasurement);
        // These three fields are enabled only for a new recording; for a stored one their values
        // come from the recording and cannot be edited.
        this.recordingDateTime.setEnabled(isNewMeasurement);
        this.diagnosisObjectComboBox.setEnabled(isNewMeasurement);

        // Set the correct recording meta data to the ui components.
        if (isNewMeasurement) {
            // requireNonNullElse gives the text field "" when the parameter set has no
            // description.
            this.recordingDescription.setValue(
                    Objects.requireNonNullElse(this.parameterSet.getRecordingDescription(), ""));
            // The field holds a client local date time, so the stored date has to be converted.
            this.recordingDateTime.setValue(
                    new ClientOffsetDateTimeConverter().convertToClientsLocalDateTime(
                            this.parameterSet.getRecordingDate()));
            // Reloads the diagnosis objects and reselects the controller's current asset,
            // replacing the asset of any stored recording shown before.
            updateDiagnosisObjectComboBox();
            // Clears the ID so the parameter set no longer points at a previously selected stored
            // recording.
            this.parameterSet.setRecordingID(null);
            // Add a tooltip to the recording name combobox
            this.recordingComboBox.setDescription(this.t.text(
                    "importWizard.ParametrizationForm.recordingName.description.newRecording",
                    recorded.getName()));
        } else {
            // Save the currently selected recording's data.
            this.parameterSet.setRecordingDescription(
                    this.recordingDescription.getValue());
            // Saves the current field values before they are overwritten, so switching back to a
            // new recording restores them from the parameter set. When moving from one stored
            // recording to another, the values saved here are those of the first recording.
            this.parameterSet.setRecordingDate(
                    new ClientOffsetDateTimeConverter().convertToClientsOffsetDateTime(
                            this.recordingDateTime.getValue()));
            this.parameterSet.setDiagnosisObject(this.diagnosisObjectComboBox.getValue());

            this.recordingDescription.setValue(
                    Objects.requireNonNullElse(recorded.getDescription(), ""));

            this.recordingDateTime.setValue(
                    DateTools.toClientLocalTime(
                            recorded.getRecordingDateTime()));

            // Shows the recording's asset. If it differs from the current choice, the selection
            // listener fires and reloads the recording list.
            this.diagnosisObjectComboBox.setSelectedItem(recorded.getAsset());
            this.parameterSet.setRecordingID(recorded.getId());

            // The tooltip lists channel names joined by commas. Names are escaped because the
            // description is rendered as HTML; for example, channels "x<1" and "y" give
            // "x&lt;1,y".
            StringJoiner joiner = new StringJoiner(",");
            if (recorded.getChannelMetas() != null) {
                for (SignalMetaDataEntity signalMetaDataEntity : recorded.getChannelMetas()) {
                    // String.valueOf turns a null channel name into "null", so escapeHtml never
                    // receives null.
                    joiner.add(escapeHtml(String.valueOf(signalMetaDataEntity.getChannelName())));
                }
            }

            // The recording name is null-checked before escaping for the same reason.
            this.recordingComboBox.setDescription(this.t.text(
                    "importWizard.ParametrizationForm.recordingName.description",
                    recorded.getName() == null ? "" : escapeHtml(recorded.getName()),
                    joiner.toString()), ContentMode.HTML);
        }
    }

    /**
     * For a null selection or one that is not a diagnosis object, the consumer is skipped, but the
     * recording list is still reloaded.
     */
    private void updater(SingleSelectionEvent<AssetEntity> event) {
        AssetEntity assetEntity = event.getValue();

        if (this.assetEntityIsDiagnosisObject(assetEntity)) {
            this.measurementLocationUpdater.accept(assetEntity);
        }
        updateAvailableRecordings();
    }

    /**
     * Get all available Daignosis Objects & populate combo box
     */
    public void updateDiagnosisObjectComboBox() {
        // The list stays empty unless a controller with a current project exists, in which case
        // the combo box ends up with no items.
        List<AssetEntity> diagnosisObjects = new ArrayList<>();
        if (this.uiController != null && this.uiController.getCurrentProject() != null) {
            diagnosisObjects.addAll(
                    this.treeService.findAllMatchingPartAndLocationEntities(
                                    EntityId.of(
                                            this.uiController.getCurrentProject().getProjectConfiguration()),
                                    this::assetEntityIsDiagnosisObject)
                            .sorted(Comparator.comparing(AssetEntity::getDefaultName))
                            .collect(Collectors.toList()));
        }
        // Passes the new list, sorted by default name, to the combo box.
        this.diagnosisObjectComboBox.setItems(diagnosisObjects);

        // Runs after setItems, so the default is picked against the refreshed list.
        this.setDefaultDiagnosisObject();
    }

    /**
     * Set the preselected diagnosis object in the wizard ui.
     */
    private void setDefaultDiagnosisObject() {
        // Only the controller's current asset is tried. If it is not a diagnosis object, the
        // selection is left as it was after setItems.
        if (this.uiController != null && this.uiController.getCurrentAsset().isPresent()) {
            // Try to set the selected Asset as default Diagnosis Object
            this.uiController.getCurrentAsset().ifPresent(currentAsset -> {
                if (this.assetEntityIsDiagnosisObject(currentAsset)) {
                    this.diagnosisObjectComboBox.setSelectedItem(currentAsset);
                }
            });
        }
    }

    /**
     * Set the UI controller for this ImportWizard
     */
    public void setUserInteractionController(UserInteractionController uiController) {
        // Diagnosis objects are loaded first because updateAvailableRecordings filters by the
        // combo box's selected value.
        this.uiController = uiController;
        updateDiagnosisObjectComboBox();
        updateAvailableRecordings();
    }

    /**
     * Update the list of recordings (usually called if the dOC changes)
     */
    private void updateAvailableRecordings() {
        // Any exception here, including one thrown while opening the DAO, is swallowed and leaves
        // this.recordings as it was.
        try (RawDataDAO dao = new RawDataDAO(
                this.uiController.getCurrentProject().getRealm())) {
            // Loads every recording of the realm and keeps those whose asset equals the selected
            // diagnosis object. The new list replaces any unsaved typed entry.
            this.recordings = dao.listAll(RecordingMetaDataEntity.class).stream()
                    .filter(entity -> entity.getAsset()
                            .equals(this.diagnosisObjectComboBox.getValue()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Nothing to do, please continue
        }

        // Runs after a failure as well, so the combo box always shows whatever this.recordings
        // holds.
        this.recordingComboBox.setItems(this.recordings);
    }

    /**
     * Set the default recording in the user interface.
     */
    private void setDefaultRecording() {
        // Selects the user's current recording only if the combo box already lists it, which
        // depends on the recordings loaded for the selected diagnosis object. Otherwise the
        // selection is unchanged.
        if (this.uiController != null) {
            Optional<RecordingMetaDataEntity> optionalRecording =
                    this.uiController.getCurrentUserRecording();
            optionalRecording.ifPresent(recording -> {
                List<RecordingMetaDataEntity> availableRecordings =
                        this.recordingComboBox.getDataProvider().fetch(new Query<>())
                                .collect(Collectors.toList());
                // The membership test uses the entities' equals.
                if (availableRecordings.contains(recording)) {
                    this.recordingComboBox.setSelectedItem(recording);
                }
            });
        }
    }

    /**
     * Order matters here: parameterSet must be assigned first because the binder's converter reads
     * it, and the recording ID must be copied before readBean and restored afterwards.
     */
    @Override
    public void setParameterSet(T parameterSet) {
        this.parameterSet = parameterSet;
        // Try to retrieve the currently selected diagnosis object and write it into the parameter set
        Optional<AssetEntity> currentlySelectedDiagnosisObject =
                this.diagnosisObjectComboBox.getSelectedItem();
        // The UI selection only fills a gap; a diagnosis object already present in the parameter
        // set is kept.
        if (currentlySelectedDiagnosisObject.isPresent() && parameterSet.getDiagnosisObject() == null) {
            parameterSet.setDiagnosisObject(currentlySelectedDiagnosisObject.get());
        }
        // Unlike updater, this passes the selected asset to the consumer without checking
        // assetEntityIsDiagnosisObject.
        currentlySelectedDiagnosisObject
                .ifPresent(assetEntity -> this.measurementLocationUpdater.accept(assetEntity));
        // Check if the user has chosen a recording & select it if necessary.
        this.setDefaultRecording();
        // Set the ID of the current project
        if (this.uiController != null &&
                this.uiController.getCurrentProject() != null) {
            parameterSet.setProjectID(this.uiController.getCurrentProject().getId());
        }
        // save the current recording, as it will be reset with the binder.
        Optional<Long> recordingID = parameterSet.getRecordingID();

        // readBean pushes every bound property into the fields and so fires the recording value
        // change listener. For an unsaved recording that listener sets the recording ID to null,
        // which is why the ID was copied beforehand.
        this.binder.readBean(parameterSet);

        recordingID.ifPresent(aLong -> {
            // restore current recording ID
            parameterSet.setRecordingID(aLong);

            RecordingMetaDataEntity recorded =
                    ImportHelper.getRecordingMetaDataEntityFromParameterSet(parameterSet);
            if (recorded != null) {
                // The looked-up entity is appended to this.recordings and then selected. Selecting
                // it runs the value change listener, which fills the disabled fields and sets the
                // ID again.
                this.recordings.add(recorded);
                this.recordingComboBox.setSelectedItem(
                        recorded);
            }
        });
    }

    /**
     * Replaces the no-op default consumer.
     */
    public void setMeasurementLocationUpdater(Consumer<AssetEntity> measurementLocationUpdater) {
        this.measurementLocationUpdater = measurementLocationUpdater;
    }

    public ComboBox<AssetEntity> getDiagnosisObjectComboBox() {
        return this.diagnosisObjectComboBox;
    }

    /**
     * Determine if an {@link AssetEntity} is a diagnosis object.
     *
     * @param assetEntity The {@link AssetEntity} which should be checked.
     * @return True if this is a diagnosis object.
     * False otherwise.
     */
    private boolean assetEntityIsDiagnosisObject(AssetEntity assetEntity) {
        // Only an asset whose diagnosis object type is set counts; a null asset does not.
        return (assetEntity != null && assetEntity.getDiagnosisObjectType() != null);
    }

    /**
     * Replaces the five HTML-significant characters with entities, e.g. "a<b" becomes "a&lt;b";
     * all other characters are copied unchanged.
     */
    private static String escapeHtml(String value) {
        // Starts with the input's length as capacity, and each entity makes the result longer. The
        // value must not be null, and both callers pass non-null strings.
        StringBuilder builder = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }
}
