/*
 * Runs a modal window that leads the user through choosing an import source, setting parameters,
 * previewing the parsed header and persisting the data, with one stepper driving the steps. Step
 * listeners chain the work: leaving the selector builds the form, leaving the parametrization step
 * validates the input and fills the preview, and activating the upload step runs the import. The
 * ImportPersister created during preview or import is shared state that completeWizard reads
 * afterwards to select the new recording. Files gathered by the parametrization step are deleted
 * when the wizard completes or closes.
 */
package de.selsavel.server.uielements.importwizard;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.dataimport.ImportPersister;
import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;
import de.selsavel.server.data.dataimport.parser.ImportParser;
import de.selsavel.server.data.dataimport.result.DataRepresentation;
import de.selsavel.server.data.dataimport.result.ImportResult;
import de.selsavel.server.data.dataimport.result.ImportValidationMessage;
import de.selsavel.server.data.dataimport.result.ImportValidationResult;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.uielements.importwizard.parametrizationforms.ParametrizationForm;
import de.selsavel.server.uielements.importwizard.steps.ImportSelectorStep;
import de.selsavel.server.uielements.importwizard.steps.ParametrizationStep;
import de.selsavel.server.uielements.importwizard.steps.PreviewStep;
import de.selsavel.server.uielements.importwizard.steps.UploadStep;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addons.md_stepper.HorizontalStepper;
import org.vaadin.addons.md_stepper.Step;
import org.vaadin.addons.md_stepper.Stepper;
import org.vaadin.addons.md_stepper.event.StepActiveListener;
import org.vaadin.addons.md_stepper.event.StepBackListener;
import org.vaadin.addons.md_stepper.event.StepNextListener;

/**
 * A wizard to import supported file formats. In the first step the user
 * chooses the source of the import (unless it is predefined). In the next step,
 * the user is able to determine different settings and parametrization for the
 * import. A preview of the parsed data is shown afterwards, and in the last
 * step the files are imported with the parametrization of the previous steps.
 */
public class ImportWizard<T extends AbstractImporterParameterSet> extends Window
    implements StepActiveListener {

  private static final Logger logger = LoggerFactory.getLogger(ImportWizard.class);
  private static final UiTranslator t = new UiTranslator();

  private final HorizontalStepper stepper;

  private final ImportSelectorStep importSelectorStep;
  private final ParametrizationStep<T> parametrizationStep;
  private final PreviewStep<T> previewStep;
  private final UploadStep uploadStep;

  /**
   * Filled by the parametrization step's file updater; completeWizard deletes these files and then
   * clears the set.
   */
  private final Set<File> uploadedFiles;

  private final transient UserInteractionController uiController;

  /**
   * Replaced on every preview and import attempt. completeWizard reads it to select the imported
   * recording and then sets it to null, so a later call does not select the recording again.
   */
  private transient ImportPersister<T> importPersister;

  public ImportWizard(UserInteractionController uiController, ImportType importType) {
    this.uiController = uiController;

    this.setIcon(VaadinIcons.UPLOAD);
    this.setCaption(t.text("importWizard.caption"));
    this.setModal(true);
    this.setResizable(false);
    this.center();
    this.setId("importWizard");

    uploadedFiles = new HashSet<>();

    importSelectorStep = new ImportSelectorStep();
    importSelectorStep.addStepActiveListener(this);
    // Leaving the selector step builds the form for the chosen type.
    importSelectorStep.addStepNextListener(this::updateParametrizationForm);
    importSelectorStep.addStepActiveListener(event ->
        this.setWidth(600f, Sizeable.Unit.PIXELS));

    parametrizationStep = new ParametrizationStep<>(uiController);
    parametrizationStep.addStepActiveListener(this);
    parametrizationStep.addStepNextListener(this::updatePreviewTable);
    // The parametrization step reports the files it receives through this updater, so the wizard
    // can delete them later.
    parametrizationStep.setUploadedFileUpdater(this.uploadedFiles::addAll);
    parametrizationStep.addStepActiveListener(event ->
        this.setWidthUndefined());

    previewStep = new PreviewStep<>();
    previewStep.addStepActiveListener(this);
    // Going back from the preview clears the error messages on the form.
    previewStep.addStepBackListener(this::resetErrorMessages);

    uploadStep = new UploadStep();
    // The import starts as soon as the upload step becomes active, not on a next action.
    uploadStep.addStepActiveListener(this::doImport);
    uploadStep.setEditable(true);
    // This call needs all three editable steps to exist, so it has to come after they are built.
    this.setStepEditableEnabled(true);

    logger.debug("Steps instantiated.");

    List<Step> steps = new ArrayList<>();

    if (importType != null) {
      // The user chose an import type a priori
      importSelectorStep.setVisible(false);
      importSelectorStep.setValue(importType);
      // Must run before the stepper is built, while the stepper field is still null.
      this.updateParametrizationForm(null);
    } else {
      // The selector joins the step list only when no type was given, so a predefined type makes
      // the stepper begin at parametrization.
      steps.add(importSelectorStep);
    }
    // The list order parametrization, preview, upload is what lets the back() calls in
    // updatePreviewTable and doImport land on the parametrization form.
    steps.addAll(List.of(parametrizationStep, previewStep, uploadStep));

    stepper = new HorizontalStepper(steps, true);
    stepper.addStyleName("label-icons-square");
    stepper.setDividerExpandRatio(0f);
    stepper.setSizeUndefined();
    stepper.start();

    final VerticalLayout layout = new VerticalLayout();
    layout.addComponent(stepper);
    this.setContent(layout);

    // The final step was completed, so the whole stepper is finished.
    // The wizard needs to be completed.
    stepper.addStepperCompleteListener(event ->
        this.completeWizard());

    // Even though the wizard was not finished the user might have canceled
    // the process, so completeWizard() needs to be invoked.
    this.addCloseListener(event ->
        this.completeWizard());
  }

  /**
   * Constructor for the case, that the import source isn't predefined.
   */
  public ImportWizard(UserInteractionController uiController) {
    this(uiController, null);
  }

  /**
   * Is invoked by each completion of an import process. Just resets some entries
   * to get the wizard back to initial state.
   */
  public void completeWizard() {
    // The window is closed before the uploaded files are deleted and before the recording is
    // selected.
    this.close();
    this.deleteUploadedFiles();

    if (importPersister != null) {
      try {
        Optional<AssetEntity> diagnosisObject = uiController.getCurrentAsset();
        RecordingMetaDataEntity recording = importPersister.getRecordingMetaDataEntity();
        // The recording is selected only when it belongs to the asset currently shown and has been
        // persisted. An import into another asset, or one that did not persist, leaves the
        // selection as it was.
        if (diagnosisObject.isPresent() && recording != null
            && diagnosisObject.get().equals(recording.getAsset())
            && recording.isPersistent()) {
          uiController.selectRecording(importPersister.getRecordingMetaDataEntity());
          uiController.refreshCurrentRecording();
          uiController.notifyListeners(UserInteractionController.InteractionControlMessage.AvailableRecordingsChanged);
          uiController.notifyListeners(UserInteractionController.InteractionControlMessage.AvailableChannelsChanged);
          logger.debug("AvailableRecordingsChanged listener are notified");
        }
      } catch (Exception ignored) {
        logger.debug("AvailableRecordingsChanged listener could not be notified");
      }
      importPersister = null;
    }

    logger.debug("Wizard completed.");
  }

  private void deleteUploadedFiles() {
    // Each file is deleted separately, so one failure is logged and the loop goes on. The set is
    // cleared afterwards, even of files that could not be deleted.
    for (File file : uploadedFiles) {
      try {
        Files.delete(file.toPath());
        logger.info("File {} has been deleted successfully", file.getName());
      } catch (Exception e) {
        logger.error("An error occurred when deleting file {}", file.getName(), e);
      }
    }
    uploadedFiles.clear();
  }

  /**
   * Creates the form only once, through the no-argument constructor of the form class the selector
   * reports. An existing form is kept, so choosing another type after stepping back does not
   * replace it.
   */
  private void updateParametrizationForm(StepNextListener.StepNextEvent event) {
    try {
      if (parametrizationStep.getForm() == null) {
        parametrizationStep.setForm(importSelectorStep.getParametrizationForm()
            .getDeclaredConstructor().newInstance());
      }

      logger.debug("Successfully updated the content of parametrizationStep.");
      // The stepper is not needed to build the form, only for the refresh.
      if (stepper != null) {
        onStepActiveActions();
      }
    } catch (Exception e) {
      this.close();
      Notification.show(
          t.text("importWizard.errorNotification.caption"),
          t.text("importWizard.errorNotification.body"),
          Notification.Type.ERROR_MESSAGE);
      logger.error("Exception during updating the Parametrization Form", e);
    }
  }

  /**
   * Validates the parameters with a fresh persister, then parses only the header to fill the
   * preview. The parser uses a copy of the parameter set and is limited to the number of rows the
   * form currently shows.
   */
  private void updatePreviewTable(StepNextListener.StepNextEvent event) {
    ImportValidationResult validationResult = new ImportValidationResult();
    try {
      final T parameterSet = parametrizationStep.getForm().getParameterSet();

      importPersister = new ImportPersister<>(parameterSet);
      ImportResult<Boolean, ImportValidationResult> validation =
          importPersister.validateInput();

      if (validation.isSuccess()) {
        // The copy keeps the preview parser off the parameter set that the persister holds.
        ImportParser<T> parser = parameterSet.copy().createParser();
        parser.setMaximumRowsPerDataBlock(parametrizationStep.getForm().getCurrentlyShownRows());
        ImportResult<DataRepresentation<T>,
            ImportValidationResult> header = parser.parseHeader();
        // The parser is stopped right after the header, before its result is checked.
        parser.stop();
        if (header.isSuccess()) {
          previewStep.setPreviewContent(header.getValue(),
              parametrizationStep.getForm().getCurrentlyShownRows());
          onStepActiveActions();
        } else {
          validationResult = header.getError();
        }
      } else {
        validationResult = validation.getError();
      }
    } catch (Exception e) {
      logger.error("An error occurred when parsing and rendering the first lines of the file", e);
      if (e.getMessage() == null || e.getMessage().isEmpty()) {
        e.printStackTrace();
      }
      // A thrown exception becomes a single "check your entries" message. That makes the result
      // invalid and sends the user back to the form.
      validationResult.addValidation(
          ImportValidationMessage
              .withMessageID("importWizard.validation.checkYourEntries"));
    }
    // Steps back from the preview step, which has just been entered; the messages are set after
    // that, since leaving the preview step clears them (as in doImport).
    if (!validationResult.isValid()) {
      stepper.back();
      parametrizationStep.getForm().updateErrorMessages(validationResult);
    }
  }

  /**
   * Locks the earlier steps, builds a new persister from the form's parameters and sends its
   * progress to the upload step, then parses and persists. On failure it unlocks the steps,
   * returns to the form and shows the errors there.
   */
  protected void doImport(StepActiveEvent event) {
    this.setStepEditableEnabled(false);
    this.onStepActiveActions();

    ImportValidationResult validation = new ImportValidationResult();

    try {
      importPersister = new ImportPersister<>(
          parametrizationStep.getForm().getParameterSet());
      importPersister.setProgressListener(uploadStep::updateUploadedData);
      uploadStep.resetCounter();

      ImportResult<Boolean, ImportValidationResult> result = importPersister.parseAndPersist();

      if (result.isFailure()) {
        validation = result.getError();
        // Only the first of the returned messages is logged.
        logger.info("The import couldn't be done because of errors: {}",
            ImportResultTranslator.getErrorMessage(validation.getMessages().get(0)));
      }

    } catch (Exception e) {
      validation.addValidation(ImportValidationMessage.withMessageID(
          "importWizard.validation.unknownError"));
      logger.error("An unknown error occurred during the persisting", e);
    }
    if (!validation.isValid()) {
      this.setStepEditableEnabled(true);
      // Two steps back leads from upload past preview to the parametrization step.
      stepper.back();
      stepper.back();
      parametrizationStep.getForm().updateErrorMessages(validation);
    }

    // This runs after success and after failure alike.
    uploadStep.uploadFinished();
  }

  /**
   * Invoked if we need to set the subsequent components editable.
   * For instance, when doImport() fails.
   *
   * @param enabled flag for the components.
   */
  public void setStepEditableEnabled(boolean enabled) {
    // The upload step is left out here; the constructor makes it editable once.
    importSelectorStep.setEditable(enabled);
    parametrizationStep.setEditable(enabled);
    previewStep.setEditable(enabled);
  }

  /**
   * Resets the error messages during step back.
   */
  public void resetErrorMessages(StepBackListener.StepBackEvent event) {
    // An empty validation result clears all messages on the form.
    parametrizationStep.getForm().updateErrorMessages(new ImportValidationResult());
  }

  @Override
  public void onStepActive(StepActiveEvent event) {
    this.onStepActiveActions();
  }

  private void onStepActiveActions() {
    // Re-centers the window and refreshes the stepper after the content of a step has changed
    // size.
    this.center();
    stepper.setSizeFull();
    stepper.refresh();
  }

  protected Stepper getStepper() {
    return stepper;
  }

  protected Set<File> getUploadedFiles() {
    return uploadedFiles;
  }

  /**
   * Sets the persister that completeWizard inspects when the wizard finishes.
   */
  protected void setImportPersister(ImportPersister<T> importPersister) {
    this.importPersister = importPersister;
  }
}
