/*
 * Describes one menu entry before it is built: its label, icon and command, whether it can be
 * checked and its initial checked state. Once the real MenuBar.MenuItem is created, it is stored
 * back through setItem. A null label marks the entry as a separator.
 */
package de.selsavel.server.perspectives.uielements.types;

import com.vaadin.server.Resource;
import com.vaadin.ui.MenuBar;

public class UIElementMenuItem {
    private String label;
    private Resource icon;
    private MenuBar.Command command;
    /**
     * Factory for a divider entry: with a null label the constructor marks it as a separator.
     */
    public static UIElementMenuItem separator() {
        return new UIElementMenuItem(null, null, null);
    }

    /**
     * Stays null until setItem stores the menu item built from this description.
     */
    private MenuBar.MenuItem item = null;
    private boolean separator;
    private boolean checkable = false;
    private boolean checked = false;
    public UIElementMenuItem(String label, Resource icon, MenuBar.Command command) {
        this.label = label;
        this.icon = icon;
        this.command = command;

        // Separator status depends only on the label, so any item built with a null label is a
        // separator, even if an icon or command is given.
        separator = (label == null);
    }

    public UIElementMenuItem(String caption, Resource icon, MenuBar.Command command, boolean checkable, boolean checked) {
        this(caption, icon, command);
        this.checkable = checkable;
        this.checked = checked;
    }

    public String getLabel() {
        return label;
    }

    public MenuBar.Command getCommand() {
        return command;
    }

    public Resource getIcon() {
        return icon;
    }

    public boolean isSeparator() {
        return separator;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isChecked() {
        return checked;
    }

    public MenuBar.MenuItem getItem() {
        return item;
    }

    public void setItem(MenuBar.MenuItem item) {
        this.item = item;
    }
}
