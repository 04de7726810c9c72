/*
 * Stand-in for the ConfirmDialog add-on (org.vaadin.dialogs), written from the project's calls.
 */
package org.vaadin.dialogs;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;

/**
 * A modal window with a message, an OK and a Cancel button. Closing it, by a button or the window's
 * close control, calls the {@link Listener} once; {@link #isConfirmed()} tells whether OK was
 * pressed. The window is built by the {@link Factory} ({@link DefaultConfirmDialogFactory} by
 * default; its content layout is described there).
 */
public class ConfirmDialog extends Window {

	/** How the message is shown. */
	public enum ContentMode {
		/** plain text */
		TEXT,
		/** HTML */
		HTML
	}

	/** Called once when the dialog is closed. */
	@FunctionalInterface
	public interface Listener extends Serializable {
		void onClose(ConfirmDialog dialog);
	}

	/** Builds the dialogs shown by the static {@code show} methods. */
	public interface Factory extends Serializable {
		ConfirmDialog create(String caption, String message, String okCaption, String cancelCaption, String notOkCaption);
	}

	private static Factory factory = new DefaultConfirmDialogFactory();

	private Label messageLabel;
	private Button okButton;
	private boolean confirmed;
	private boolean listenerCalled;
	private Listener listener;

	public ConfirmDialog() {
		addCloseListener((CloseListener) e -> notifyListener());
	}

	/**
	 * Shows a modal dialog; the listener is called when it closes.
	 *
	 * @param okCaption     OK button caption, null for the default
	 * @param cancelCaption Cancel button caption, null for the default
	 * @return the dialog shown
	 */
	public static ConfirmDialog show(UI ui, String caption, String message, String okCaption, String cancelCaption,
			Listener listener) {
		ConfirmDialog dialog = factory.create(caption, message, okCaption, cancelCaption, null);
		dialog.show(ui, listener, true);
		return dialog;
	}

	/**
	 * Shows a modal dialog; the runnable runs when the user confirms.
	 *
	 * @return the dialog shown
	 */
	public static ConfirmDialog show(UI ui, String caption, String message, String okCaption, String cancelCaption,
			Runnable onConfirm) {
		return show(ui, caption, message, okCaption, cancelCaption, dialog -> {
			if (dialog.isConfirmed()) {
				onConfirm.run();
			}
		});
	}

	/**
	 * Opens this dialog in the UI.
	 */
	public void show(UI ui, Listener closeListener, boolean modal) {
		this.listener = closeListener;
		this.listenerCalled = false;
		this.confirmed = false;
		setModal(modal);
		center();
		ui.addWindow(this);
	}

	/** Wires the parts built by a factory. */
	void setParts(Label message, Button ok, Button cancel) {
		this.messageLabel = message;
		this.okButton = ok;
		ok.addClickListener((Button.ClickListener) e -> closeWith(true));
		cancel.addClickListener((Button.ClickListener) e -> closeWith(false));
	}

	private void closeWith(boolean confirm) {
		confirmed = confirm;
		close();
		// a dialog that was never added to a UI gets no close event
		notifyListener();
	}

	private void notifyListener() {
		if (!listenerCalled && listener != null) {
			listenerCalled = true;
			listener.onClose(this);
		}
	}

	/**
	 * @return true if the dialog was closed with OK
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

	public Button getOkButton() {
		return okButton;
	}

	/**
	 * Sets how the message is shown.
	 */
	public void setContentMode(ContentMode mode) {
		if (messageLabel == null) {
			return;
		}
		switch (mode) {
		case HTML:
			messageLabel.setContentMode(com.vaadin.shared.ui.ContentMode.HTML);
			break;
		default:
			messageLabel.setContentMode(com.vaadin.shared.ui.ContentMode.TEXT);
		}
	}
}
