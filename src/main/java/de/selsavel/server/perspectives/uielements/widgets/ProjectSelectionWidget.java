/*
 * Shows the name of the current project in a single label and keeps it in step with the
 * controller. initGUI builds the label from the current project, or from the empty-project text
 * when there is none, and then subscribes to CurrentProjectChanged so onProjectSelected can
 * rewrite the label.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.userinteraction.UserInteractionController;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("projectSelectionWidget")
@Scope("prototype")
public class ProjectSelectionWidget extends AbstractView<ViewConfiguration> {

	private static final long serialVersionUID = -7223656606477595594L;
	protected Label projectNameLabel=null;

	public ProjectSelectionWidget(AbstractPerspective parent, UserInteractionController diagController) {
	    super(parent, diagController);
    }
	
    @Override
	protected void initGUI() {
    	super.initGUI();
    	setSizeFull();
		final VerticalLayout selectionLayout = new VerticalLayout();
		selectionLayout.setSizeFull();

		// Fallback text used when no project is selected at build time.
		String projectName = text("projectchoice.emptyproject");
		if(uiController.getCurrentProject() != null)
			projectName = getUserInteractionController().getCurrentProject().getName();
		
		projectNameLabel = new Label(projectName);
		projectNameLabel.setId("projectnamelabel");
		selectionLayout.addComponent(projectNameLabel);
		
		setContent(selectionLayout);
		// Registered after the label exists, so the handler normally finds a label to update.
		addUiControllerListener(UserInteractionController.InteractionControlMessage.CurrentProjectChanged, this::onProjectSelected);
    }
    
    protected void onProjectSelected(UserInteractionController.InteractionControlMessage controlMessage)
    {
    	CustomerProject project=getUserInteractionController().getCurrentProject();
    	// A null project leaves the previous name showing instead of switching back to the
    	// empty-project text; a null label, before initGUI, is skipped.
    	if (projectNameLabel!=null && project!=null)
    		projectNameLabel.setValue(project.getName());
    }
}
