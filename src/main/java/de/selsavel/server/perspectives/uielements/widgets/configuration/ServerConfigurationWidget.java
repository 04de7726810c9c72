/*
 * Spring prototype component that hosts a ServerConfigurationView, so each lookup yields a new
 * widget with its own view. The view is created in initGUI, not in the constructor, after the base
 * class has set up the menu parent.
 */
package de.selsavel.server.perspectives.uielements.widgets.configuration;

import com.vaadin.ui.MenuBar;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.userinteraction.UserInteractionController;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Widget for administration of server configurations.
 */
@Component("serverConfigurationWidget")
@Scope("prototype")
public class ServerConfigurationWidget extends AbstractView<ViewConfiguration> {

    private static final long serialVersionUID = 9047873115784640886L;
    private ServerConfigurationView view;

    /**
     * Constructor.
     * 
     * @param parent
     *            UI-parent
     * @param diagController
     *            Diagnostics controller instance
     */
    public ServerConfigurationWidget(AbstractPerspective parent, UserInteractionController diagController) {
        super(parent, diagController);
    }

    @Override
    protected void initGUI(MenuBar.MenuItem menuParent) {
        super.initGUI(menuParent);
        // The view loads its realm list as soon as it is built, so this line also triggers the
        // first database read.
        view = new ServerConfigurationView();
        this.setContent(view);
    }
}
