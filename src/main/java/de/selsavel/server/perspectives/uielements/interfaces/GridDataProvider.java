/*
 * Contract for a component that shows a collection of rows and can be built, exposed and refilled.
 */
package de.selsavel.server.perspectives.uielements.interfaces;

import com.vaadin.ui.Component;

import java.util.Collection;

public interface GridDataProvider<T> {

	public void init();

	Component getComponent();

	public void setData(Collection<T> asItem);
	
	public Collection<T> getItems();

}
