/*
 * View that draws the spectrogram of the current selection. configure must run before initGUI,
 * because initGUI builds the component from the configuration. initGUI also registers a listener
 * so that a change of recording, asset or channel redraws the view. A redraw passes the selected
 * signal's spectrogram with the configured dB range, a frequency range from zero to half the
 * sample rate, and the fixed colors.
 */
package de.selsavel.server.uielements.widgets.spectrogram;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.uielements.widgets.AbstractCanvasGraphConfiguration;
import de.selsavel.server.uielements.widgets.CanvasGraphParams;
import de.selsavel.server.uielements.widgets.RecordingSignal;
import de.selsavel.server.userinteraction.UserInteractionController;

public class SpectrogramWidget extends AbstractView<SpectrogramWidget.Configuration> {
	
	private static final long serialVersionUID = -470191449804354979L;
	
	public static class Configuration extends AbstractCanvasGraphConfiguration {
		
		private boolean displayLabels = true;
    	/**
    	 * Passed to the spectrogram as minDb and maxDb, so the default dB range is -100 to 0.
    	 */
    	private double min = -100;
    	private double max = 0;
    }
	
	protected SpectrogramComponent specgram;
	
	private Configuration config;
	
	public SpectrogramWidget(AbstractPerspective parent, UserInteractionController uiController) {
		this(parent, uiController, "widget.caption.spectogram", AbstractUIElement.MaximizeButton.BORDERLESS);
	}

	public SpectrogramWidget(AbstractPerspective parent, UserInteractionController uiController, String titleID, AbstractUIElement.MaximizeButton maximizeButton) {
		
		super(parent, uiController, titleID, maximizeButton);		
	}
	
	protected void initGUI() {
		
		CanvasGraphParams canvasGraphParams = config.toCanvasGraphParams();
		
		specgram = new SpectrogramComponent(canvasGraphParams);
		specgram.setSizeFull();
		specgram.setResponsive(true);
		
		setContent(specgram);
		setSizeFull();

		// The three messages cover every selection change that repaints; the direct call that
		// follows draws the current selection without waiting for one.
		addUiControllerListener(msg -> repaint(), UserInteractionController.InteractionControlMessage.CurrentRecordingChanged,
				UserInteractionController.InteractionControlMessage.CurrentAssetChanged,
				UserInteractionController.InteractionControlMessage.CurrentChannelChanged);
		repaint();
	}

	/**
	 * Draws the spectrogram of the selected channel of the current recording in the configured
	 * range; leaves the last drawing when there is none.
	 */
	protected void repaint() {
		RecordingSignal.ofCurrentSelection(uiController).ifPresent(signal -> {
			double[][] spectrogram = signal.spectrogram();
			// An empty matrix is skipped, so updateData's empty check does not throw here and the
			// previous drawing stays.
			if (spectrogram.length > 0) {
				// The upper frequency is half the sample rate; for example, 44100 gives 22050. No
				// audio resource is passed.
				specgram.updateData(spectrogram, config.min, config.max, 0, signal.getSampleRate() / 2,
						RecordingSignal.COLORS, signal.getDuration(), null);
			}
		});
	}

	@Override
	public void configure(SpectrogramWidget.Configuration config) {
	
		this.config = config;
	}

	public Class<Configuration> getConfigurationClass() {

		return Configuration.class;
	}
}
