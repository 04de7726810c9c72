/*
 * Opens a localized OK/cancel confirmation for unlinking as soon as it is constructed, and hands
 * the user's choice to the given listener.
 */
package de.selsavel.server.uielements.dialogs;

import com.vaadin.ui.UI;

import de.selsavel.server.tools.Localizer;

import org.vaadin.dialogs.ConfirmDialog;

public class RemoveLinkDialog {

    private static final long serialVersionUID = -5299004329251746653L;

    private ConfirmDialog dialog;

    public RemoveLinkDialog(UI parent, ConfirmDialog.Listener listener) {

        dialog = ConfirmDialog.show(
                parent,
                Localizer.text("assettree.dialog.unlink"),
                Localizer.text("assettree.dialog.unlink.message"),
                Localizer.text("ok"), Localizer.text("assettree.dialog.cancel"),
                listener);

        // HTML content mode lets the localized message text carry markup.
        dialog.setContentMode(ConfirmDialog.ContentMode.HTML);

    }

    /**
     * Returns the already shown dialog, for example so a caller can close it.
     */
    public ConfirmDialog getDialog() {

        return dialog;

    }

}
