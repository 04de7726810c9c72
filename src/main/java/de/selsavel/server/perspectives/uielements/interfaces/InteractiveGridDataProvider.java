/*
 * Adds selection handling to a grid data provider, so callers can read, set and listen to the
 * selected elements.
 */
package de.selsavel.server.perspectives.uielements.interfaces;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;

public interface InteractiveGridDataProvider<T> extends GridDataProvider<T>{
	
	/**
	 * Each listener gets the selection as an Optional of the element type.
	 */
	public void addDataSelectionListener(Consumer<Optional<T>> listener);
			
	public T getASelectedElement();
	
	public Collection<T> getSelectedElements();
	
	public void setSelectedElement(T tag);

}
