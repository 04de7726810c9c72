/*
 * Base for perspectives that react to messages from a user interaction controller, which it keeps
 * typed as C. Both listener helpers wrap the consumer so that a message is logged and dropped when
 * the weakly held UI is gone or no longer attached. addControllerListener keeps the id the
 * controller returns so that detach can remove that listener. addUiControllerListener delivers
 * through ui.access, so the consumer runs under the UI's session lock.
 */
package de.selsavel.server.perspectives;

import de.selsavel.server.AbstractSelsavelUI;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage;
import de.selsavel.server.userinteraction.UserInteractionListener;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public abstract class AbstractDiagnosticPerspective<C extends UserInteractionController> extends AbstractPerspective {
	
	private static final long serialVersionUID = -5517841708818804416L;

	protected C uiController;
	private final List<UUID> listListeners = new LinkedList<>();
	
	public AbstractDiagnosticPerspective(UserInteractionController uiController) {
	    // The cast to C is unchecked; because of erasure, a controller of another type only fails
	    // later, where it is used as C.
	    this.uiController = (C) uiController;
    }
	
	protected void addControllerListener( InteractionControlMessage msg, UserInteractionListener consumer ) {
		listListeners.add( uiController.addListener( msg, m -> {
			AbstractSelsavelUI ui = getSelsavelUI();
			if( ui == null || !ui.isAttached() ) {
				logger.debug("ui detached. trashed msg " + msg );
				return;
			}
			consumer.accept( m );
		}));
	}
	
	private abstract class UiRunnable implements Runnable {
	}

	protected void addUiControllerListener( UserInteractionListener consumer, InteractionControlMessage ... msg ) {
		uiController.addListener( 
				(Consumer<InteractionControlMessage>) m -> {
					AbstractSelsavelUI ui = getSelsavelUI();
					if( ui == null || !ui.isAttached() ) {
						logger.debug("ui detached. trashed msgs " + msg );
						return;
					}
					ui.access( new UiRunnable() {
						@Override
						public void run() {
							consumer.accept( m );
						}
					});
				}, msg 
			);
	}
	
	@Override
	public void detach() {
		listListeners.forEach( id -> uiController.removeListener( id ) );
		super.detach();
	}
}
