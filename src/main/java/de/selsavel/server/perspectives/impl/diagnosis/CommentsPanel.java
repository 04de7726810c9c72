/*
 * Shows the description of the controller's current recording in a full-size text area and saves
 * every change made in it through uiController.saveComments. The text is loaded once in initGUI
 * and again whenever the controller reports CurrentRecordingChanged. The inUpdate flag marks these
 * programmatic loads so they are not saved back.
 */
package de.selsavel.server.perspectives.impl.diagnosis;

import com.vaadin.ui.TextArea;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.userinteraction.UserInteractionController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Panel showing and editing the comment of the current recording
 * 
 *
 */
@Component("commentsPanel")
@Scope("prototype")
public class CommentsPanel extends AbstractView<ViewConfiguration>{
	
	private static final long serialVersionUID = 7691022510713061510L;
	private static final Logger logger = LoggerFactory.getLogger(CommentsPanel.class);
	
	/**
	 * displays the recording comment
	 */
	private TextArea commentsArea;
	
	/**
	 * True only while updateComments writes into the area; the value listener checks it to skip
	 * saving.
	 */
	private boolean inUpdate;

	
	public CommentsPanel(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent, uiController, "panel.caption.comments", AbstractUIElement.MaximizeButton.BORDERLESS);
	}
	
	@Override
	public void initGUI()  {
		commentsArea = new TextArea();
		commentsArea.setWordWrap(true);
		commentsArea.setSizeFull();
		commentsArea.setId("projectnotearea");
		commentsArea.addValueChangeListener(l ->{
			if (this.inUpdate){
				return;
			} // can happen programmatically
			// A rejected save reloads the stored description and discards the edit; if that
			// description is null, the rejected text stays visible.
			if (!uiController.saveComments(commentsArea.getValue())){
				this.updateComments(null);
			}
		});

		this.setSizeFull();
		this.setContent(commentsArea);
		
		this.addUiControllerListener(UserInteractionController.InteractionControlMessage.CurrentRecordingChanged,
				e -> updateComments(e));
		// The panel is rebuilt each time its perspective opens, so it starts with the comment of
		// the recording already chosen.
		updateComments(null);
	}
	
    private void updateComments(UserInteractionController.InteractionControlMessage msg){
        // Without a current recording the area keeps whatever text it had.
        if (!uiController.getCurrentUserRecording().isPresent()){
            return;
        }
        
        this.inUpdate = true;
        String description = uiController.getCurrentUserRecording().get().getDescription();
        
        // A null description leaves the previous text in place instead of clearing the area.
        if (description != null){
            commentsArea.setValue(description);
        }
        this.inUpdate = false;
    }
	
	public String getCommentText(){
		if (commentsArea == null){
			// Placeholder returned before initGUI has created the area.
			return "N.A.";
		}
		return commentsArea.getValue();
	}
	
	void setCommentText(String text){
		// Not guarded by inUpdate, so the value listener saves the new text as a comment; requires
		// initGUI to have run.
		commentsArea.setValue(text);
	}
}
