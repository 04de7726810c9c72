/*
 * Builds the wizard step in which the user picks one ImportType from a combo box and exposes the
 * parametrization form class tied to that choice. The constructor fills the selector with every
 * enum constant and preselects the first, so getParametrizationForm has a value from the start.
 * setValue changes the selection and getParametrizationForm reads it back.
 */
package de.selsavel.server.uielements.importwizard.steps;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;

import de.selsavel.server.uielements.importwizard.ImportType;
import de.selsavel.server.uielements.importwizard.parametrizationforms.ParametrizationForm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportSelectorStep extends ImportStep {
    private static final Logger logger = LoggerFactory.getLogger(ImportSelectorStep.class);
    /**
     * The field initializer can already use t because ImportStep's fields are initialized before
     * this subclass's field initializers run.
     */
    private final ComboBox<ImportType> importModeSelector = new ComboBox<>(t.text("importWizard.selectorStep.selectorCaption"));

    public ImportSelectorStep() {
        setIcon(VaadinIcons.LINES_LIST);
        setCaption(t.text("importWizard.selectorStep.caption"));
        FormLayout importSelectorLayout = new FormLayout();
        importSelectorLayout.setMargin(true);
        importSelectorLayout.setSpacing(true);

        importModeSelector.setSizeUndefined();
        importModeSelector.setTextInputAllowed(false);
        importModeSelector.setEmptySelectionAllowed(false);
        importModeSelector.setItems(ImportType.values());
        logger.debug("Import Types set successfully. There were {} types found", ImportType.values().length);
        // Together with the disabled empty selection, this preselection keeps getValue from
        // starting null; an ImportType with no constants would make this index throw.
        importModeSelector.setSelectedItem(ImportType.values()[0]);
        importModeSelector.setItemCaptionGenerator(Enum::name);

        importSelectorLayout.addComponent(importModeSelector);
        importSelectorLayout.setComponentAlignment(importModeSelector, Alignment.MIDDLE_CENTER);
        setContent(importSelectorLayout);
    }

    public Class<? extends ParametrizationForm> getParametrizationForm() {
        return importModeSelector.getValue().getFormClass();
    }

    public void setValue(ImportType importType) {
        importModeSelector.setSelectedItem(importType);
    }
}
