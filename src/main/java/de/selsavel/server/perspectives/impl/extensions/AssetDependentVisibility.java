/*
 * Horizontal strip that shows only those registered child components that are configured for the
 * entity types of the current asset. configure turns the visibility options into a map from entity
 * type to component ids, and registerChild supplies the components by id. init subscribes to asset
 * changes and applies the current state once, and detach drops the subscription. On each asset
 * change the shown children are rebuilt from scratch inside the UI lock.
 */
package de.selsavel.server.perspectives.impl.extensions;

import com.jain.addon.JNIComponentInit;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HorizontalLayout;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.GenericPerspectiveExtension;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class AssetDependentVisibility extends HorizontalLayout implements GenericPerspectiveExtension<AssetDependentVisibility.AssetDependentVisibilityConfiguration> {
	private static final long serialVersionUID = -5780109581805736634L;
	
	public static class AssetDependentVisibilityConfiguration implements ViewConfiguration {
		List<VisibilityOption> visibility;
	}
	
	public static class VisibilityOption {
		/**
		 * Names of FixedEntityType constants; null marks the option that holds the default list.
		 */
		List<String> ifAssetIsA;
		List<String> thenShow;
	}
	
	protected AbstractPerspective parent;
	protected UserInteractionController uiController;
	protected Map<String, Component> components = new HashMap<>();
	/**
	 * Component ids to show for each entity type, filled by configure and read on every asset
	 * change.
	 */
	protected Map<EntityType.FixedEntityType, List<String>> toShow = new HashMap<>();
	
	/**
	 * Handle of the asset-change subscription, kept so detach can remove it; it is null until init
	 * runs.
	 */
	private UUID lUid = null;
	
	public AssetDependentVisibility(AbstractPerspective parent, UserInteractionController uiController) {
		this.parent = parent;
		this.uiController = uiController;
		
	}
	
	@JNIComponentInit
	public final void init() {
		lUid = uiController.addListener(UserInteractionController.InteractionControlMessage.CurrentAssetChanged, this::assetChanged);
		// Applies the visibility for the asset already selected when init runs, without waiting
		// for the next change message.
		assetChanged(null);
	}
	
	private void assetChanged(UserInteractionController.InteractionControlMessage msg) {
		Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
		Set<String> showViews = new HashSet<>();
		if (optAsset.isPresent()) {
			Set<EntityType> entityTypes = optAsset.get().getEntityTypes();
			entityTypes.forEach(type -> {
				// Ids from every matching type are merged, and the set keeps an id from being
				// shown twice when several types name it.
				if (toShow.containsKey(type)) {
					showViews.addAll(toShow.get(type));
				}
			});
		} else {
			// With no asset selected, the MeasurementLocation list is used, or nothing at all if
			// that type has no entry.
			showViews.addAll(toShow.getOrDefault(EntityType.FixedEntityType.MeasurementLocation, Collections.emptyList()));
		}
		parent.getSelsavelUI().access(() -> {
			removeAllComponents();
			for (String widget : showViews)
				if (components.get(widget) != null)
					addComponent(components.get(widget));
		});
	}
	
	@Override
	public Class<AssetDependentVisibilityConfiguration> getConfigurationClass() {
		return AssetDependentVisibilityConfiguration.class;
	}
	
	@Override
	public void configure(AssetDependentVisibilityConfiguration config) {
		List<String> defaults = null;
		for (VisibilityOption vis : config.visibility) {
			if (vis.ifAssetIsA == null) {
				// A later default option replaces an earlier one.
				defaults = vis.thenShow;
			} else {
				for (String eType : vis.ifAssetIsA) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// FixedEntityType constant, which stops configure partway through.
					EntityType.FixedEntityType type = EntityType.FixedEntityType.valueOf(eType);
					// A later option that names the same type replaces the earlier list.
					toShow.put(type, vis.thenShow);
				}
			}
		}
		// Defaults only fill the types that no option named, so explicit lists win whatever their
		// order.
		if (defaults != null && !defaults.isEmpty()) {
			for (EntityType.FixedEntityType key : EntityType.FixedEntityType.values()) {
				if (!toShow.containsKey(key)) {
					toShow.put(key, defaults);
				}
			}
		}
	}
	
	public void registerChild(String id, ComponentContainer child) {
		components.put(id, child);
	}
	
	@Override
	public void detach() {
		// Guards against a detach before init, when no subscription exists.
		if (lUid != null)
			uiController.removeListener(lUid);
		super.detach();
	}

}
