/*
 * Base for UI elements that belong to an AbstractPerspective. Each constructor stores the owning
 * perspective and forwards caption, maximize option and menu items to AbstractUIElement. The
 * superclass's menu-based initGUI hook is redirected to a parameterless initGUI that subclasses
 * override, and a flag records that it has completed.
 */
package de.selsavel.server.uielements.dialogs;

import com.vaadin.ui.MenuBar;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.types.UIElementMenuItem;

import java.util.List;

public abstract class AbstractPerspectiveComponent extends AbstractUIElement {

	private static final long serialVersionUID = 243227763366137079L;
	
	protected final AbstractPerspective parent;
	
	private boolean initialized = false;
	
	public AbstractPerspectiveComponent(AbstractPerspective parent) {
		super();
		this.parent = parent;
	}
	
	public AbstractPerspectiveComponent(AbstractPerspective parent, String caption, MaximizeButton maximizable) {
		super(caption, maximizable, null);
		this.parent = parent;
	}

	public AbstractPerspectiveComponent(AbstractPerspective parent, String caption, MaximizeButton maximizable,
			List<UIElementMenuItem> elementMenuItems) {
		super(caption, maximizable, elementMenuItems);
		this.parent = parent;
	}
	
	@Override
	protected void initGUI(MenuBar.MenuItem menuParent) {
		initGUI();
		// Set only after the subclass hook returns, so an exception inside it leaves isInitialized
		// false.
		initialized = true;
	}
	
	protected void initGUI() {}
	
	public AbstractPerspective getParentPerspective() {
		return parent;
	}

	public boolean isInitialized() {
		return initialized;
	}

}
