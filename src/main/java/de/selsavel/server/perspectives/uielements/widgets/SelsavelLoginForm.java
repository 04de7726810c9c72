/*
 * Replaces the default login form layout. Username and password fields get placeholders and inline
 * icons instead of captions and sit tightly stacked. A full-width primary button goes below them,
 * and everything is centered.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.LoginForm;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

public class SelsavelLoginForm extends LoginForm {

	private static final long serialVersionUID = -2542686359757364664L;

	@Override
    protected Component createContent(TextField userNameField, PasswordField passwordField, Button loginButton) {
        VerticalLayout layout = new VerticalLayout();

        // The caption is emptied so the placeholder and icon alone label the field.
        userNameField.setCaption("");
        userNameField.setId("usernamefield");
        userNameField.setPlaceholder("Login");
        userNameField.setIcon(VaadinIcons.USER);
        userNameField.addStyleName("inline-icon");

        passwordField.setCaption("");
        passwordField.setId("passwordfield");
        passwordField.setPlaceholder("Passwort");
        passwordField.setIcon(VaadinIcons.LOCK);
        passwordField.addStyleName("inline-icon");

        // A separate layout without spacing or margin keeps the two fields close together while
        // the outer layout spaces them from the button.
        VerticalLayout credentials = new VerticalLayout();
		credentials.addComponents(userNameField, passwordField);
		credentials.setSpacing(false);
		credentials.setMargin(false);

		loginButton.setCaption("LOG IN");
        loginButton.setId("loginButton");
        // The button spans the full width of the outer layout.
        loginButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        loginButton.addStyleName("primary");

        layout.addComponents(credentials, loginButton);
        layout.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);

        return layout;
    }
}
