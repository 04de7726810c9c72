/*
 * A diagnosis view that shows one full-size SpectrumComponent built from its Configuration.
 * configure only stores the configuration. initGUI reads it to build the component, so configure
 * has to run first, or initGUI throws NullPointerException on the null config.
 */
package de.selsavel.server.uielements.widgets.spectrum;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.uielements.widgets.AbstractCanvasGraphConfiguration;
import de.selsavel.server.uielements.widgets.CanvasGraphParams;
import de.selsavel.server.userinteraction.UserInteractionController;

public class SpectrumWidget extends AbstractView<SpectrumWidget.Configuration> {
	
	/**
	 * Defaults here differ from the component state's stroke colour, which initGUI sets from here;
	 * the canvas values are copied over through toCanvasGraphParams.
	 */
	public static class Configuration extends AbstractCanvasGraphConfiguration {
		/**
		 * These fields are private but still readable by initGUI, because Java lets an outer class
		 * reach the private members of its nested class.
		 */
		private double min = -100;
		private double max = 0;
		private String strokeColor = "black";
	}

	private static final long serialVersionUID = 8357395145345898061L;
	/**
	 * Stays null until configure is called.
	 */
	private Configuration config;

	public SpectrumWidget(AbstractPerspective container, UserInteractionController diagController) {
		super(container, diagController);
	}

	@Override
	public void configure(Configuration config) {
		this.config = config;
	}

	public Class<Configuration> getConfigurationClass() {
		return Configuration.class;
	}

	protected void initGUI() {
		// A fresh parameter object is built from the configuration's canvas settings on each
		// initGUI call.
		CanvasGraphParams canvasGraphParams = config.toCanvasGraphParams();
		SpectrumComponent spectrumComponent = new SpectrumComponent(canvasGraphParams);
		// The component has no setter for the colour, so it is written straight into its shared
		// state, replacing the state's own default.
		spectrumComponent.getState().strokeColor = config.strokeColor;
		// Passes the configured range through unchanged; with the defaults this is -100 to 0.
		spectrumComponent.updateData(config.min, config.max);
		// Both the component and this view are made full size and responsive, so the graph fills
		// whatever space the view gets.
		spectrumComponent.setSizeFull();
		spectrumComponent.setResponsive(true);
		setContent(spectrumComponent);
		setSizeFull();
		setResponsive(true);
	}
}
