package de.selsavel.server;

import com.vaadin.annotations.Theme;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.spring.annotation.SpringUI;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.themes.ValoTheme;

/**
 * The Vaadin UI: the login view until a user is logged in, then the Valo menu with one entry per
 * perspective and a log-out entry.
 */
@SpringUI
@Theme("valo")
public class SelsavelUI extends AbstractSelsavelUI {

	private static final long serialVersionUID = -4326398815418187417L;

	private Button logoutButton;

	@Override
	protected Layout buildMainLayout() {
		return mainLayout;
	}

	@Override
	protected void updateMainMenu() {
		updatePerspectiveMenuItems();
	}

	@Override
	void buildMenu() {
		// The title is added only to an empty menu, so calling buildMenu again does not add a
		// second title.
		if (getMenu().getComponentCount() == 0) {
			Label title = new Label("Selsavel");
			title.addStyleName(ValoTheme.MENU_TITLE);
			getMenu().addComponent(title);
		}
		addPerspectiveMenuItems();
		// The button is kept in a field and created once; rebuilding the menu adds the perspective
		// items again but never a second log-out entry.
		if (logoutButton == null) {
			logoutButton = new Button("usermenu.logout", VaadinIcons.SIGN_OUT);
			logoutButton.setPrimaryStyleName("valo-menu-item");
			logoutButton.setId("logout");
			logoutButton.addClickListener(event -> logout());
			getMenuItemsLayout().addComponent(logoutButton);
		}
	}

	@Override
	protected void initializeBackendForRequest() {
		// every request is served by the backend set up at start
	}
}
