package de.selsavel.server.perspectives.uielements.types;

import com.vaadin.icons.VaadinIcons;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * Describes one entry of a grid row's context menu: caption, icon and the command run with the
 * row's bean. The id becomes the style name of the created menu item.
 *
 * @param <B> the bean type of the grid
 */
public class ContextMenuItem<B> implements Serializable {

	private static final long serialVersionUID = 8023546318094127541L;

	private final String caption;

	private final VaadinIcons icon;

	/**
	 * Consumer is not Serializable, so serializing this item works only if the given command is
	 * itself serializable.
	 */
	private final Consumer<B> command;

	/**
	 * The id is the only mutable field. It stays null until setId is called.
	 */
	private String id;

	/**
	 * No argument is checked for null.
	 */
	public ContextMenuItem(String caption, VaadinIcons icon, Consumer<B> command) {
		this.caption = caption;
		this.icon = icon;
		this.command = command;
	}

	public String getCaption() {
		return caption;
	}

	public VaadinIcons getIcon() {
		return icon;
	}

	/**
	 * @return the action run with the bean of the row whose menu was used
	 */
	public Consumer<B> getCommand() {
		return command;
	}

	/**
	 * @return the id, or null if none was set
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
