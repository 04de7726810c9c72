/*
 * Context handed to export plugins: the exported project, a user-interaction controller and the
 * schema version.
 */
package de.selsavel.server.export;

import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.userinteraction.UserInteractionController;

public interface Exporter {
	
	public CustomerProject getProject();
	
	public UserInteractionController getUiController();
	
	public String getSchemaVersion();

}
