/*
 * Builds confirm dialogs through the default factory and, when no cancel caption is given, removes
 * the cancel button from the finished dialog. removeCancelButton searches the button row for the
 * button by its id and removes the first match.
 */
package de.selsavel.server.uielements.dialogs.factory;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.Iterator;

import org.vaadin.dialogs.ConfirmDialog;
import org.vaadin.dialogs.DefaultConfirmDialogFactory;

public class OptionalConfirmDialogFactory extends DefaultConfirmDialogFactory {

  private static final long serialVersionUID = 1101464352116863181L;

  @Override
  public ConfirmDialog create(String caption, String message, String okCaption, String cancelCaption,
            String notOkCaption) {
    ConfirmDialog dialog = super.create(caption, message, okCaption, cancelCaption, notOkCaption);

    if (cancelCaption == null)
        removeCancelButton(dialog);

    return dialog;
  }

  protected void removeCancelButton(ConfirmDialog dialog) {
    VerticalLayout dialogContent = (VerticalLayout) dialog.getContent();
    // Assumes the default layout, where the content is a vertical layout whose second child (index
    // 1) is the horizontal button row; any other layout makes these casts throw.
    HorizontalLayout buttonPanel = (HorizontalLayout) dialogContent.getComponent(1);
    Iterator<Component> buttonIterator = buttonPanel.iterator();
    Button removeButton = null;

    while (buttonIterator.hasNext()) {
        Button confirmButton = (Button) buttonIterator.next();
        if (confirmButton.getId().equals("confirmdialog-cancel-button")) {
            removeButton = confirmButton;
            break;
        }
    }

    if (removeButton != null) {
        buttonPanel.removeComponent(removeButton);
        dialog.setContent(dialogContent);
    }
  }
}
