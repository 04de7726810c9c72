/*
 * Holds one modal, 300-pixel-wide warnings window for the enclosing perspective and shows it near
 * a given screen point.
 */
package de.selsavel.server.uielements.widgets;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Window;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.userinteraction.UserInteractionController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarningsWidget extends AbstractView<ViewConfiguration> {

	private static final long serialVersionUID = -8041174890599322887L;

	private static final Logger logger = LoggerFactory.getLogger(WarningsWidget.class);

	/**
	 * Built once by initGUI and reused by every show call.
	 */
	private Window warnings;

	public WarningsWidget(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent, uiController, "widget.caption.warnings", AbstractUIElement.MaximizeButton.BORDERLESS);
		initGUI();
	}

	/**
	 * Runs from the constructor and again from init() once attached; the window is built only once.
	 */
	@Override
	protected void initGUI() {
		if (warnings != null) {
			return;
		}
		warnings = new Window();
		warnings.setId("warningswindow");
		warnings.setCaption(parent.title("warnings.window.caption"));
		warnings.setWidth(300.0f, Sizeable.Unit.PIXELS);
		warnings.setModal(true);

	}

	public Window show(int x, int y) {
		// The window opens offset from the given point: for example, x=100 and y=40 place it at
		// 350, 65. It is then added to the perspective's UI and returned to the caller.
		warnings.setPosition(x + 250, y + 25);
		parent.getSelsavelUI().addWindow(warnings);
		return warnings;
	}

}
