package de.selsavel.server.perspectives.widgets;

import com.vaadin.data.TreeData;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Tree;

import de.selsavel.server.data.attributes.AttributeRegistryBuilder;
import de.selsavel.server.data.mass.jpa.entities.attributes.AbstractAttributeValueEntity;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.events.MediaGallerySelectionEvent;
import de.selsavel.server.events.SubTreeDeletedMessage;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelGridContextMenu;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Abstract asset details widget. This view shows the properties of an asset. It listens to incoming {@link SubTreeDeletedMessage} or {@link MediaGallerySelectionEvent}
 * messages and then refreshes the asset.
 */
public abstract class AbstractAssetDetailsView<C extends ViewConfiguration> extends AbstractView<C> implements SelsavelGridContextMenu<Object> {

	private static final long serialVersionUID = -5968705368134582240L;
	protected final Grid<AbstractAttributeValueEntity> assetDetailsGrid = new Grid<AbstractAttributeValueEntity>();
	private UUID uuidBusListener;

	/**
	 * Constructor with parent
	 * 
	 * @param parent
	 * @param diagController
	 */
	public AbstractAssetDetailsView(AbstractPerspective parent, UserInteractionController diagController) {
		super(parent, diagController);
	}

	/**
	 * Constructor with panel name and maximize button.
	 * 
	 * @param parent
	 * @param diagController
	 * @param panelCaptionKey localization key for the panel name
	 * @param maximizeButton type of maximize button
	 */
	public AbstractAssetDetailsView(AbstractPerspective parent, UserInteractionController diagController, String panelCaptionKey, AbstractUIElement.MaximizeButton maximizeButton) {
		super(parent, diagController, panelCaptionKey, maximizeButton);
	}

	/**
	 * Event listener for events coming from the {@link de.selsavel.server.eventbus} with server wide messages. At the moment the following messages are listened to:
	 * <ul>
	 * <li>{@link MediaGallerySelectionEvent}</li>
	 * <li>{@link SubTreeDeletedMessage}</li>
	 * </ul>
	 * 
	 * @param event
	 *            incoming server message
	 */
	protected void onBusEvent(SelsavelServerMessage event) {
		// Both message types trigger the same full refresh, with no triggering controller message.
		if (event instanceof MediaGallerySelectionEvent) {
			updateAsset(null);
		}
		if (event instanceof SubTreeDeletedMessage) {
			updateAsset(null);
		}
	}

	/**
	 * Main method to refresh the asset details.
	 * 
	 * @param interactionControllerMessage
	 *            the message that triggered the refresh, may be {@code null}
	 */
	public abstract void updateAsset(UserInteractionController.InteractionControlMessage interactionControllerMessage);

	@Override
	// subscribe to bus events
	protected void initGUI() {
		// Keep the listener id so detach can unregister it; without that the UI keeps calling a
		// detached view.
		uuidBusListener = getSelsavelUI().register(this::onBusEvent);
	}
	
	/** Creates the grid for displaying the attribute values of the asset */
	protected void buildToolDetailsGrid() {
		assetDetailsGrid.setId("assetdetailsgrid"); // identifier for ui tests
		// The property column is sized to its content and can be resized by the user.
		assetDetailsGrid
				.addColumn(item -> AttributeRegistryBuilder.get()
						.getAttributeNameTranslation(item.getAttribute()))
				.setCaption("Property").setResizable(true);
		assetDetailsGrid.addColumn(item -> {
			Object value = item.getValue();
			// An empty Optional is shown as "-"; a null value would make toString throw.
			if (value instanceof Optional<?>) {
				value = ((Optional<Object>) value).orElse("-");
			}
			return value.toString();
		}).setCaption("Value");
		assetDetailsGrid.setHeaderVisible(true);
		assetDetailsGrid.setSizeFull();
	}

    protected abstract Consumer<Object> getContectConsumer();
    
    @Override
    public synchronized void detach() {
    	// The id is null when initGUI never ran, so there is nothing to unregister.
    	if (uuidBusListener != null) {
    		getSelsavelUI().unregister(uuidBusListener);
    	}
    	super.detach();
    }
	
	/** Creates a dummy tree for presenting a node path */
    public final static Tree<String> buildTreeFromPath(List<String> path) {
        final Tree<String> tree = new Tree<String>();
        final TreeData<String> data = new TreeData<String>();
        String last = null;
        for (final String level : path) {
            data.addItem(last, level);
            last = level;
        }
        tree.setDataProvider(new TreeDataProvider<String>(data));
        // Expands the given items and one further level, so the whole path is visible.
        tree.expandRecursively(path, 1);
        return tree;
    }

}
