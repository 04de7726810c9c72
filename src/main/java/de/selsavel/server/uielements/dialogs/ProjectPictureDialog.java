/*
 * Shows a modal window where the user picks a JPG file and starts its upload with a separate
 * button. The dialog registers itself as the Upload's receiver, so the upload component asks this
 * object for the target stream. It also implements the operation-progress callbacks. Each call to
 * show builds a fresh Upload, button and window and attaches them to the parent perspective's UI.
 */
package de.selsavel.server.uielements.dialogs;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import de.selsavel.server.OpProgressListener;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectPictureDialog extends AbstractPerspectiveComponent implements Upload.Receiver, OpProgressListener {

      private static final long serialVersionUID = -1550450035324536879L;

      protected final Logger logger = LoggerFactory.getLogger(getClass());

      private final UserInteractionController uiController;

      private Upload uploadPicture;

      public ProjectPictureDialog(final AbstractPerspective parent, final UserInteractionController uiController) {

            super(parent);

            this.uiController = uiController;

      }

      public ProjectPictureDialog show() {

            logger.info("show project picture dialog");

            // The dialog is passed as the Upload's receiver, so receiveUpload below is called once
            // the selected file is submitted.
            uploadPicture = new Upload("Messaufbau (JPG) zum Upload ausw\u00e4hlen", this);

            // A null caption hides the Upload's own start button, so the upload begins only
            // through the button created below.
            uploadPicture.setButtonCaption(null);
            uploadPicture.setStyleName("small");
            uploadPicture.setWidth("250px");

            final Button buttonUpload = new Button("projectpicturedialog.button.upload");

            buttonUpload.setId("projectpicturedialog.button.upload");
            buttonUpload.setIcon(VaadinIcons.CLOUD_UPLOAD);
            buttonUpload.setWidth("250px");
            buttonUpload.addStyleName("icon-align-right");

            // Starts the upload of the file currently chosen in the Upload field; with no file
            // chosen there is nothing to send.
            buttonUpload.addClickListener(new Button.ClickListener() {

                  private static final long serialVersionUID = -2797237252594592605L;

                  @Override
                  public void buttonClick(Button.ClickEvent event) {

                        uploadPicture.submitUpload();

                  }
            });

            final FormLayout formLayout = new FormLayout();

            formLayout.setMargin(true);

            formLayout.addComponents(uploadPicture, buttonUpload);

            // The window title comes from the parent perspective's title lookup for the caption
            // key.
            final Window window = new Window(parent.title("projectpicturedialog.caption"));

            window.setId("projectpicturedialog.window");
            window.setWidth(30, Sizeable.Unit.PERCENTAGE);
            window.setModal(true);
            window.setContent(new Panel(formLayout));
            window.center();

            // The window is only visible once it is added to the parent's UI; show returns this
            // dialog so calls can be chained.
            parent.getUI().addWindow(window);

            return this;
      }

      @Override
      public OutputStream receiveUpload(String filename, String mimeType) {
            return null;
      }

      @Override
      public void opFailed() {

      }

      @Override
      public void opSucceeded() {

      }

      @Override
      public void opProgress(float progress, String message) {

      }
}
