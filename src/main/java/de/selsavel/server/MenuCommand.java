package de.selsavel.server;

import com.vaadin.ui.MenuBar;

import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.EnumUtil;
import de.selsavel.server.logic.masksandmarkers.MarkerType;
import de.selsavel.server.logic.masksandmarkers.Mask;

import java.util.function.Consumer;

/**
 * Bundles some static methods to have easy Menu Commands without need
 * to create tons of anonymous classes.
 *
 * In particular, for the case where you need to provide some value to a 
 * menu command in an enum or with label.<br>
 * 
 */
public class MenuCommand {
    /**
     * Menu command that carries a value and the item it was attached to, so one consumer can serve
     * many items and tell them apart.
     */
    public static class ValueCommand<T> implements MenuBar.Command {
        private static final long serialVersionUID = -3816172827094611871L;
        private final T value;
        /**
         * Package-visible as well as exposed through getItem; the item passed to menuSelected is
         * ignored in favour of this stored one.
         */
        final MenuBar.MenuItem item;
        private final Consumer<ValueCommand<T>> consumer;

        public ValueCommand(T value, MenuBar.MenuItem item, Consumer<ValueCommand<T>> c) {
            this.value = value;
            this.item = item;
            this.consumer = c;
        }

        public T getValue() {
            return value;
        }

        public MenuBar.MenuItem getItem() {
            return item;
        }

        @Override
        public void menuSelected(MenuBar.MenuItem selectedItem) {
            // Hands over this command rather than the selected item, giving the consumer both the
            // value and its item.
            consumer.accept(this);
        }
    }

    public static <E extends Enum<E>> MenuBar.MenuItem item(MenuBar.MenuItem parent, E value, Consumer<ValueCommand<E>> c) {
        // The label is the enum's id string, not a translated text; translation is left to the
        // caller.
        MenuBar.MenuItem item = parent.addItem(EnumUtil.getId(value), null);
        // The item must exist before the command is built, because the command keeps a reference
        // to it.
        item.setCommand(new ValueCommand<E>(value, item, c));
        return item;
    }

    /**
     * Adds a menuItem where the label is determined by a MarkerType
     */
    public static <E extends MarkerType> MenuBar.MenuItem item(MenuBar.MenuItem parent, E value, Consumer<ValueCommand<E>> c) {
        MenuBar.MenuItem item = parent.addItem(value.getLocalizedName(), null);
        item.setCommand(new ValueCommand<E>(value, item, c));
        return item;
    }

    /**
     * Adds a menuItem where the label is determined by a Mask
     */
    public static MenuBar.MenuItem item(MenuBar.MenuItem parent, Mask mask, Consumer<ValueCommand<Mask>> c) {
        MenuBar.MenuItem item = parent.addItem(mask.getLabel(), null);
        item.setCommand(new ValueCommand<Mask>(mask, item, c));
        return item;
    }

    /**
     * Wraps a menuitem command such that a simple consumer can be run (with access to the underlying menu item)
     */
    public static MenuBar.Command run(Consumer<MenuBar.MenuItem> c) {
        // Unlike ValueCommand, this passes on the item Vaadin reports as selected.
        return new MenuBar.Command() {
            private static final long serialVersionUID = 1557480046047935160L;

            public void menuSelected(MenuBar.MenuItem selectedItem) {

                c.accept(selectedItem);
            }
        };
    }
}
