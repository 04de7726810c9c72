/*
 * Component contract for a selectable perspective; its URL subdirectory defaults to its name
 * unless overridden.
 */
package de.selsavel.server.perspectives;

import com.vaadin.server.Resource;
import com.vaadin.ui.Component;

public interface Perspective extends Component {
	
	String getCaption();
	
	String getName();
	
	Resource getIcon();
	
	boolean isDefault();
		
	void activate( boolean active );
	
	default String getURLSubdirectory() {
		return getName();
	}
}
