package de.selsavel.server.uielements.widgets.spectrogram;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.uielements.widgets.AbstractCanvasGraphConfiguration;
import de.selsavel.server.uielements.widgets.CanvasGraphParams;
import de.selsavel.server.userinteraction.UserInteractionController;

public class SpectrogramWidget extends AbstractView<SpectrogramWidget.Configuration> {
	
	private static final long serialVersionUID = -470191449804354979L;
	
	/**
	 * Labels are shown by default, and the range defaults to -100 to 0.
	 */
	public static class Configuration extends AbstractCanvasGraphConfiguration {
		
		private boolean displayLabels = true;
    	private double min = -100;
    	private double max = 0;
    }
	
	protected SpectrogramComponent specgram;
	
	private Configuration config;
	
	public SpectrogramWidget(AbstractPerspective parent, UserInteractionController uiController, String titleID, AbstractUIElement.MaximizeButton maximizeButton) {
		
		super(parent, uiController, titleID, maximizeButton);		
	}
	
	/**
	 * Reads config, so configure must run first, or config is still null here.
	 */
	protected void initGUI() {
		
		CanvasGraphParams canvasGraphParams = config.toCanvasGraphParams();
		
		specgram = new SpectrogramComponent(canvasGraphParams);
		specgram.setSizeFull();
		specgram.setResponsive(true);
		
		setContent(specgram);
		setSizeFull();
	}

	@Override
	public void configure(SpectrogramWidget.Configuration config) {
	
		this.config = config;
	}

	/**
	 * Tells the framework which class to build for configure.
	 */
	public Class<Configuration> getConfigurationClass() {

		return Configuration.class;
	}
}
