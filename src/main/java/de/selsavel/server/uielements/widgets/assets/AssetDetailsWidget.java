/*
 * A Spring prototype view that wraps a GridDataProvider and keeps it showing details of the user's
 * current asset. initGUI initializes the provider and lays it out. It then fills the grid once,
 * listens for CurrentAssetChanged, and registers on the message bus so deletions trigger a
 * refresh. assetUpdated picks what to show. Characteristics and measurement channels resolve to
 * their parent measurement location. Data-acquisition assets show nothing, and any other asset is
 * shown itself. Each grid update is passed through the UI's access call.
 */
package de.selsavel.server.uielements.widgets.assets;

import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.services.CharacteristicsService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.eventbus.BusReceiver;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.events.SubTreeDeletedMessage;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.interfaces.GridDataProvider;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Shows details about the selected Asset. */
@Component("assetDetailsWidget")
@Scope("prototype")
public class AssetDetailsWidget extends AbstractView<ViewConfiguration> implements BusReceiver 
{
	private static final long serialVersionUID = 191280867472994279L;
	
	/**
	 * Transient, so the provider is not part of the widget's serialized state.
	 */
	private transient GridDataProvider<AssetEntity> gridDataProvider;

	public AssetDetailsWidget(AbstractPerspective parent, UserInteractionController uiController) 
	{
		super(parent, uiController, "widget.caption.assetdetails", AbstractUIElement.MaximizeButton.BORDERLESS);
		// The default provider is an AssetDetailsGrid with id "assetattributegrid".
		this.gridDataProvider = new AssetDetailsGrid("assetattributegrid", uiController);
	}
	
	/**
	 * Lets a different GridDataProvider be supplied in place of the default grid.
	 */
	public AssetDetailsWidget(AbstractPerspective parent, UserInteractionController uiController, GridDataProvider<AssetEntity> gridDataProvider) 
	{
		super(parent, uiController, "widget.caption.assetdetails", AbstractUIElement.MaximizeButton.BORDERLESS);
		this.gridDataProvider = gridDataProvider;
	}
	
	@Override
	protected void initGUI()
	{
	    // init runs before getComponent is placed in the layout, so the grid has its columns
	    // before it is shown.
	    gridDataProvider.init();
	    VerticalLayout parent = new VerticalLayout(gridDataProvider.getComponent());
	    parent.setMargin(false);
	    parent.setSizeFull();
	    setContent(parent);
	    setSizeFull();

	    // initial update
	    assetUpdated(null);
	    // react to changes of the current asset
	    uiController.addListener(UserInteractionController.InteractionControlMessage.CurrentAssetChanged, this::assetUpdated);
	    // listen to messages to know when assets are deleted
	    BusProvider.get().register(this);
	}

	private void assetUpdated(UserInteractionController.InteractionControlMessage msg)
	{
		// When there is no current asset, the optional is already empty and the grid is cleared
		// through setData(null).
		uiController.getCurrentAsset().flatMap(assetEntity -> 
	    {
			if (assetEntity.isA(EntityType.FixedEntityType.Characteristic) || assetEntity.isA(EntityType.FixedEntityType.MeasurementChannel))
			{
				// detail the subchannel's parent measurement location
				try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) 
				{
					// The ConfigurationDAO lives only for this lookup; try-with-resources closes
					// it once the parent location has been found.
					CharacteristicsService characteristicsService = EntityServiceFactory.create(CharacteristicsService.class, dao);
					return characteristicsService.getParentMeasurementLocation(uiController.getCurrentProject(), assetEntity); 
				} 
			}
			else if (assetEntity instanceof DataAcquisitionAssetEntity) {
				// Data-acquisition assets resolve to empty, which clears the grid instead of
				// showing their details.
				return Optional.<AssetEntity>empty();
			}
			else {
				return Optional.of(assetEntity);
			}
		}).ifPresentOrElse(assetEntity -> 
		{
			// The single asset is wrapped in a collection because setData takes a collection and
			// shows its first element.
			Collection<AssetEntity> entities = new ArrayList<>();
			entities.add(assetEntity);
			// UI.access runs the update with the Vaadin session locked, which is needed when this
			// is called from a listener or bus callback.
			getSelsavelUI().access(() -> gridDataProvider.setData(entities));
		}, () -> getSelsavelUI().access(() -> gridDataProvider.setData(null)));
	}

	@Override
	public void messageReceived(SelsavelServerMessage event) 
	{
		// Any subtree deletion re-reads the current asset, whichever subtree was removed.
		if (event instanceof SubTreeDeletedMessage) {
			assetUpdated(null);
		}
	}

	protected String getHelpTooltip() 
	{
		// The null is cast to String to select the Localizer.text overload that takes a String
		// argument.
		return Localizer.text("monitoring.assetDetails.infoPopup.text", (String)null);
	}
}
