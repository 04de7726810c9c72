/*
 * Shows a PDF from a stream resource, or nothing when the resource is empty.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.server.StreamResource;
import com.vaadin.ui.MenuBar;
import com.whitestein.vaadin.widgets.wtpdfviewer.WTPdfViewer;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Optional;

public class SelsavelPDFViewer extends AbstractView{

	private static final long serialVersionUID = 1614679045737340446L;
	
	private WTPdfViewer pdfViewer = new WTPdfViewer();

	public SelsavelPDFViewer(AbstractPerspective parent, UserInteractionController uiController, String caption, AbstractUIElement.MaximizeButton maximizable) {
		super(parent, uiController, caption, maximizable);
	}

	@Override
	protected void initGUI(MenuBar.MenuItem menuPara) {
		// Replaces the field's initial viewer, so setResource feeds the instance that was added as
		// content.
		pdfViewer = new WTPdfViewer();
		pdfViewer.setSizeFull();
		setContent(pdfViewer);
	}

	/**
	 * An empty Optional passes null to the viewer to clear the current document.
	 */
	public void setResource(Optional<StreamResource> pdfInput) {
		if(pdfInput.isPresent())
		{
			pdfViewer.setResource(pdfInput.get());
		}
		else
		{
			pdfViewer.setResource(null);
		}
	}

}
