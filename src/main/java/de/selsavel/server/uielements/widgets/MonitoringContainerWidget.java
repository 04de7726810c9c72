/*
 * Shows the dynamic monitoring-container perspective as the whole content of a view. initGUI
 * fetches that perspective by its enum name from the UI's perspective provider, activates it,
 * sizes it to fill the view and sets it as content. If the provider has no such perspective, a
 * RuntimeException aborts initialisation.
 */
package de.selsavel.server.uielements.widgets;

import com.vaadin.ui.MenuBar;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.DynamicMonitoringPerspectives;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.GenericPerspective;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.userinteraction.UserInteractionController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Widget displaying the dynamic monitoring container perspective
 *
 *
 */
public class MonitoringContainerWidget extends AbstractView<ViewConfiguration> {

    private static final long serialVersionUID = 3775463908184257251L;
    private static final Logger logger = LoggerFactory.getLogger(MonitoringContainerWidget.class);

    public MonitoringContainerWidget(final AbstractPerspective parent, final UserInteractionController uiController) {
        // The caption is passed as a translation key, and the view uses the borderless maximize
        // button.
        super(parent, uiController, "widget.caption.monitoringcontainer", AbstractUIElement.MaximizeButton.BORDERLESS);
    }

    @Override
    protected void initGUI(final MenuBar.MenuItem menuParent) {
        setSizeFull();
        setMargin(false);

        // The lookup key is the name of the enum constant; an empty Optional becomes an exception
        // instead of leaving the view without content.
        final GenericPerspective perspective = getSelsavelUI().getPerspectiveProvider()
                .getDynamicPerspective(DynamicMonitoringPerspectives.MonitoringContainerContent.name())
                .orElseThrow(() -> new RuntimeException("Dynamic perspective not found!"));
        // The perspective is activated and sized before it is attached, so it is fully set up when
        // it is shown.
        perspective.activate(true);
        perspective.setSizeFull();

        setContent(perspective);
    }
}
