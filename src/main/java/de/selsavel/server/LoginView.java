/*
 * Builds the login screen as a prototype-scoped Spring component: a centered panel with logo,
 * welcome labels and a username/password/sign-in row, plus a panel showing build version, commit
 * id and build time. The constructor only stores the UI and controller and sets the view's id and
 * style. The content is built in the post-construct step because the build information comes from
 * the field-injected ServerInformationService. A click on sign-in disables the view, passes the
 * entered credentials to the UI's requestLogin, and re-enables everything if the caller is still a
 * guest afterwards.
 */
package de.selsavel.server;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Responsive;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.ServerInformationService;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.tools.Translator;

import java.util.Locale;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import security.Subjects;

/** The login screen of Selsavel */
@Scope("prototype")
@Component("loginView")
@StyleSheet("loginview.css")
public class LoginView extends CssLayout
{

	private static final long serialVersionUID = -7986274693561216554L;

	/**
	 * UI that performs the actual login; the sign-in listener hands the entered username and
	 * password to it.
	 */
	AbstractSelsavelUI selsavelUI;

	// controller of View
	transient UserInteractionController diagController;

	// logger
	protected final transient Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Field-injected, so it is still null while the constructor runs; only buildInfoLayout reads
	 * it, and that runs from initialize after injection.
	 */
	@Autowired
	private transient ServerInformationService serverInfo;

	/**
	 * DEFAULT_LANG is static, so it is already set at class initialization even though it is
	 * declared below this instance field; login form texts therefore always use the US locale,
	 * while the build info captions go through Localizer.
	 */
	protected final transient Translator t = new UiTranslator(DEFAULT_LANG);

	protected static final Locale DEFAULT_LANG = Locale.US;

	// constructor

	/**
	 * Create login screen UI and bind UIControler.
	 * 
	 * @param diag
	 *            controller of view
	 */
	public LoginView(UserInteractionController diag, AbstractSelsavelUI ui)
	{
		this.selsavelUI = ui;

		// remind view controller
		this.diagController = diag;

		setId("loginview");
		addStyleName("loginview");
		setSizeFull();

	}

	/**
	 * Spring calls this after field injection, which buildInfoLayout needs for serverInfo. The
	 * login form is added before the info panel, so it comes first in the CSS layout.
	 */
	@PostConstruct
	private void initialize()
	{
		com.vaadin.ui.Component loginForm = buildLoginForm();
		addComponent(loginForm);

		final HorizontalLayout infoLayout = buildInfoLayout();
		addComponent(infoLayout);
	}

	/**
	 * Builds two columns side by side: captions on the left, values from serverInfo on the right.
	 * Both columns list version, commit id and build time in the same order, so each caption lines
	 * up with its value.
	 */
	private HorizontalLayout buildInfoLayout()
	{
		// version, commit id, build time
		final Label buildVersionDesc = new Label(Localizer.text("buildinfo.version") + ":");
		final Label commitIdDesc = new Label(Localizer.text("buildinfo.commitid") + ":");
		final Label buildTimeDesc = new Label(Localizer.text("buildinfo.buildtime") + ":");

		final VerticalLayout descLayout = new VerticalLayout(buildVersionDesc, commitIdDesc, buildTimeDesc);
		descLayout.setId("buildinfodesclayout");
		descLayout.setSpacing(false);
		descLayout.setMargin(false);
		descLayout.addStyleName(ValoTheme.LABEL_LIGHT);

		final Label buildVersionValue = new Label(serverInfo.getBuildVersion());
		buildVersionValue.setId("buildversionvaluelabel");
		buildVersionValue.setSizeFull();

		final Label commitIdValue = new Label(serverInfo.getCommitId());
		commitIdValue.setId("commitidvaluelabel");
		commitIdValue.setSizeFull();

		final Label buildTimeValue = new Label(serverInfo.getBuildTime());
		buildTimeValue.setId("buildtimevaluelabel");
		buildTimeValue.setSizeFull();

		final VerticalLayout valueLayout = new VerticalLayout(buildVersionValue, commitIdValue, buildTimeValue);
		valueLayout.setId("buildinfodesclayout");
		valueLayout.setSpacing(false);
		valueLayout.setMargin(false);
		valueLayout.addStyleName(ValoTheme.LABEL_LIGHT);

		final HorizontalLayout layout = new HorizontalLayout(descLayout, valueLayout);
		layout.setId("buildinfomainlayout");
		layout.setSpacing(true);
		layout.setMargin(false);
		layout.addStyleName("build-info");
		layout.setComponentAlignment(valueLayout, Alignment.MIDDLE_LEFT);
		return layout;
	}

	/**
	 * The panel has undefined size, so it shrinks to fit its content. Responsive lets stylesheet
	 * rules react to its width. It stacks the logo, the labels and the field row in that order.
	 */
	protected com.vaadin.ui.Component buildLoginForm()
	{
		final VerticalLayout loginPanel = new VerticalLayout();
		loginPanel.setSizeUndefined();
		loginPanel.setMargin(false);
		Responsive.makeResponsive(loginPanel);
		loginPanel.addStyleName("login-panel");

		/* selsavel logo embedded */
		final Embedded logo = new Embedded("", new ThemeResource("Selsavel_Logo_mehrfarbig_rgb_noborder.png"));
		logo.setWidth(300, Unit.PIXELS);
		loginPanel.addComponent(logo);

		// An empty title leaves the second label blank.
		loginPanel.addComponent(buildLabels("Selsavel Mayo", ""));
		loginPanel.addComponent(buildFields());
		return loginPanel;
	}

	/**
	 * Lays out the username, password and sign-in button in one horizontal row. The button is
	 * aligned to the bottom so it sits level with the inputs rather than their captions.
	 */
	protected com.vaadin.ui.Component buildFields()
	{
		final HorizontalLayout fields = new HorizontalLayout();
		fields.addStyleName("fields");

		// username
		final TextField username = new TextField(t.text("loginview.username.caption"));
		username.setIcon(VaadinIcons.USER);
		username.addStyleName("inline-icon");
		username.setId("LoginView.usernameField");

		// password
		final PasswordField password = new PasswordField(t.text("loginview.password.caption"));
		password.setIcon(VaadinIcons.LOCK);
		password.addStyleName("inline-icon");
		password.setId("LoginView.passwordField");

		// login button
		final Button signin = new Button(t.text("loginview.button.login.caption"));
		// The button stays disabled after a click until something enables it again; it is
		// re-enabled below together with the view when the login fails.
		signin.setDisableOnClick(true);
		signin.addStyleName(ValoTheme.BUTTON_PRIMARY);
		// Pressing Enter in the view fires the same click listener as clicking the button.
		signin.setClickShortcut(KeyCode.ENTER);
		signin.focus();
		signin.setId("LoginView.loginButton");

		// grouping
		fields.addComponents(username, password, signin);
		fields.setComponentAlignment(signin, Alignment.BOTTOM_LEFT);

		// click to login
		signin.addClickListener(event -> {
			logger.debug("clicked login");
			setEnabled(false);
			selsavelUI.requestLogin(username.getValue(), password.getValue());
			if (Subjects.userIsGuest())
			{
				setEnabled(true);
				signin.setEnabled(true);
			}
			logger.debug("done logging in");
		});

		return fields;
	}

	/**
	 * welcomeString is passed through the translator as a key, while titleString is shown exactly
	 * as given.
	 */
	protected com.vaadin.ui.Component buildLabels(final String welcomeString, final String titleString)
	{
		final CssLayout labels = new CssLayout();
		labels.addStyleName("labels");

		// Welcome title
		final Label welcome = new Label(t.text(welcomeString));
		welcome.setSizeUndefined();
		welcome.addStyleName(ValoTheme.LABEL_H4);
		welcome.addStyleName(ValoTheme.LABEL_COLORED);
		labels.addComponent(welcome);

		// Title
		final Label title = new Label(titleString);
		title.setSizeUndefined();
		title.addStyleName(ValoTheme.LABEL_H3);
		title.addStyleName(ValoTheme.LABEL_LIGHT);
		labels.addComponent(title);
		return labels;
	}

}
