/*
 * Builds a three-tab user panel (log in, register, user profile) and switches which tabs are
 * visible depending on whether a user is signed in. A submitted login form becomes a
 * username/password token that is handed to the consumer given to the constructor, so the caller
 * performs the authentication and then calls updateUser to show the profile tab. The logout button
 * runs the supplied runnable and brings the login and register tabs back. Registration creates a
 * customer user through UserDAO and then stores the entered screen name on it. initUi must run
 * before getUserManager or updateUser, because both use fields that only initUi creates.
 */
package de.selsavel.server.uielements.widgets;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TabSheet.Tab;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import de.selsavel.server.data.mass.jpa.dao.AbstractDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.perspectives.uielements.widgets.SelsavelLoginForm;

import java.util.function.Consumer;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

/**
 * Widget with login/logout functionality to manage users
 * TODO: refactor - merge with login button?
 *
 *
 */
public class LoginoutWidget {

    /**
     * Bound to the runtime class; in this widget it is used only by the register handler.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private SelsavelLoginForm login;
    private Label logoutUserLabel;
    private Label logoutStatusLabel;
    private Button logoutButton;
    private VerticalLayout layoutLogin;
    private VerticalLayout layoutLogout;
    private VerticalLayout layoutRegister;
    private Tab loginTab;
    private Tab logoutTab;
    private Tab registerTab;
    private TabSheet manager;
    /**
     * Receives every login attempt; the widget itself never checks credentials.
     */
    private final Consumer<UsernamePasswordToken> loginConsumer;
    /**
     * Called on logout before the tabs are switched back to the logged-out state.
     */
    private final Runnable logoutRunnable;

    public LoginoutWidget(final Consumer<UsernamePasswordToken> loginConsumer, final Runnable logoutRunnable) {
        this.loginConsumer = loginConsumer;
        this.logoutRunnable = logoutRunnable;
    }

    /**
     * creates and initializes the layouts for user login and logout
     *
     * TODO: remove hard coded strings
     */
    public void initUi() {
        //Layout Components for Login Tab
        login = new SelsavelLoginForm();
        // The token is built from the form's "username" and "password" parameters, and the login
        // outcome is left entirely to the consumer.
        login.addLoginListener(event -> {
            final UsernamePasswordToken token = new UsernamePasswordToken(event.getLoginParameter("username"),
                    event.getLoginParameter("password"));
            loginConsumer.accept(token);
        });

        //Layout Components for Logout Tab
        logoutUserLabel = new Label();
        logoutUserLabel.setId("usernamelabel");
        logoutUserLabel.setWidth(150, Unit.PIXELS);
        logoutUserLabel.addStyleNames("v-label-logout");
        logoutUserLabel.setContentMode(ContentMode.HTML);
        logoutStatusLabel = new Label();
        logoutStatusLabel.setId("statuslabel");
        logoutStatusLabel.setWidth(150, Unit.PIXELS);
        logoutStatusLabel.addStyleNames("success");
        logoutStatusLabel.setValue("USER ONLINE");
        logoutButton = new Button("LOGOUT");
        logoutButton.setId("logoutButton");
        logoutButton.setWidth(150, Unit.PIXELS);
        logoutButton.addStyleName("primary");
        // The caller's logout runs first; afterwards the login and register tabs are shown and the
        // profile tab is hidden, reversing what updateUser does.
        logoutButton.addClickListener(l -> {
            logoutRunnable.run();
            loginTab.setVisible(true);
            registerTab.setVisible(true);
            logoutTab.setVisible(false);
        });

        //Layout for Login Tab
        layoutLogin = new VerticalLayout(login);
        layoutLogin.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
        layoutLogin.addStyleName("login-layout");

        //Layout for Logout Tab
        final VerticalLayout logoutContent = new VerticalLayout(logoutUserLabel, logoutStatusLabel, logoutButton);
        logoutContent.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
        layoutLogout = new VerticalLayout(logoutContent);
        layoutLogout.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
        layoutLogout.addStyleName("login-layout");

        //Layout Components for Register Tab
        final TextField loginField = new TextField();
        loginField.setId("loginfield");
        loginField.setPlaceholder("usermax");
        loginField.setIcon(VaadinIcons.USER);
        loginField.addStyleName(ValoTheme.TEXTFIELD_INLINE_ICON);
        final PasswordField passwordField = new PasswordField();
        passwordField.setId("passwordfield");
        passwordField.setPlaceholder("12345678");
        passwordField.setIcon(VaadinIcons.LOCK);
        passwordField.addStyleName(ValoTheme.TEXTFIELD_INLINE_ICON);
        final TextField usernameField = new TextField();
        usernameField.setId("usernamefield");
        usernameField.setPlaceholder("Max Mustermann");
        usernameField.setIcon(VaadinIcons.USER_CARD);
        usernameField.addStyleName(ValoTheme.TEXTFIELD_INLINE_ICON);
        final VerticalLayout credentials = new VerticalLayout(loginField, passwordField, usernameField);
        credentials.setSpacing(false);
        credentials.setMargin(false);
        final Button registerButton = new Button("REGISTRIEREN");
        registerButton.setId("registerbutton");
        registerButton.setWidth(150, Unit.PIXELS);
        registerButton.addStyleName("primary");
        registerButton.setEnabled(false);

        // The screen name is set only when createCustomerUser returns true: the new user is looked
        // up by its login and persisted again inside a transaction. When it returns false nothing
        // is shown. An exception during lookup or persist shows the username message; an exception
        // from building the DAO or creating the user shows the required-fields message.
        registerButton.addClickListener(l -> {
            try {
                final UserDAO udao = new UserDAO();
                if (udao.createCustomerUser(loginField.getValue(), passwordField.getValue())) {

                    try {
                        final SelsavelUser user = udao.findByLogin(loginField.getValue());
                        user.setScreenName(usernameField.getValue());
                        udao.inTransaction(em -> em.persist(user));
                        logger.info("User " + loginField.getValue() + " successfully registered");
                        udao.close();
                    } catch (final Exception e) {
                        Notification.show("Bitte Benutzernamen eingeben", Notification.Type.ERROR_MESSAGE);
                        logger.warn("ScreenName not set!");
                    }
                }
            } catch (final Exception e) {
                Notification.show("Bitte Pflichtfelder ausfüllen", Notification.Type.ERROR_MESSAGE);
            }
        });

        //Layout for Register Tab
        final VerticalLayout registerContent = new VerticalLayout(credentials, registerButton);
        registerContent.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
        layoutRegister = new VerticalLayout(registerContent);
        layoutRegister.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
        layoutRegister.addStyleName("login-layout");

        //TabSheet for layouts
        manager = new TabSheet();
        manager.addStyleNames("centered-tabs", "icons-on-top", "compact-tabbar", "v-tabsheet-user");
        manager.setSizeUndefined();

        // Tabs are added in the order log in, register, profile, and the profile tab stays hidden
        // until updateUser runs.
        loginTab = manager.addTab(layoutLogin, "Log in", VaadinIcons.SIGN_IN);
        registerTab = manager.addTab(layoutRegister, "Register", VaadinIcons.PENCIL);
        logoutTab = manager.addTab(layoutLogout, "User Profile");
        logoutTab.setVisible(false);

        // If the session is already authenticated by a non-guest user, the profile view is
        // restored at once instead of showing the login form.
        if (Subjects.getSubject().isAuthenticated() && !AbstractDAO.userIsGuest()) {
            updateUser(Subjects.getCurrentUser());
        }
    }

    /**
     * Provide the tab sheet to allow including it in other layouts
     *
     * @return TabSheet widget to manage user profiles
     */
    public TabSheet getUserManager() {
        // Stays null until initUi has been called.
        return manager;
    }

    /**
     * Update user settings for current user display features
     *
     * @param user {@link SelsavelUser} object
     */
    public void updateUser(final SelsavelUser user) {
        // The label is in HTML mode, so the screen name is escaped before it is inserted. A null
        // screen name stays null, and string concatenation then renders it as the text "null".
        logoutUserLabel.setValue("Hallo <b>" + escapeHtml(user.getScreenName()) + "</b>!");

        // Mirrors the logout click handler: the login and register tabs are hidden and only the
        // profile tab is shown.
        loginTab.setVisible(false);
        registerTab.setVisible(false);
        logoutTab.setVisible(true);

    }

    // the label renders HTML, so user supplied text must be escaped
    private static String escapeHtml(final String value) {
        // A null input is returned unchanged rather than turned into an empty string.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities produced by the later replacements are
        // not escaped twice; for example "<a&b>" becomes "&lt;a&amp;b&gt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
