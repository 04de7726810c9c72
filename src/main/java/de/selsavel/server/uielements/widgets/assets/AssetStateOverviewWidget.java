/*
 * A view with the asset-state-overview caption and a borderless maximize button. Its initGUI only
 * sizes the view to fill its container and adds no content.
 */
package de.selsavel.server.uielements.widgets.assets;

import com.vaadin.ui.MenuBar;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.userinteraction.UserInteractionController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetStateOverviewWidget extends AbstractView<ViewConfiguration>
{
	private static final long serialVersionUID = 8809066036989118455L;

	private static final Logger logger = LoggerFactory.getLogger(AssetStateOverviewWidget.class);
	
	public AssetStateOverviewWidget(AbstractPerspective parent, UserInteractionController uiController) 
	{
		super(parent, uiController, "widget.caption.assetstateoverview", AbstractUIElement.MaximizeButton.BORDERLESS);
	}

	/**
	 * The menu parent passed in is ignored; no menu items are added.
	 */
	@Override
	protected void initGUI(MenuBar.MenuItem menuParent) 
	{
		setSizeFull();
	}
}
