/*
 * Shows one image scaled to fit inside the view and centered without tiling. The image can be
 * swapped or cleared through setImage, which needs initGUI to have created the image component
 * first.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.server.Resource;
import com.vaadin.ui.MenuBar;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Optional;

import org.vaadin.alump.scaleimage.ScaleImage;
import org.vaadin.alump.scaleimage.css.BackgroundPositionX;
import org.vaadin.alump.scaleimage.css.BackgroundPositionY;
import org.vaadin.alump.scaleimage.css.BackgroundRepeat;
import org.vaadin.alump.scaleimage.css.BackgroundSize;

public class SelsavelImage extends AbstractView{

	private static final long serialVersionUID = 2196153936302516733L;
	
	private ScaleImage icon;

	public SelsavelImage(AbstractPerspective parent, UserInteractionController uiController, String caption, AbstractUIElement.MaximizeButton maximizable) {
		super(parent, uiController, caption, maximizable);
	}

	@Override
	protected void initGUI(MenuBar.MenuItem menuPara) {
		icon = new ScaleImage();
		// CONTAIN keeps the whole image visible at its aspect ratio. NO_REPEAT and the two centers
		// place a single copy in the middle.
		icon.setCssValues(BackgroundSize.CONTAIN, BackgroundRepeat.NO_REPEAT, BackgroundPositionX.CENTER, BackgroundPositionY.CENTER);
		icon.setSizeFull();
		setContent(icon);
		setSizeFull();
	}

	/**
	 * Clears the source first, so an empty Optional leaves the view blank instead of showing the
	 * previous image.
	 */
	public void setImage(Optional<Resource> imageforID) {
		icon.setSource(null);
		if(imageforID.isPresent())
		{
			icon.setSource(imageforID.get());
		}
	}

}
