/*
 * Base step for the import wizard: it sets translated captions on the next, back and cancel
 * buttons, and subclasses reuse its translator t.
 */
package de.selsavel.server.uielements.importwizard.steps;

import de.selsavel.server.UiTranslator;

import org.vaadin.addons.md_stepper.Step;

public class ImportStep extends Step {
    protected UiTranslator t = new UiTranslator();

    public ImportStep() {
        // Defaults defaultActions to true.
        this(true);
    }

    public ImportStep(boolean defaultActions) {
        super(defaultActions);
        getNextButton().setCaption(t.text("importWizard.steps.nextButton"));
        getBackButton().setCaption(t.text("importWizard.steps.backButton"));
        getCancelButton().setCaption(t.text("importWizard.steps.cancelButton"));
    }
}
