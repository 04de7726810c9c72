package de.selsavel.server.uielements.layout;

import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.themes.ValoTheme;

/**
 * Main layout of the application in the Valo menu style: the menu on the left, the content area
 * (where the navigator shows the perspectives) filling the rest.
 */
public class ValoMenuLayout extends HorizontalLayout {

	private static final long serialVersionUID = -3207514706271367398L;

	private final CssLayout menuArea = new CssLayout();

	private final CssLayout contentArea = new CssLayout();

	public ValoMenuLayout() {
		setSizeFull();
		setSpacing(false);
		setMargin(false);

		// Primary style name MENU_ROOT is what makes the Valo theme style this area as the side
		// menu.
		menuArea.setPrimaryStyleName(ValoTheme.MENU_ROOT);
		menuArea.setId("mainmenu_area");

		contentArea.setPrimaryStyleName("valo-content");
		// Adds scrolling to the content area, so long perspectives scroll inside it instead of the
		// whole page.
		contentArea.addStyleName("v-scrollable");
		contentArea.setSizeFull();
		contentArea.setId("main_content");

		addComponents(menuArea, contentArea);
		// Only the content area expands; the menu area keeps the width of its content.
		setExpandRatio(contentArea, 1);
	}

	/**
	 * @return the container the perspectives are shown in
	 */
	public ComponentContainer getContentContainer() {
		return contentArea;
	}

	/**
	 * Puts the menu into the menu area; adding it again keeps it there once.
	 */
	public void addMenu(Layout menu) {
		// MENU_PART is needed for the theme to style the menu inside the MENU_ROOT area.
		menu.addStyleName(ValoTheme.MENU_PART);
		menuArea.addComponent(menu);
	}
}
