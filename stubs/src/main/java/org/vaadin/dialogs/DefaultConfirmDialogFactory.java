/*
 * Stand-in for the ConfirmDialog add-on (org.vaadin.dialogs), written from the project's calls.
 */
package org.vaadin.dialogs;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

/**
 * Builds the standard confirm dialog. Its content is a {@link VerticalLayout} whose child 0 is a
 * borderless {@link Panel} holding the message {@link Label} and whose child 1 is a
 * {@link HorizontalLayout} of buttons: Cancel (id {@code confirmdialog-cancel-button}) and OK (id
 * {@code confirmdialog-ok-button}); the "not OK" caption is not used.
 * The width is 28 em and the height, in em, grows with the length of the message.
 */
public class DefaultConfirmDialogFactory implements ConfirmDialog.Factory {


	static final String DEFAULT_OK_CAPTION = "OK";
	static final String DEFAULT_CANCEL_CAPTION = "Cancel";
	private static final float WIDTH_EM = 28f;
	/** characters of a message line in the default width */
	private static final int LINE_LENGTH = 45;

	@Override
	public ConfirmDialog create(String caption, String message, String okCaption, String cancelCaption,
			String notOkCaption) {
		ConfirmDialog dialog = new ConfirmDialog();
		dialog.setId("confirmdialog-window");
		dialog.setCaption(caption != null ? caption : "");
		dialog.setResizable(false);
		dialog.setClosable(true);

		Label messageLabel = new Label(message != null ? message : "");
		messageLabel.setWidth(100, Unit.PERCENTAGE);
		Panel messagePanel = new Panel(messageLabel);
		messagePanel.addStyleName(ValoTheme.PANEL_BORDERLESS);
		messagePanel.setSizeFull();

		Button cancel = new Button(cancelCaption != null ? cancelCaption : DEFAULT_CANCEL_CAPTION);
		cancel.setId("confirmdialog-cancel-button");
		Button ok = new Button(okCaption != null ? okCaption : DEFAULT_OK_CAPTION);
		ok.setId("confirmdialog-ok-button");
		ok.addStyleName(ValoTheme.BUTTON_PRIMARY);
		ok.setClickShortcut(KeyCode.ENTER);

		HorizontalLayout buttons = new HorizontalLayout(cancel, ok);

		VerticalLayout content = new VerticalLayout(messagePanel, buttons);
		content.setSizeFull();
		content.setExpandRatio(messagePanel, 1f);
		content.setComponentAlignment(buttons, Alignment.BOTTOM_RIGHT);
		dialog.setContent(content);

		dialog.setWidth(WIDTH_EM, Unit.EM);
		dialog.setHeight(9f + 1.6f * lineCount(message), Unit.EM);
		dialog.setParts(messageLabel, ok, cancel);
		return dialog;
	}

	/** Estimated number of lines the message takes. */
	private static int lineCount(String message) {
		if (message == null || message.isEmpty()) {
			return 1;
		}
		int lines = 0;
		for (String paragraph : message.split("\n|<br\\s*/?>", -1)) {
			lines += Math.max(1, (paragraph.length() + LINE_LENGTH - 1) / LINE_LENGTH);
		}
		return lines;
	}
}
