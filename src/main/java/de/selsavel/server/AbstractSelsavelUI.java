/*
 * Provides the base Vaadin UI that keeps the application behind a Shiro login and then shows a
 * menu of perspectives, switching between them through a Navigator. initialize sets up the
 * progress manager, the user interaction controller and a timer that watches session activity.
 * updateContent then shows either a login view or the main layout, depending on whether the
 * subject is authenticated. login checks the "ui:READ" permission, posts a UserLoginEvent on the
 * UI's own bus and subscribes to role updates that refresh which menu buttons are enabled.
 * shutdownUi tears down the timer, bus, controller and progress manager, guarded so the teardown
 * runs at most once.
 */
package de.selsavel.server;

import com.jain.addon.i18N.component.I18NUI;
import com.jain.addon.resource.I18NProvider;
import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Push;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.Responsive;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import config.AppConfig;

import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.config.LoginConfig;
import de.selsavel.server.config.ProjectChoiceConfig;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.ProjectConfigurationService;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.eventbus.BusReceiver;
import de.selsavel.server.eventbus.SelsavelBus;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.events.EventMetaData;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.UserLoginEvent;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.Perspective;
import de.selsavel.server.perspectives.PerspectiveProvider;
import de.selsavel.server.perspectives.impl.GenericPerspective;
import de.selsavel.server.perspectives.impl.GenericPerspectiveProvider;
import de.selsavel.server.perspectives.impl.SpringPerspectiveProvider;
import de.selsavel.server.progress.ProgressJob;
import de.selsavel.server.progress.ProgressManager;
import de.selsavel.server.progress.SessionProgressManagerFactory;
import de.selsavel.server.security.PermissionHelper;
import de.selsavel.server.uielements.layout.ValoMenuLayout;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.RoleUpdateEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.session.InvalidSessionException;
import org.apache.shiro.subject.Subject;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import security.SelsavelRealm;
import security.Subjects;

import tools.SessionTools;

/**
 * Automatic push sends server-side changes made inside access, such as those from the monitor
 * timer thread, to the browser without a client request. PreserveOnRefresh keeps the same UI
 * instance, and so all fields below, across a browser reload. Subclasses supply the main layout,
 * the menu and backend setup; because buildMenu is package-private and abstract, concrete
 * subclasses must live in this package.
 */
@SuppressWarnings("serial")
@Push(PushMode.AUTOMATIC)
@PreserveOnRefresh
public abstract class AbstractSelsavelUI extends I18NUI implements BusProvider, BusReceiver, ApplicationContextAware {
    private static final long serialVersionUID = 8613864783905451819L;
    /***
     * The heartbeat interval in seconds used for checking user activity.
     */
    protected final static int APPHEARTBEATSECONDS = 30;
    private static final Logger logger = LoggerFactory.getLogger(AbstractSelsavelUI.class);
    /**
     * Per-UI message bus. post, register and unregister delegate to it, and shutdownUi closes it.
     */
    protected final SelsavelBus uiBus = new SelsavelBus();
    /**
     * True until the first shutdownUi call. The monitor task cancels itself once this is false,
     * and isClosed reports its inverse.
     */
    private final AtomicBoolean uiRunning = new AtomicBoolean(true);
    // whether monitoring of the UI for timeout is enabled
    private static final boolean MONITOR_UI_TIME_ENABLED = true;
    // default monitoring interval in milliseconds
    protected static final int MONITOR_UI_KEEPALIVE_TIME = 60_000;
    /**
     * Holds the window most recently built by createProjectChoiceWindow. closeProjectDialog relies
     * on it already having been set.
     */
    private Window projectChoiceWindow;
    private Window serverConfigurationWindow;
    /**
     * Null until the first successful switchPerspective. updateButtons and switchPerspective both
     * test for that.
     */
    protected Perspective currentPerspective = null;
    protected Navigator navigator;
    protected final CssLayout menu = new CssLayout();
    protected final CssLayout menuItemsLayout = new CssLayout();
    /**
     * Set on the first addPerspectiveMenuItems call, so menu buttons and navigator views are
     * created only once per UI instance.
     */
    protected final AtomicBoolean perspectivesInitialized = new AtomicBoolean(false);
    protected final ValoMenuLayout mainLayout = new ValoMenuLayout();
    protected PerspectiveProvider perspectiveProvider;
    private UserInteractionController uiController;
    private ProgressManager progMan;
    /**
     * Keyed by the perspective name, which is the button caption, e.g.
     * "perspective.$project.name". perspectiveNames uses the same keys and is what the pop-state
     * listener looks up.
     */
    protected final Map<String, Button> perspectiveButtons = new HashMap<>();
    protected Map<String, Perspective> perspectiveNames = new HashMap<>();
    /**
     * The first perspective in provider order. It is the fallback start perspective and the target
     * for unknown URLs on back/forward.
     */
    protected Perspective defaultPerspective = null;
    /**
     * Its own background thread runs monitorUi. It is transient, so it is not serialized with the
     * session, and shutdownUi cancels it.
     */
    private final transient Timer uiMonitorTimer = new Timer("ui monitor timer");
    /**
     * Together with userIdForEvents, this identifies the current role-update subscription, so it
     * can be removed on re-login or shutdown.
     */
    private UUID roleChangeListenerUuid;
    private long userIdForEvents = 0L;
    /**
     * Set only when Spring creates this UI. A null value selects the generic perspective provider
     * and the reflection-built login view.
     */
    protected ApplicationContext applicationContext;

    public final I18NProvider getI18nProvider() {
        return ResFolderI18NResourceProvider.instance();
    }

    /**
     * Reads "UiMonitorMs" (60,000 by default) and uses it as both the initial delay and the
     * fixed-rate period. The task runs on the timer thread, not under the Vaadin session lock,
     * which is why monitorUi routes UI changes through access.
     */
    protected void initializeUiMonitor() {
        int monitorInterval = AppConfig.get().getInt("UiMonitorMs", MONITOR_UI_KEEPALIVE_TIME);
        uiMonitorTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Once the UI is shut down, the task cancels only itself. The timer has already
                // been cancelled by shutdownUi, so no further runs happen.
                if (uiRunning.get()) monitorUi();
                else this.cancel();
            }

        }, monitorInterval, monitorInterval);
    }

    /**
     * The timeout is "UiTimeoutHeartbeats" (default 10) times 30 seconds, so 300 seconds by
     * default. If the session was last accessed 301 seconds ago, the UI shuts down; at 299
     * seconds, the keep-alive hook runs instead. The method synchronizes on this, the same monitor
     * shutdownUi uses, so a check and a shutdown never overlap.
     */
    protected void monitorUi() {
        final int APPTIMEOUTBEATS = AppConfig.get().getInt("UiTimeoutHeartbeats", 10);
        synchronized (this) {
            try {
                // Each map step yields empty when its link is null: no UI, no VaadinSession or no
                // wrapped HTTP session. Any of these leads to the shutdown branch below.
                final Optional<DateTime> optAccessTime = Optional.ofNullable(getUI()).map(UI::getSession).map(VaadinSession::getSession).map(WrappedSession::getLastAccessedTime).map(DateTime::new);
                if (optAccessTime.isPresent()) {
                    try {
                        if (new DateTime().isAfter(optAccessTime.get().plusSeconds(APPTIMEOUTBEATS * APPHEARTBEATSECONDS))) {
                            logger.debug("ui timed out. now: {}; lastAccess: {}; timeout beats: {}", new DateTime
                                    (), optAccessTime.get(), APPTIMEOUTBEATS);
                            // Shutdown goes through access so it runs on a thread that holds the
                            // session lock.
                            access(this::shutdownUi);
                        } else {
                            logger.debug("ui still alive, executing keep-alive actions. now: {}; lastAccess: {}; " +
                                    "timeout beats: {}", new DateTime(), optAccessTime.get(), APPTIMEOUTBEATS);
                            executeKeepAliveAction();
                        }
                    } catch (Exception ex) {
                        logger.error("Error in ui monitor", ex);
                        access(this::shutdownUi);
                    }
                } else {
                    logger.debug("last access time unknown -> terminate. ui: {}", getUI());
                    access(this::shutdownUi);
                }
            } catch (InvalidSessionException sse) {
                if (isAttached()) {
                    access(this::shutdownUi);
                } else {
                    shutdownUi();
                }
            }
        }
    }

    /**
     * Hook for subclasses. It is called from the timer thread every monitor interval while the
     * session is still active, without the session lock.
     */
    protected void executeKeepAliveAction() {
    }

    /**
     * Only logs the throwable; it shows nothing to the user.
     */
    private static final void errorHandler(com.vaadin.server.ErrorEvent event) {
        logger.error("******** handle error: \n\t{}", event.getThrowable());
    }

    /**
     * The order matters: the progress manager factory and controller must exist before the monitor
     * and login logic use them. The detach listener makes sure a UI detached by Vaadin is torn
     * down even if the monitor never notices. If the Shiro subject cannot be obtained, only an
     * error notification is shown, and perspectiveProvider, content and listeners are never set
     * up.
     */
    @Override
    protected void initialize(final VaadinRequest request) {
        logger.info("init vaadin request. sessionId: {}", VaadinSession.getCurrent().getSession().getId());
        setErrorHandler(AbstractSelsavelUI::errorHandler);
        SessionTools.updateLogContext();
        // needs to run first
        SessionProgressManagerFactory.build();
        uiController = UserInteractionControllerFactory.getControllerInstance();
        logger.info("submit monitor thread for {}", VaadinSession.getCurrent().getSession().getId());
        initializeUiMonitor();
        logger.info("add detach listener for {}", VaadinSession.getCurrent().getSession().getId());
        addDetachListener(event -> {
            shutdownUi();
        });
        logger.info("start user init");
        Subject currentUser = null;
        try {
            currentUser = Subjects.getSubject();
        } catch (Exception ex) {
            logger.error("Bad security config - block app access!", ex);
        }
        if (currentUser == null) {
            logger.error("Bad security config - block app access!");
            Notification.show("fatalerror.caption", "fatalerror.description", Notification.Type.ERROR_MESSAGE);
        } else {
            logger.debug("init ui controller...");
            uiController.init();
            // Auto-login is controlled by the "autologin" JVM system property, and only the exact
            // value "true" enables it.
            if (System.getProperty("autologin", "false").equals("true")) {
                autoLogin();
            }
            // With Spring, the perspective provider comes from the context with the controller as
            // a constructor argument; otherwise it is built directly.
            if (applicationContext != null) {
                perspectiveProvider = applicationContext.getBean(SpringPerspectiveProvider.class, uiController);
            } else {
                perspectiveProvider = new GenericPerspectiveProvider(uiController);
            }
            // The loading indicator appears after 50 ms.
            UI.getCurrent().getLoadingIndicatorConfiguration().setFirstDelay(50);
            logger.debug("updateContent...");
            // Registering this UI on its own bus lets messageReceived see UserLoginEvents posted
            // later by login.
            register(this);
            updateContent();
            setLocale(request.getLocale());
            // Maps the last path segment of the browser URL to a perspective key. For example,
            // ".../reports" becomes "perspective.$reports.name". An unknown segment falls back to
            // defaultPerspective, and if both are missing nothing happens.
            getPage().addPopStateListener(event -> {
                String uri = event.getUri();
                String target = uri.substring(uri.lastIndexOf('/') + 1);
                String perspectiveName = "perspective.$" + target + ".name";
                if (perspectiveNames.containsKey(perspectiveName)) {
                    switchPerspective(perspectiveNames.get(perspectiveName));
                } else if (defaultPerspective != null) {
                    switchPerspective(defaultPerspective);
                }
            });
            // A project change can change which perspectives are activatable, so the menu buttons
            // are re-evaluated.
            uiController.addListener(UserInteractionController.InteractionControlMessage.CurrentProjectChanged,
                    msg -> onProjectChanged());

            Responsive.makeResponsive(this);
            logger.debug("updateContent...");
            logger.info("done init vaadin request");
        }
    }

    /***
     * update the menu upon role change events
     *
     * @param event the role update event
     */
    void onRoleUpdate(final RoleUpdateEvent event, final EventMetaData meta) {
        updatePerspectiveMenuItems();
    }

    /**
     * Wrapped in access so it can be called from threads that do not hold the session lock, such
     * as event callbacks. Perspectives whose button is not in the map yet, because the menu is not
     * built, are skipped.
     */
    void updatePerspectiveMenuItems() {
        access(() -> {
            for (final Perspective menuItem : perspectiveProvider.getPerspectives()) {
                final Button button = perspectiveButtons.get(menuItem.getName());
                if (button != null) {
                    updatePerspectiveButton(button, menuItem);
                }
            }
        });
    }

    private void onProjectChanged() {
        updatePerspectiveMenuItems();
    }

    /**
     * Rebuilds the whole UI content, so it is called both at startup and after each login attempt.
     * Authenticated users get the main layout, a new Navigator over its content container, the
     * menu and a new progress manager. Everyone else gets the login view.
     */
    public void updateContent() {
        if (Subjects.getSubject().isAuthenticated()) {
            setContent(buildMainLayout());
            navigator = new Navigator(this, mainLayout.getContentContainer());
            buildMenu();

            // The previous progress manager is closed before a new one is taken, so listeners from
            // an earlier login do not pile up.
            if (progMan != null) {
                progMan.close();
            }
            progMan = new SessionProgressManagerFactory().get();
            progMan.addListener(ProgressManager.JobChange.ADD, this::updateJobs);
            progMan.addListener(ProgressManager.JobChange.CANCEL, this::updateJobs);
            progMan.addListener(ProgressManager.JobChange.FINISH, this::updateJobs);

            mainLayout.addMenu(getMenu());
            removeStyleName("loginview");
            // Firing CurrentProjectChanged here makes project-dependent listeners, including the
            // menu button update, run once for the freshly built layout.
            getUiController().notifyListeners(UserInteractionController.InteractionControlMessage.CurrentProjectChanged);
            updateButtons();
            // A current project whose name starts with "Demo:" forces a project choice window that
            // cannot be closed by the user.
            if (getUiController().getCurrentProject() != null
                    && getUiController().getCurrentProject().getName().startsWith("Demo:")) {
                UI.getCurrent().addWindow(createProjectChoiceWindow(false));
            }
        } else {
            if (applicationContext != null) {
                // Spring path: the login view is the "loginView" bean, built with the controller
                // and this UI.
                Component loginView = getLoginViewComponent();
                setContent(loginView);
                addStyleName("loginview");
            } else {
                // Non-Spring path: the configured class needs a public constructor taking
                // (UserInteractionController, AbstractSelsavelUI). If reflection fails, the error
                // is logged and the content is left as it was.
                String loginViewName = LoginConfig.get().getLoginViewClass();
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Component> loginViewClass = (Class<? extends Component>) Class.forName(loginViewName);
                    Constructor<? extends Component> constructor = loginViewClass.getConstructor(UserInteractionController.class,
                            AbstractSelsavelUI.class);
                    setContent(constructor.newInstance(uiController, this));
                } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
                        | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    logger.error("Login view init failed", e);
                }
            }
            // The "loginview" style marks the login state; the authenticated branch removes it.
            addStyleName("loginview");
        }
    }

    /**
     * Spring applies the explicit arguments only when it creates a new instance, so the
     * "loginView" bean must be defined so each lookup constructs one.
     */
    protected Component getLoginViewComponent() {
        return (Component) applicationContext.getBean("loginView", getUiController(), this);
    }

    /**
     * Reads the "showProjectDialog" setting, false when absent.
     */
    protected boolean showProjectDialog() {
        return AppConfig.get().get("showProjectDialog", false);
    }

    /**
     * The view class comes from ProjectChoiceConfig. closeable decides whether the dialog's
     * content offers a way out; the window itself is never closable.
     */
    protected Window createProjectChoiceWindow(boolean closeable) {
        return createProjectChoiceWindow(
                ProjectChoiceConfig.get().getProjectChoiceViewClass(), getUiController(), closeable);
    }

    /**
     * The chosen class must have a public constructor taking (AbstractSelsavelUI,
     * UserInteractionController, boolean). On failure this returns null, so callers pass null on
     * to addWindow.
     */
    @SuppressWarnings("unchecked")
    protected Window createProjectChoiceWindow(
            String classname, UserInteractionController uic, boolean closeable) {
        // Each call replaces projectChoiceWindow, so closeProjectDialog always closes the most
        // recent dialog.
        projectChoiceWindow = new Window();
        projectChoiceWindow.setWidth("750px");
        projectChoiceWindow.setSizeUndefined();
        projectChoiceWindow.center();
        projectChoiceWindow.setId("projectdialog");
        projectChoiceWindow.setModal(true);
        projectChoiceWindow.setClosable(false);
        projectChoiceWindow.setResizable(false);
        try {
            // The cast is unchecked; a class that is not a component fails later when it is set as
            // content, not here.
            Class<AbstractComponent> projectChoiceClass = (Class<AbstractComponent>) Class.forName(classname);
            Constructor<AbstractComponent> constructor = projectChoiceClass.getConstructor(
                    AbstractSelsavelUI.class, UserInteractionController.class, boolean.class);
            Component content = constructor.newInstance(this, uic, closeable);
            projectChoiceWindow.setContent(content);
            content.setSizeUndefined();
            return projectChoiceWindow;
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
                | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            logger.error("project view init failed", e);
            return null;
        }
    }

    /**
     * On the first call, one navigator view and one menu button are built per perspective, in
     * provider order. The first perspective becomes both the navigator's error view and
     * defaultPerspective. Every call then picks a start perspective and activates it by clicking
     * its button, so the same listener logic runs as for a user click.
     */
    protected void addPerspectiveMenuItems() {
        View errorView = null;
        perspectiveNames.clear();
        if (!perspectivesInitialized.getAndSet(true)) {
            menuItemsLayout.setId("mainmenu_itemlayout");
            getMenu().addComponent(menuItemsLayout);
            for (final Perspective menuItem : perspectiveProvider.getPerspectives()) {
                final AbstractPerspective persp = (AbstractPerspective) menuItem;
                navigator.addView(persp.getURLSubdirectory(), persp);
                if (errorView == null) {
                    errorView = persp;
                }
                final String perspName = persp.getName();
                final Button.ClickListener clickListener = event -> {
                    // The project perspective is not navigated to. Its button opens the project
                    // choice dialog, which can be closed only when a project is already selected.
                    if (perspName.equals("perspective.$project.name")) {
                        addWindow(createProjectChoiceWindow(getUiController().getCurrentProject() != null));
                        hideMenu();
                    } else {
                        switchPerspective(persp);
                    }
                };
                final Button b = new Button(perspName);
                b.setPrimaryStyleName("valo-menu-item");
                // Perspectives that cannot be activated get disabled buttons; the click listener is
                // added anyway, so a button that updatePerspectiveButton enables later works.
                if (persp instanceof GenericPerspective && !(((GenericPerspective) persp).isActivatable())) {
                    b.setEnabled(false);
                    b.addStyleName("force-disabled");
                }
                b.addClickListener(clickListener);

                perspectiveButtons.put(perspName, b);
                perspectiveNames.put(perspName, persp);
                if (defaultPerspective == null) {
                    defaultPerspective = persp;
                }
                // Captions are rendered as HTML.
                b.setCaptionAsHtml(true);
                b.setIcon(persp.getIcon());
                menuItemsLayout.addComponent(b);
            }
        }
        if (errorView != null) {
            navigator.setErrorView(errorView);
        }
        // activate start perspective
        Perspective defPerspective = defaultPerspective;
        if (getUiController().getCurrentProject() == null) {
            Optional<Perspective> projectPersp = perspectiveProvider.getPerspective("$project");
            if (projectPersp.isPresent()) {
                defPerspective = projectPersp.get();
            } else {
                logger.error("The project perspective does not exist!");
            }
        } else {
            Optional<Perspective> optStartPerspective = perspectiveProvider.getPerspectives().stream().filter(p -> p.isDefault()).findFirst();
            if (optStartPerspective.isPresent()) {
                defPerspective = optStartPerspective.get();
            }
        }
        perspectiveButtons.get(defPerspective.getName()).click();
    }

    /**
     * The button is disabled first and re-enabled only if the perspective is not generic or the
     * provider says it can be activated. The "force-disabled" style follows the same decision.
     */
    private void updatePerspectiveButton(final Button perspectiveButton, final Perspective perspective) {
        perspectiveButton.setEnabled(false);
        if (!(perspective instanceof GenericPerspective)
                || perspectiveProvider.isPerspectiveActivatable((GenericPerspective) perspective)) {
            perspectiveButton.removeStyleName("force-disabled");
            perspectiveButton.setEnabled(true);
        } else {
            perspectiveButton.addStyleName("force-disabled");
        }
    }

    /**
     * Non-generic perspectives are always allowed; generic ones are allowed only if the provider
     * permits activation. On success, the old perspective is deactivated before the new one is
     * activated and navigated to, then the button styles are refreshed. Returns false and changes
     * nothing when activation is not permitted.
     */
    public boolean switchPerspective(Perspective perspective) {
        Objects.requireNonNull(perspective);
        if (!(perspective instanceof GenericPerspective)
                || perspectiveProvider.isPerspectiveActivatable((GenericPerspective) perspective)) {
            // deactivate previous perspective
            if (currentPerspective!=null) {
                currentPerspective.activate(false);
            }
            // activate new perspective
            perspective.activate(true);
            navigator.navigateTo(perspective.getURLSubdirectory());
            currentPerspective = perspective;
            navigator.navigateTo(perspective.getURLSubdirectory());
            updateButtons();
            hideMenu();
            return true;
        } else {
            logger.error("user tried to activate unauthorized perspective");
            return false;
        }
    }

    /**
     * Requires that createProjectChoiceWindow has built a window before.
     */
    public void closeProjectDialog() {
        projectChoiceWindow.close();
    }

    /**
     * Replaces the current dialog with a fresh one that cannot be dismissed.
     */
    public void reopenProjectChoiceDialog() {
        closeProjectDialog();
        addWindow(createProjectChoiceWindow(false));
    }

    public void openServerConfigurationWindow(Component content) {
        addWindow(createServerConfigurationWindow(content));
    }

    /**
     * Builds a full-size modal window that is not resizable; each call replaces
     * serverConfigurationWindow.
     */
    protected Window createServerConfigurationWindow(Component content) {
        serverConfigurationWindow = new Window();
        serverConfigurationWindow.center();
        serverConfigurationWindow.setId("serverconfigwindow");
        serverConfigurationWindow.setModal(true);
        serverConfigurationWindow.setResizable(false);
        serverConfigurationWindow.setSizeFull();
        serverConfigurationWindow.setContent(content);
        return serverConfigurationWindow;
    }

    /***
     * assign an auto-login user to UI
     */
    private final void autoLogin() {
        logger.info("autologin");
        AuthenticationToken token = SelsavelRealm.getGuestToken();
        String user;
        // check the command line properties
        if (System.getProperty("autologin", "false").equals("true")) {
            if (System.getProperty("username") != null) {
                token = new UsernamePasswordToken(System.getProperty("username"),
                        System.getProperty("password"));
                // Logs only whether credentials are present, not their value.
                logger.info("autologin user: {} / {}", token.getPrincipal(), token.getCredentials() != null);
            } else {
                user = GlobalConfig.get().getAutoLoginUser();
                if (user == null) {
                    return;
                }
                GlobalConfig.ServerContextConfig.UserInfo userInfo = GlobalConfig.get().users.get(user);
                if (userInfo == null) {
                    return;
                }
                token = new UsernamePasswordToken(user, userInfo.getPassword());
                logger.info("autologin user: {} / {}", token.getPrincipal(), token.getCredentials() != null);
            }
        }
        try {
            login(token);
        } catch (Exception ex) {
            logger.error("autologin failed for {}", token.getPrincipal(), ex);
            Subjects.getSubject().login(SelsavelRealm.getGuestToken());
        }
    }

    /**
     * Called with credentials typed by the user. updateContent runs whether or not the login
     * succeeded, so a failed attempt rebuilds the login view.
     */
    public final void requestLogin(final String username, final String pass) {
        logger.debug("requestLogin: {}", username);
        UsernamePasswordToken token = new UsernamePasswordToken(username, pass);
        login(token);
        updateContent();
        logger.debug("done requestLogin");
    }

    /**
     * Failures are never thrown to the caller: Shiro and permission exceptions are caught and
     * logged, and any unsuccessful path ends with the "Login failed" notification. A user who
     * authenticates but lacks "ui:READ" is logged out again, so no half-logged-in subject remains.
     */
    private void login(final AuthenticationToken token) {
        logger.info("Try login user <{}> from thread: {}", token.getPrincipal(), Thread.currentThread());
        boolean success = false;
        boolean isAllowedToSeeUI = false;
        final String usernameOfUser = token.getPrincipal().toString();
        // Empty names and the reserved names "guest" and "selsavel" are turned away before Shiro is
        // asked; they then get only the failure notification.
        if (isLoginAllowed(usernameOfUser)) {
            final Subject subject = Subjects.getSubject();
            try {
                Subjects.login(subject, token);
                // A null project argument asks for the permission without tying it to a particular
                // project.
                isAllowedToSeeUI = PermissionHelper.subjectIsPermittedByProject("ui:READ", null);
                if (isAllowedToSeeUI) {
                    SessionTools.updateLogContext();
                    VaadinSessionTools.setSessionUsername(getSession(), token.getPrincipal().toString());
                    success = true;
                    logger.info("User [{}] logged in successfully.", subject.getPrincipal());
                    // trigger user login event in system
                    post(new UserLoginEvent());
                    getUiController().selectUser();
                    SelsavelUser cu = Subjects.getCurrentUser();
                    if (cu != null) {
                        // Any subscription from an earlier login on this UI is removed first, so
                        // at most one role listener exists per UI.
                        if (roleChangeListenerUuid != null) {
                            Events.getInstance().unsubscribeUserEvent(userIdForEvents, roleChangeListenerUuid);
                        }
                        userIdForEvents = cu.getId();
                        roleChangeListenerUuid = Events.getInstance().subscribeUserEvent(userIdForEvents, RoleUpdateEvent.class, this::onRoleUpdate);
                        logger.info("User info:\n\tlogin: " + cu.getLogin() + "\n\troles: " + cu.getRoles());
                    } else {
                        logger.warn("login error");
                    }
                } else {
                    // The thrown AuthorizationException is caught just below, which routes this
                    // case to its own log message and the failure notification.
                    Subjects.getSubject().logout();
                    throw new AuthorizationException();
                }
            } catch (UnknownAccountException uae) {
                logger.warn("Username wasn't in the system");
            }
            catch (IncorrectCredentialsException ice) {
                logger.warn("Password didn't match, try again?");
            }
            catch (LockedAccountException lae) {
                logger.warn("Account for that username is locked - can't login");
            }
            catch (AuthorizationException authoE) {
                logger.warn("User with name " + usernameOfUser + " tried to log in but is not allowed to see UI.");
            }
            catch (final Exception ae) {
                logger.warn("Unexpected condition", ae);
            }
        }
        if (!success) {
            // TODO: internationalize this string
            Notification.show("Login failed", Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Rejects null, empty and the two reserved names. For example, "guest" or "" gives false,
     * while "admin" gives true.
     */
    private final static boolean isLoginAllowed(final String username) {
        if (username == null || username.isEmpty()) {
            return false;
        }
        @SuppressWarnings("unchecked") final Set<String> blackList = Stream.of("guest", "selsavel").collect(Collectors.toSet());
        return !blackList.contains(username);
    }

    /**
     * The session is locked while the HTTP session is invalidated, a page reload is requested and
     * the UI is closed. The finally block releases the lock even if one of these steps fails.
     * Without a current VaadinSession, nothing happens.
     */
    protected void logout() {
        final VaadinSession session = VaadinSession.getCurrent();
        if (session != null) {
            session.lock();
            try {
                session.getSession().invalidate();
                logger.info("closed.");
                getUI().getPage().reload();
                getUI().close();
            } finally {
                session.unlock();
            }
        }
    }

    protected abstract Layout buildMainLayout();

    protected abstract void updateMainMenu();

    public final SelsavelBus getBus() {
        return uiBus;
    }

    @Override
    public final void post(final SelsavelServerMessage event) {
        logger.debug("Post: " + event.toString());
        uiBus.post(event);
    }

    /**
     * The returned id is what unregister needs to remove the receiver again.
     */
    @Override
    public final UUID register(final BusReceiver component) {
        Objects.requireNonNull(component, "message receiver must not be null!");
        logger.debug("Registered: {}", component);
        return uiBus.register(component);
    }

    @Override
    public final void unregister(UUID id) {
        Objects.requireNonNull(id, "message receiver id must not be null!");
        logger.debug("Unregistered: {}", id);
        uiBus.unregister(id);
    }

    /**
     * Synchronized on the same monitor as monitorUi. The getAndSet guard makes the teardown body
     * run at most once, however many times this is reached from the detach listener, the monitor
     * or a caller. After it runs, the controller and the progress manager are closed and nulled,
     * and perspectiveProvider is cleared.
     */
    public synchronized void shutdownUi() {
        logger.info("closing UI...");
        if (uiRunning.getAndSet(false)) {
            if (roleChangeListenerUuid != null) {
                Events.getInstance().unsubscribeUserEvent(userIdForEvents, roleChangeListenerUuid);
            }
            uiMonitorTimer.cancel();
            uiBus.close();
            if (perspectiveProvider != null) {
                perspectiveProvider = null;
            }
            if (uiController != null) {
                uiController.close();
                uiController = null;
            }
            if (progMan != null) {
                progMan.close();
                progMan = null;
            }
        } else {
            logger.info("...was already closed.");
        }
    }

    /**
     * The caller's stack is captured before scheduling, because the runnable may run later on
     * another thread. The runtime of the runnable is then measured. Over 5,000 ms is logged as an
     * error and over 500 ms as a warning, both with the captured frames from classes whose name
     * contains "de.selsavel". The integer division truncates, so 500.9 ms counts as 500 and is not
     * reported.
     */
    @Override
    public Future<Void> access(Runnable runnable) {
        logger.trace("prepare access UI thread");
        final StackTraceElement[] st = Thread.currentThread().getStackTrace();
        return super.access(() -> {
            long accessTime = System.nanoTime();
            runnable.run();
            long timeTaken = (System.nanoTime() - accessTime) / 1_000_000;
            if (timeTaken > 5_000) {
                String tr = Stream.of(st).filter(ste -> ste.getClassName().contains("de.selsavel"))
                        .map(StackTraceElement::toString)
                        .collect(Collectors.joining(";\n\t"));
                logger.error("Thou shalt not kill the UI!!! {} ms!\n\t{}", (System.nanoTime() - accessTime) / (1_000_000D), tr);
            } else if (timeTaken > 500) {
                String tr = Stream.of(st).filter(ste -> ste.getClassName().contains("de.selsavel"))
                        .map(StackTraceElement::toString)
                        .collect(Collectors.joining(";\n\t"));
                logger.warn("Thou shalt not lock the UI for long {} ms!\n\t{}", (System
                        .nanoTime() - accessTime) / (1_000_000D), tr);
            }
        });
    }

    public final boolean isClosed() {
        return !uiRunning.get();
    }

    public UserInteractionController getUiController() {
        return uiController;
    }

    protected Layout getMenu() {
        return menu;
    }

    protected CssLayout getMenuItemsLayout() {
        return menuItemsLayout;
    }

    abstract void buildMenu();

    public List<Perspective> getPerspectives() {
        return perspectiveProvider.getPerspectives();
    }

    /**
     * Only UserLoginEvent is handled; it makes the perspective provider refresh its state for the
     * newly logged-in user.
     */
    @Override
    public void messageReceived(final SelsavelServerMessage event) {
        if (event instanceof UserLoginEvent) {
            perspectiveProvider.update();
        }
    }

    /**
     * A button gets "selected" only if it belongs to the current perspective and no progress jobs
     * exist. While any job is in the manager, no button is shown as selected.
     */
    private void updateButtons() {
        for (Map.Entry<String, Button> entry : perspectiveButtons.entrySet()) {
            boolean isSelectedPerspective = (currentPerspective != null) && (currentPerspective.getName().equals(entry.getKey()));
            boolean isProgressManagerEmpty = (progMan == null) || (progMan.getJobs().size() == 0);
            if (isProgressManagerEmpty && isSelectedPerspective) {
                entry.getValue().addStyleName("selected");
            } else {
                entry.getValue().removeStyleName("selected");
            }
        }
    }

    /**
     * Called by the progress manager for add, cancel and finish changes. The update runs under the
     * layout's UI lock and is skipped while the layout is detached.
     */
    private void updateJobs(final ProgressJob job) {
        if (mainLayout.isAttached()) {
            mainLayout.getUI().access(this::updateButtons);
        }
    }

    public PerspectiveProvider getPerspectiveProvider() {
        return perspectiveProvider;
    }

    public Perspective getCurrentPerspective() {
        return currentPerspective;
    }

    protected abstract void initializeBackendForRequest();

    /**
     * Returns empty when the user cannot be read, has no settings or has no current project. The
     * AssertionError is only used to jump to the "no user" log line. The DAO is closed by
     * try-with-resources once the editors are fetched.
     */
    protected Optional<List<SelsavelUser>> getCurrentProjectEditors() {
        SelsavelUser currentUser = null;
        try {
            currentUser = Subjects.getCurrentUser();
        } catch (Exception e) {
            logger.error("Unable to get current user {} {}", e.getClass().getSimpleName(), e.getMessage());
        }
        try {
            if (currentUser == null) {
                throw new AssertionError();
            }
            if (currentUser.getUserSettings() != null && currentUser.getUserSettings().getCurrentProject() != null) {
                final CustomerProject currentProject = currentUser.getUserSettings().getCurrentProject();
                try (CustomerProjectDAO projectDao = new CustomerProjectDAO(null)) {
                    return EntityServiceFactory.create(ProjectConfigurationService.class, projectDao).getProjectEditors(currentProject);
                }
            }
        } catch (final AssertionError e) {
            logger.info("No user available! Session probably already expired.");
        }
        return Optional.empty();
    }

    protected void hideMenu() {
        // Removes the style that marks the menu as shown. switchPerspective and the project button
        // call this after each selection.
        getMenu().removeStyleName("valo-menu-visible");
    }

    /**
     * Spring calls this when it creates the UI bean. Only if it is set before initialize runs are
     * the Spring perspective provider and login view used.
     */
    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
