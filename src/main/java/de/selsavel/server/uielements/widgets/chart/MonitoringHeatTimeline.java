/*
 * Adds an organize-records button to the header of the inherited heat timeline. Clicking it opens
 * the OrganizeRecords dynamic perspective, taken from the UI's perspective provider, in a modal
 * window titled with the current asset's name. The button is disabled while that window is open
 * and enabled again when it closes. availableRecordingsChanged enables it only when there is a
 * current asset of one of the EntityType.getDOs() types.
 */
package de.selsavel.server.uielements.widgets.chart;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.DynamicMonitoringPerspectives;
import de.selsavel.server.perspectives.impl.GenericPerspective;
import de.selsavel.server.perspectives.uielements.impl.SelsavelHeatTimeline;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heat timeline with an additional button to organize the recordings of the current asset.
 *
 */
public class MonitoringHeatTimeline extends SelsavelHeatTimeline {

	private static final long serialVersionUID = -1087485561754995520L;

	private static final Logger logger = LoggerFactory.getLogger(MonitoringHeatTimeline.class);

	private Button organizeRecordsButton;

	public MonitoringHeatTimeline(AbstractPerspective parent, UserInteractionController diagController) {
		super(parent, diagController);
	}

	private void initRecordOrganization() {

		this.organizeRecordsButton = new Button("widget.button.organizerecords");
		this.organizeRecordsButton.setId("organizerecordsbutton");
		this.organizeRecordsButton.setDescription("timeline.organizerecords.desc");
		this.organizeRecordsButton.setStyleName("quiet");
		this.organizeRecordsButton.addClickListener(l -> {

			logger.info("Opening organize records widget");

			// Disabling the button first stops repeated clicks from opening more windows before
			// the close listener runs.
			organizeRecordsButton.setEnabled(false);
			Optional<GenericPerspective> optPerspective = getOrganizeRecordsPerspectiveOpt();
			if (!optPerspective.isPresent())
				return;
			Window recordOrganization = new Window();
			recordOrganization.setId("organizerecordswindow");
			// get() assumes that a current asset is selected.
			recordOrganization.setCaption(parent.title("widget.caption.organizerecords",
					uiController.getCurrentAsset().get().getDefaultName()));
			recordOrganization.setWidth(75f, Sizeable.Unit.PERCENTAGE);
			recordOrganization.setHeight(75f, Sizeable.Unit.PERCENTAGE);
			recordOrganization.setModal(true);

			optPerspective.get().activate(true);
			GenericPerspective content = optPerspective.get();
			content.setSizeFull();
			recordOrganization.setContent(content);
			parent.getSelsavelUI().addWindow(recordOrganization);

			recordOrganization.addCloseListener(e -> {
				organizeRecordsButton.setEnabled(true);
			});
		});

		addHeaderElement(this.organizeRecordsButton);
	}

	protected Optional<GenericPerspective> getOrganizeRecordsPerspectiveOpt() {
		return getSelsavelUI().getPerspectiveProvider()
				.getDynamicPerspective(DynamicMonitoringPerspectives.OrganizeRecords.name());
	}

	@Override
	public void initGUI() {
		// The button is built before the inherited setup runs, because availableRecordingsChanged
		// dereferences it and must not find null.
		initRecordOrganization();
		super.initGUI();
	}

	@Override
	protected void availableRecordingsChanged(UserInteractionController.InteractionControlMessage msg) {
		// Without a current asset the button is disabled; with one, the asset's type decides.
		organizeRecordsButton.setEnabled(uiController.getCurrentAsset().map(asset -> {
			return asset.isA(EntityType.getDOs());
		}).orElse(false));

		super.availableRecordingsChanged(msg);
	}
}
