/*
 * Closeable source of perspectives: update refreshes the list and returns the provider, and
 * lookups by id return Optional. Configured GenericPerspective instances have their own lookup and
 * their own activatability check.
 */
package de.selsavel.server.perspectives;

import de.selsavel.server.perspectives.impl.GenericPerspective;

import java.io.Closeable;
import java.util.List;
import java.util.Optional;

public interface PerspectiveProvider extends Closeable {

	/**
	 * Updates the list of perspectives
	 * @return The perspective provider
	 */
	PerspectiveProvider update();
	
	public List<Perspective> getPerspectives();
	
	@Override
	void close();

	Optional<Perspective> getPerspective(String perspectiveId);

	Optional<GenericPerspective> getDynamicPerspective(String 
			perspectiveId);
	
	boolean isPerspectiveActivatable(GenericPerspective perspective);

}
