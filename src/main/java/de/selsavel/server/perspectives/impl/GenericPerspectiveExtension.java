/*
 * Configurable container that receives child layouts by id through registerChild rather than
 * addComponent.
 */
package de.selsavel.server.perspectives.impl;

import com.vaadin.ui.ComponentContainer;

public interface GenericPerspectiveExtension<C> extends ComponentContainer {
	
    Class<C> getConfigurationClass();
	
	void configure( C c );
	
	void registerChild( String id, ComponentContainer child );
}
