/*
 * Default methods that add a 40-pixel component column to a grid. Each row gets either a single
 * icon button or an ellipsis menu. Each column's generator rebuilds the component per row, so
 * every button or menu entry carries that row's bean into its action.
 */
package de.selsavel.server.perspectives.uielements.interfaces;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.MenuBar;

import de.selsavel.server.perspectives.uielements.types.ContextMenuItem;

import java.util.function.Consumer;

public interface SelsavelGridContextMenu<B>{
	
	public default Grid.Column<B, ?> addContextButton(Grid<B> grid, Consumer<Object> action, Resource icon) {
		// The lambda runs once per row, so each button captures its own bean.
		return grid.addComponentColumn(bean ->{
			Button contextBtn = new Button(icon);
			contextBtn.addClickListener(event->{
				// The bean is passed as a plain Object, matching the Consumer<Object> action type.
				action.accept(bean);
			});
    		contextBtn.addStyleName("borderless-colored");
    		return contextBtn;
		})
    	.setWidth(40)
    	.setStyleGenerator(bean -> "contextMenu");
	}
	
	public default Grid.Column<B,?> addContextMenu(Grid<B> grid,@SuppressWarnings("unchecked") ContextMenuItem<B>... item) {
			final Grid.Column<B,?> addComponentColumn = grid.addComponentColumn(bean ->{
				final MenuBar split = new MenuBar();
				// One top-level item with an empty caption shows only the vertical ellipsis icon.
				// The entries hang below it.
				final MenuBar.MenuItem familyMenu = split.addItem("", null);
				familyMenu.setIcon(VaadinIcons.ELLIPSIS_DOTS_V);
				// With no items passed, the menu has only the ellipsis and no entries.
				for(ContextMenuItem<B> contextItem: item) {
					MenuBar.MenuItem dropItem= familyMenu.addItem(contextItem.getCaption(), contextItem.getIcon(), event->contextItem.getCommand().accept(bean));
					// Each entry's style name is its item id.
					dropItem.setStyleName(contextItem.getId());
				}
				split.addStyleName("borderless");
				split.setId("fullcontextmenu");
				return split;
			})
			.setWidth(40)
			.setStyleGenerator(bean -> "fullContextMenu");
			return addComponentColumn;
	}

}
