/*
 * A view with no content of its own: the constructor and the menu-based initGUI both only delegate
 * to AbstractView, so it shows whatever the superclass builds.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.ui.MenuBar;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.userinteraction.UserInteractionController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfig extends AbstractView<ViewConfiguration> {

	private static final long serialVersionUID = 6751667053947496202L;
	private static final Logger logger = LoggerFactory.getLogger(ServerConfig.class);

	public ServerConfig(AbstractPerspective parent, UserInteractionController diagController) 
	{
		super(parent,diagController);
	}
	
	@Override
	protected void initGUI(MenuBar.MenuItem menuParent) {
		super.initGUI(menuParent);
	}
}
