/*
 * A media view for the current asset, built on AbstractMediaWidget. This subclass chooses the
 * tabs, supplies the current asset as the gallery entity, names the controller events that trigger
 * a reload, and passes on the configured gallery keys.
 */
package de.selsavel.server.uielements.widgets.assets;

import de.selsavel.server.data.mass.jpa.entities.AbstractWithGalleriesEntity;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.MediaGalleryType;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Displays Media (images and notes) for the selected Asset. */
@Component("assetMediaWidget")
@Scope("prototype")
public class AssetMediaWidget extends AbstractMediaWidget 
{
	private static final long serialVersionUID = 3242400717855962804L;
	
	private static final Logger logger = LoggerFactory.getLogger(AssetMediaWidget.class);

	public AssetMediaWidget(AbstractPerspective parent, UserInteractionController uiController) 
	{
		super(parent, uiController, "widget.caption.assetmedia", AbstractUIElement.MaximizeButton.BORDERLESS);
	}
	
	@Override
	public void addTabsToTabSheet()
	{
		// Tabs are added in this order: images, then text notes, then voice memos when
		// config.showVoiceMemos is set.
		buildImageGalleryTab();
		buildTextNotesTab();
		if (config.showVoiceMemos) {
			buildVoiceMemoTab();
		}
	}
	
	@Override
	Optional<AbstractWithGalleriesEntity> getEntity() {
		// Empty when there is no current asset; otherwise the asset is cast to the gallery-holding
		// entity type.
		return uiController.getCurrentAsset().map(AbstractWithGalleriesEntity.class::cast);
	}

	@Override
	UserInteractionController.InteractionControlMessage[] getUpdateEvents() {
		// Reloads both when a different asset is selected and when the current asset is refreshed.
		return new UserInteractionController.InteractionControlMessage[] {
				UserInteractionController.InteractionControlMessage.CurrentAssetChanged, 
				UserInteractionController.InteractionControlMessage.CurrentAssetRefreshed};
	}
	
	@Override
	Map<MediaGalleryType, String> getUniqueGalleryKeys() 
	{
		// The gallery keys come straight from the view configuration.
		return config.uniqueGalleryKeys;
	}
	
	protected String getHelpTooltip() 
	{
		return null;
	}
}
