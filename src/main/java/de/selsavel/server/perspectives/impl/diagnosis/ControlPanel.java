/*
 * Shows one image that scales to fit the panel, centred and not repeated. initGUI builds the image
 * component, loads a fixed picture from the web application's WEB-INF/images folder and makes the
 * image the panel's full-size content. setImage later swaps or clears the picture and needs
 * initGUI to have run first.
 */
package de.selsavel.server.perspectives.impl.diagnosis;

import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinService;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.io.File;
import java.util.Optional;

import org.vaadin.alump.scaleimage.ScaleImage;
import org.vaadin.alump.scaleimage.css.BackgroundPositionX;
import org.vaadin.alump.scaleimage.css.BackgroundPositionY;
import org.vaadin.alump.scaleimage.css.BackgroundRepeat;
import org.vaadin.alump.scaleimage.css.BackgroundSize;

public class ControlPanel extends AbstractView{
	
	private static final long serialVersionUID = 7691022510713061510L;

	private ScaleImage icon;
	
	public ControlPanel(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent, uiController, "panel.caption.controls", AbstractUIElement.MaximizeButton.BORDERLESS);
	}
	
	@Override
	public void initGUI() {
		icon = new ScaleImage();
		icon.setCssValues(BackgroundSize.CONTAIN,
                          BackgroundRepeat.NO_REPEAT,
                          BackgroundPositionX.CENTER,
                          BackgroundPositionY.CENTER);
		
		
		icon.setSizeFull();
		
		// The path comes from the current VaadinService, so initGUI must run while a Vaadin
		// service is current.
		FileResource pic = new FileResource(new File(VaadinService.getCurrent().getBaseDirectory().getAbsolutePath()+"/WEB-INF/images/meme.jpg"));

		this.setImage(Optional.ofNullable(pic));
		
		this.setContent(icon);
		
		this.setSizeFull();
	}

	public void setImage(Optional<Resource> imageforID) {
		// Clearing first means an empty Optional removes the previous picture instead of keeping
		// it.
		icon.setSource(null);
		
		if (imageforID.isPresent()){
			icon.setSource(imageforID.get());
		}
	}
}
