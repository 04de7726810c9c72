/*
 * Builds one view from spectrogram, level graph, time signal, spectrum and color gradient widgets,
 * all fed from the current recording selection. initGUI places a left vertical split and a right
 * vertical split side by side in a horizontal split. The right split's upper slot stays empty
 * until a subclass fills it through setPanelContent. Listeners copy user-dragged positions from
 * one vertical split to the other. repaint clears every graph and redraws it from RecordingSignal;
 * it needs initGUI to have created the components first.
 */
package de.selsavel.server.uielements.widgets;

import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.uielements.widgets.colorgradient.ColorGradientComponent;
import de.selsavel.server.uielements.widgets.levelgraph.ColoredGraph;
import de.selsavel.server.uielements.widgets.levelgraph.LevelGraphComponent;
import de.selsavel.server.uielements.widgets.spectrogram.SpectrogramComponent;
import de.selsavel.server.uielements.widgets.spectrum.SpectrumComponent;
import de.selsavel.server.uielements.widgets.timeline.TimelineComponent;
import de.selsavel.server.uielements.widgets.timesignal.TimeSignalComponent;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.MediaGalleryType;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Aggregation of several graph widgets of a spectrogram all together
 */
public class SpectrogramAggregateWidget extends AbstractView<SpectrogramAggregateWidget.Configuration> {
	private static final long serialVersionUID = 233775915978142108L;
	
	/**
	 * Height of timeline in px
	 */
	private static final int TIMELINE_HEIGHT = 13;

	/**
	 * Line color for both the level graph and the time-signal graph.
	 */
	private static final String GRAPH_COLOR = "#287e8f";

	/**
	 * These components are null until initGUI creates them.
	 */
	protected SpectrogramComponent spectrogramComponent;
	protected LevelGraphComponent levelGraphComponent;
	protected TimeSignalComponent timeSignalComponent;
	protected SpectrumComponent spectrumComponent;
	protected ColorGradientComponent colorGradientComponent;
	
	private VerticalSplitPanel verticalSplitPanelRight;
	protected HorizontalSplitPanel horizontalSplitPanel;
	
	public static class Configuration extends AbstractCanvasGraphConfiguration {
		Map<MediaGalleryType, String> uniqueGalleryKeys = Collections.emptyMap(); 
		public boolean enableScreenshot;
		/**
		 * Copied into the params in initGUI, replacing the false default set by
		 * toCanvasGraphParams.
		 */
		private boolean fixedCursor;
		public boolean showKpiSelector = true;
		public int maxSelectableKpis;
		public boolean useDarkThemeColors = true;
		/**
		 * Copied into the params in initGUI in the same way as fixedCursor.
		 */
		public boolean showButtons = true;
	}
	
	public SpectrogramAggregateWidget(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent, uiController, "widget.caption.spectogram", AbstractUIElement.MaximizeButton.BORDERLESS);
	}

	@Override
	protected void initGUI(MenuBar.MenuItem menuParent) {
		super.initGUI(menuParent);
		
		//left side (spectrogram, levelgraph and timesignal)
		VerticalSplitPanel verticalSplitPanelLeft = new VerticalSplitPanel();
		verticalSplitPanelLeft.setSizeFull();
		
		// One params object is shared by the spectrogram, level graph, time signal and spectrum
		// components, so they all get the same styling.
		CanvasGraphParams canvasGraphParams = configuration.toCanvasGraphParams();
		canvasGraphParams.setFixedCursor(configuration.fixedCursor);
		canvasGraphParams.setShowButtons(configuration.showButtons);
		
		spectrogramComponent = new SpectrogramComponent(canvasGraphParams);
		spectrogramComponent.setSizeFull();
		spectrogramComponent.setResponsive(true);
		
		//spectro + timeline in vertical layout
		VerticalLayout spectroAndTimeline = new VerticalLayout();
		spectroAndTimeline.setSizeFull();
		spectroAndTimeline.setResponsive(true);
		spectroAndTimeline.setMargin(false);
		spectroAndTimeline.setSpacing(false);
		// The lower half of the left split holds the spectrogram with the timeline under it.
		verticalSplitPanelLeft.setSecondComponent(spectroAndTimeline);
		
		// The timeline receives only the global event id, not the full params.
		final TimelineComponent timeline = new TimelineComponent(configuration.globalEventId);
		timeline.setWidth(100, Sizeable.Unit.PERCENTAGE);
		timeline.setHeight(TIMELINE_HEIGHT, Sizeable.Unit.PIXELS);
		timeline.setResponsive(true);
		
		spectroAndTimeline.addComponents(spectrogramComponent, timeline);
		// Ratio 1 gives the spectrogram all height left after the fixed 13 px timeline.
		spectroAndTimeline.setExpandRatio(spectrogramComponent, 1.0f);
		
		CssLayout layout = new CssLayout();
		layout.setSizeFull();
		
		// The upper half of the left split holds the level graph and time signal in one CssLayout.
		verticalSplitPanelLeft.setFirstComponent(layout);
		
		levelGraphComponent = new LevelGraphComponent(canvasGraphParams);
		levelGraphComponent.setSizeFull();
		levelGraphComponent.setResponsive(true);
		layout.addComponent(levelGraphComponent);
		
		timeSignalComponent = new TimeSignalComponent(canvasGraphParams);
		timeSignalComponent.setSizeFull();
		timeSignalComponent.setResponsive(true);
		layout.addComponent(timeSignalComponent);

		//right side (spectrum, colorgradient and empty)
		verticalSplitPanelRight = new VerticalSplitPanel();
		verticalSplitPanelRight.setSizeFull();
		
		spectrumComponent = new SpectrumComponent(canvasGraphParams);
		spectrumComponent.setSizeFull();
		
		colorGradientComponent = new ColorGradientComponent();
		colorGradientComponent.setWidth(100, Sizeable.Unit.PERCENTAGE);
		// Sized like the timeline, so both bottom strips have the same height.
		colorGradientComponent.setHeight(TIMELINE_HEIGHT, Sizeable.Unit.PIXELS);
		
		VerticalLayout spectrumLayout = new VerticalLayout(spectrumComponent, colorGradientComponent);
		spectrumLayout.setSizeFull();
		spectrumLayout.setMargin(false);
		spectrumLayout.setSpacing(false);
		spectrumLayout.setExpandRatio(spectrumComponent, 1.0f);
		// Only the lower half of the right split is set here; the upper half is left for
		// setPanelContent.
		verticalSplitPanelRight.setSecondComponent(spectrumLayout);
		
		//main panel (horizontal)
		horizontalSplitPanel = new HorizontalSplitPanel();
		horizontalSplitPanel.setSizeFull();
		horizontalSplitPanel.setFirstComponent(verticalSplitPanelLeft);
		horizontalSplitPanel.setSecondComponent(verticalSplitPanelRight);
		// The left side gets 80% of the width and the right side 20%.
		horizontalSplitPanel.setSplitPosition(80, Sizeable.Unit.PERCENTAGE);
		
		// sync split positions of left and right vertical split panel 
		verticalSplitPanelLeft.addSplitPositionChangeListener(splitPositionChangeEvent-> {
			// A position set from the other listener does not count as user-originated, so this
			// check stops the two listeners from calling each other in a loop.
			if(!splitPositionChangeEvent.isUserOriginated()) {
				return;
			}
			verticalSplitPanelRight.setSplitPosition(splitPositionChangeEvent.getSplitPosition());			
		});
		verticalSplitPanelRight.addSplitPositionChangeListener(splitPositionChangeEvent-> {
			if(!splitPositionChangeEvent.isUserOriginated()) {
				return;
			}
			verticalSplitPanelLeft.setSplitPosition(splitPositionChangeEvent.getSplitPosition());						
		});
		// Content is set only after the whole tree and both listeners are in place.
		setContent(horizontalSplitPanel);
		addStyleName("spectrogram-aggregate");
		setScreenshotVisible(configuration.enableScreenshot);
		setSizeFull();
		setResponsive(true);
		
		//repaint when changed asset, recording or channel change
		addUiControllerListener(msg->repaint(), UserInteractionController.InteractionControlMessage.CurrentRecordingChanged, UserInteractionController.InteractionControlMessage.CurrentAssetChanged,
				UserInteractionController.InteractionControlMessage.CurrentChannelChanged);
		
		// Draws the data of the selection that is current when the view is built.
		repaint();
	}
	
	/**
	 * Called once at the end of initGUI and again on each recording, asset or channel change; draws
	 * the selected channel of the current recording. Specialized classes may draw other data.
	 */
	protected void repaint() {
		// Clearing comes before the selection lookup, so with no selection the graphs stay empty
		// instead of showing the previous recording.
		levelGraphComponent.removeAllGraphs();
		timeSignalComponent.removeAllGraphs();
		spectrogramComponent.clearData();
		Optional<RecordingSignal> optSignal = RecordingSignal.ofCurrentSelection(uiController);
		// The early return also leaves the spectrum range and the color gradient as they were.
		if (!optSignal.isPresent()) {
			return;
		}
		RecordingSignal signal = optSignal.get();
		double duration = signal.getDuration();

		double[][] spectrogram = signal.spectrogram();
		// An empty spectrogram skips the range and the updates, so the spectrum keeps its previous
		// range.
		if (spectrogram.length > 0) {
			double[] dbRange = RecordingSignal.range(spectrogram);
			// The frequency axis runs from 0 to half the sample rate, e.g. 0 to 22050 for a 44100
			// Hz signal.
			spectrogramComponent.updateData(spectrogram, dbRange[0], dbRange[1], 0, signal.getSampleRate() / 2,
					RecordingSignal.COLORS, duration, null);
			spectrumComponent.updateData(dbRange[0], dbRange[1]);
		}
		colorGradientComponent.setColorGradient(RecordingSignal.COLORS);

		double[] levels = signal.levels();
		double[] levelRange = RecordingSignal.range(levels);
		levelGraphComponent.addGraph(new ColoredGraph(levels, GRAPH_COLOR, levelRange[0], levelRange[1],
				signal.getName(), "dB"));
		// No resource is passed, only the duration.
		levelGraphComponent.updateData((Resource) null, duration);

		// The time signal graph is scaled by the min and max range of the raw values and labeled
		// with the signal's own unit.
		double[] valueRange = RecordingSignal.range(signal.getValues());
		timeSignalComponent.addGraph(new ColoredGraph(signal.getValues(), GRAPH_COLOR, valueRange[0], valueRange[1],
				signal.getName(), signal.getUnit()));
		// No audio is passed, only the duration.
		timeSignalComponent.updateAudio(null, duration);
	}

	@Override
	protected void onMaximize() {
		//Resize canvases
		spectrogramComponent.resize();
		levelGraphComponent.resize();
		timeSignalComponent.resize();
		spectrumComponent.resize();
	}
	
	protected void setPanelContent(Component content) {		
		// verticalSplitPanelRight is created only in initGUI, so an earlier call fails here with
		// this message.
		Objects.requireNonNull(verticalSplitPanelRight, "Must call initGUI first!");
		// Fills the upper slot of the right split that initGUI leaves empty.
		verticalSplitPanelRight.setFirstComponent(content);		
	}

	public Class<Configuration> getConfigurationClass() {
		return Configuration.class;
	}	
}
