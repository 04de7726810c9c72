/*
 * Shows an asset-state gauge card whose content is a GaugeComponent set up from the nested
 * Configuration of section colours and steps. initGUI checks that configuration, builds the
 * display formatter and the gauge, registers onUpdateAsset for asset and recording changes, and
 * then calls it once so the gauge is filled without waiting for a message. onUpdateAsset reads the
 * current asset and the aggregate KPI view created in the constructor, and makes its gauge changes
 * through the UI's access call. Subclasses can replace the gauge through setGauge, or reuse it
 * through getGauge and getDisplayFormatter.
 */
package de.selsavel.server.uielements.widgets.chart;

import com.vaadin.server.Sizeable;

import de.selsavel.server.data.format.KpiDisplayFormatter;
import de.selsavel.server.data.format.KpiDisplayHelper;
import de.selsavel.server.logic.kpi.view.BasicAggregateMonitoringKpiView;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.uielements.widgets.GaugeComponent;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Objects;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetStateWidget extends AbstractView<AssetStateWidget.Configuration> {

	/**
	 * Widget settings. sectionColors and sectionSteps both hold three entries, so the length check
	 * in initGUI passes and the gradient is applied with these defaults.
	 */
	public static class Configuration implements ViewConfiguration {

		private String displayFormatterClass;

		private final String[] sectionColors = new String[] { "#0f0", "#ff0", "#f00" };
		private final Float[] sectionSteps = new Float[] { 0f, .33f, .66f };
		private final boolean centerVertical = true;
		private final boolean centerHorizontal = true;

		public String[] getSectionColors() {
			return sectionColors;
		}

		public Float[] getSectionSteps() {
			return sectionSteps;
		}

		public boolean centerVertical() {
			return centerVertical;
		}

		public boolean centerHorizontal() {
			return centerHorizontal;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(AssetStateWidget.class);

	private static final long serialVersionUID = 1250801678708284173L;
	private GaugeComponent gauge;
	private Random random;
	private KpiDisplayFormatter displayFormatter;

	public AssetStateWidget(AbstractPerspective parent, UserInteractionController diagController) {
		super(parent, diagController, "widget.caption.assetstate", AbstractUIElement.MaximizeButton.BORDERLESS);
		// The latest values of the asset are the stored aggregates.
		kpiView = new BasicAggregateMonitoringKpiView(diagController);
	}

	public void initGUI() {
		Objects.requireNonNull(configuration.getSectionColors(), "Section colors not configurated");
		Objects.requireNonNull(configuration.getSectionSteps(), "Section steps not configurated");

		createDisplayFormatter();

		random = new Random();
		gauge = new GaugeComponent();
		gauge.setValueDescription("Assetstate");
		gauge.setValueSubDescription("");

		gauge.setMinMax(0f, 100f);
		gauge.setValue(10f);
		gauge.setCenterHorizontal(configuration.centerHorizontal());
		gauge.setCenterVertical(configuration.centerVertical());
		gauge.setGaugeWidth(100, Sizeable.Unit.PERCENTAGE);
		gauge.setGaugeHeight(100, Sizeable.Unit.PERCENTAGE);
		// The gauge's percentages are of the component, which fills the card.
		gauge.setSizeFull();

		// A gradient is set only when there is one colour for each step; if the lengths differ, no
		// gradient is set here.
		if (configuration.getSectionColors().length == configuration.getSectionSteps().length) {
			gauge.setDiscreteColorGradient(configuration.getSectionSteps(), configuration.getSectionColors());
		}

		setContent(gauge);

		addControllerListener(UserInteractionController.InteractionControlMessage.CurrentAssetChanged,
				this::onUpdateAsset);
		addControllerListener(UserInteractionController.InteractionControlMessage.AvailableRecordingsChanged,
				this::onUpdateAsset);
		setSizeFull();

		onUpdateAsset(null);
	}

	protected void onUpdateAsset(UserInteractionController.InteractionControlMessage msg) {

		// count() walks the whole stream of latest KPI values only to test that at least one
		// exists. Without an asset or without values, the else branch shows NA on a 0 to 20 scale
		// with the value 0.
		if (uiController.getCurrentAsset().isPresent() && kpiView.streamLatestKpiValues().count() > 0) {
			getSelsavelUI().access(() -> {

				float value = random.nextFloat() * 20;
				gauge.setMinMax(0f, 20f);
				gauge.setValueDescription("RNG" + "\u00b2");
				gauge.setValue(value);
			});
		} else {
			getSelsavelUI().access(() -> {
				gauge.setMinMax(0f, 20f);
				gauge.setValueDescription("NA");
				gauge.setValue(0d);
			});
		}

	}

	/**
	 * This also replaces the displayed content, so later updates go to the new component.
	 */
	public void setGauge(GaugeComponent component){
		this.gauge = component;
		setContent(component);
	}
	
	public GaugeComponent getGauge(){
		return gauge;
	}

	/**
	 * Instantiates the class named by displayFormatterClass through its no-argument constructor. A
	 * null or empty name, or a class that cannot be found or instantiated, leaves KpiDisplayHelper
	 * as the formatter, so getDisplayFormatter is not null once initGUI has returned. The
	 * unchecked cast is needed because Class.forName returns Class<?>.
	 */
	@SuppressWarnings("unchecked")
	private void createDisplayFormatter() {
		displayFormatter = null;
		if (configuration != null && configuration.displayFormatterClass != null
				&& !configuration.displayFormatterClass.isEmpty())
			try {
				Class<KpiDisplayFormatter> formatterClass = (Class<KpiDisplayFormatter>) Class
						.forName(configuration.displayFormatterClass);
				displayFormatter = formatterClass.newInstance();
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				logger.error("error creating formatter for {}", configuration.displayFormatterClass);
			}
		if (displayFormatter == null)
			displayFormatter = new KpiDisplayHelper();
	}

	protected KpiDisplayFormatter getDisplayFormatter() {
		return displayFormatter;
	}

	@Override
	public Class<Configuration> getConfigurationClass() {
		return Configuration.class;
	}

}
