package de.selsavel.server.uielements.importwizard.steps;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;

/**
 * Wizard step based on {@link PreviewStep}. Shows actual status of import.
 */
public class UploadStep extends PreviewStep {
    /**
     * Wizard step that shows a running count of imported data with an indeterminate progress bar.
     * It replaces the inherited preview content.
     */
    int uploadedData;
    Label label;
    ProgressBar bar;
    String progressText;

    /**
     * Constructor for the the {@link UploadStep}
     */
    public UploadStep() {
        setIcon(VaadinIcons.UPLOAD);
        progressText = t.text("importWizard.uploadStep.importedData");
        label = new Label(progressText + " " + uploadedData);
        bar = new ProgressBar();
        bar.setIndeterminate(true);
        bar.setWidthFull();
        setContent(new HorizontalLayout(new Component[]{label, bar}));
        setCaption(t.text("importWizard.uploadStep.caption"));
        getNextButton().setCaption(t.text("importWizard.uploadStep.next.caption"));
        getBackButton().setVisible(false);
        // Disables next until uploadFinished and shows a count of 0.
        resetCounter();
    }

    /**
     * Updates the count of uploaded data and pushes the update to the UI.
     * @param amountOfImportedData Amount of new imported data.
     */
    public void updateUploadedData(int amountOfImportedData) {
        // Adds up the counts across calls; only resetCounter sets it back to zero.
        uploadedData += amountOfImportedData;
        label.setValue(progressText + " " + uploadedData);
        updateUI();
    }

    /**
     * Upload is finished.
     */
    public void uploadFinished() {
        getNextButton().setEnabled(true);
        label.setValue(t.text("importWizard.uploadStep.uploadComplete",uploadedData));
        bar.setVisible(false);
        updateUI();
    }

    /**
     * Reset counter for new import.
     */
    public void resetCounter() {
        uploadedData = 0;
        bar.setVisible(true);
        getNextButton().setEnabled(false);
        updateUploadedData(0);
    }

    /**
     * Pushes changes to the client. Any exception is swallowed, including the one thrown when no
     * current UI exists, so a failed push is ignored.
     */
    private void updateUI() {
        try {
            UI.getCurrent().push();
        } catch (Exception ignored) {}
    }
}
