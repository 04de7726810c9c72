package de.selsavel.server.uielements.importwizard.steps;

import com.vaadin.data.HasValue;
import com.vaadin.icons.VaadinIcons;

import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;
import de.selsavel.server.uielements.importwizard.parametrizationforms.ParametrizationForm;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.io.File;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * Wizard step that hosts a ParametrizationForm. It keeps the next button enabled only while the
 * form reports that validation is ok.
 */
public class ParametrizationStep<T extends AbstractImporterParameterSet> extends ImportStep implements HasValue.ValueChangeListener<Object> {
    private static final long serialVersionUID = -1730219092623218654L;

    private ParametrizationForm<T> parametrizationForm;

    /**
     * Transient fields are not restored after deserialization, so they are null afterwards.
     */
    private final transient UserInteractionController uiController;

    private transient Consumer<Collection<File>> uploadedFileUpdater;

    /**
     * Constructs the parametrization step
     *
     * @param uiController A {@link UserInteractionController}
     */
    public ParametrizationStep(UserInteractionController uiController) {
        this.uiController = uiController;
        setCaption(t.text("importWizard.parametrizationStep.caption"));
        setIcon(VaadinIcons.CONTROLLER);

        // Next stays disabled until the form reports a valid state through one of its listeners.
        getNextButton().setEnabled(false);
        getBackButton().setVisible(true);
    }

    /**
     * Sets the parametrization form to use in the step
     *
     * @param parametrizationForm The {@link ParametrizationForm} that represents the {@link
     * AbstractImporterParameterSet} in a UI Form.
     */
    public void setForm(ParametrizationForm<T> parametrizationForm) {
        parametrizationForm.addValueChangeListener(this::updateNextButton);
        parametrizationForm.addButtonChangeListener(this::updateNextButton);
        this.parametrizationForm = parametrizationForm;
        // Passes on whatever updater was set before this call; setUploadedFileUpdater must be
        // called before setForm, or the form receives null.
        this.parametrizationForm.setUploadedFileUpdater(uploadedFileUpdater);
        setContent(this.parametrizationForm);
        parametrizationForm.setUserInteractionController(uiController);
    }

    /**
     * Updates if the next button should be enabled or disabled.
     *
     * @param event Unused
     */
    private void updateNextButton(Object event) {
        // Must not be called before setForm, because parametrizationForm is still null then.
        getNextButton().setEnabled(parametrizationForm.isValidationOk());
    }

    public ParametrizationForm<T> getForm() {
        return parametrizationForm;
    }

    /**
     * Sets the updater which will be forwarded to the {@link ParametrizationForm}
     *
     * @param uploadedFileUpdater The updater to use in the {@link ParametrizationForm}
     */
    public void setUploadedFileUpdater(Consumer<Collection<File>> uploadedFileUpdater) {
        // Only stored here. A form that is already set keeps its old updater until setForm is
        // called again.
        this.uploadedFileUpdater = uploadedFileUpdater;
    }

    @Override
    public void valueChange(HasValue.ValueChangeEvent<Object> event) {
        updateNextButton(event);
    }
}
