/*
 * Lets a user pick a project and then, on one tab, grant or withdraw project role templates for
 * realm users and, on another, attach or detach tool accounts for that project. initGUI builds the
 * grids and the four transfer buttons, fills them from the realm connector and the DAOs, and wires
 * selection listeners. Each listener rebuilds the grids that depend on the new selection and then
 * calls updateControls. The project grid's selection is the shared key for effective roles,
 * available roles and project tools, and it is re-synced to the controller's current project
 * whenever that changes. Each add or remove action writes through a controller, service or DAO,
 * then refreshes the affected grids before recomputing the buttons.
 */
package de.selsavel.server.perspectives.uielements.widgets.configuration;

import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;

import de.selsavel.server.SpringContext;
import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.connect.DataAcquisitionAssetEntityTemplateType;
import de.selsavel.server.connect.tool.ToolProxyService;
import de.selsavel.server.controller.permissions.ProjectPermissionsController;
import de.selsavel.server.controller.tools.ToolAssignmentController;
import de.selsavel.server.data.UserSettingsService;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RoleDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelPermission;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ProjectRoleTemplateEntity;
import de.selsavel.server.data.realms.ConnectorException;
import de.selsavel.server.data.realms.RealmConnector;
import de.selsavel.server.data.realms.RealmConnectors;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.ToolService;
import de.selsavel.server.data.services.VLXConnectorService;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.ToolAddedToProjectEvent;
import de.selsavel.server.events.ToolRemovedFromProjectEvent;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.security.PermissionIntermediateTemplate;
import de.selsavel.server.security.PermissionTemplateExtractor;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.viritin.layouts.MHorizontalLayout;
import org.vaadin.viritin.layouts.MVerticalLayout;

import security.Subjects;

/**
 * Selection state lives only in the grids, so every update method reads the current selections
 * afresh instead of caching them in fields.
 */
public class ProjectPermissionsWidget extends AbstractView<ViewConfiguration> {

	private static final long serialVersionUID = 9047873115784640886L;
	private static Logger logger = LoggerFactory.getLogger(ProjectPermissionsWidget.class);

	public final Grid<UserSummary> userList = new Grid<>();
	/**
	 * Holds realm accounts with the "tool" role as UserSummary rows; their login is used as the
	 * tool id elsewhere in this class.
	 */
	public final Grid<UserSummary> toolList = new Grid<>();
	public final Grid<EffectiveRole> effectiveRoles = new Grid<>();
	/**
	 * Holds stored SelsavelTool entities assigned to the project selected in projectList.
	 */
	public final Grid<SelsavelTool> projectTools = new Grid<>();
	public final Grid<ProjectRoleTemplateEntity> availableRoles = new Grid<>();
	public final Grid<CustomerProject> projectList = new Grid<>();
	public final TabSheet tabs = new TabSheet();

	public final Button addRoleButton = new Button(VaadinIcons.ANGLE_DOUBLE_RIGHT);
	public final Button removeRoleButton = new Button(VaadinIcons.ANGLE_DOUBLE_LEFT);
	public final Button addToolButton = new Button(VaadinIcons.ANGLE_DOUBLE_RIGHT);
	public final Button removeToolButton = new Button(VaadinIcons.ANGLE_DOUBLE_LEFT);

	private final ProjectPermissionsController permissionsController = new ProjectPermissionsController();
	private final UserSettingsService userSettingsService = SpringContext.getBean(UserSettingsService.class);

	/**
	 * Set in initGUI rather than at construction because it needs getRealm(), which reads
	 * uiController; the tool column renderers depend on it being set before the grids render.
	 */
	private VLXConnectorService vlxConnectorService;

	public ProjectPermissionsWidget(final AbstractPerspective parent, final UserInteractionController controller) {
		super(parent, controller, "widget.caption.projectpermissions", AbstractUIElement.MaximizeButton.NOT_SHOWN);
	}

	public ProjectPermissionsController getPermissionController() {
		return permissionsController;
	}

	public Grid<SelsavelTool> getProjectTools(){
		return projectTools;
	}

	/**
	 * Returns the grid of assignable tool accounts, not the project's tools, which getProjectTools
	 * returns.
	 */
	public Grid<UserSummary> getTools() {
		return toolList;
	}

	@Override
	protected void initGUI(final MenuBar.MenuItem menuParent) {
		super.initGUI(menuParent);
		// The realm is resolved once here, so a later project change does not rebuild this
		// service.
		vlxConnectorService = EntityServiceFactory.create(VLXConnectorService.class, new AttributeDAO(getRealm()));

		userList.setId("userlistgrid");
		userList.addColumn((UserSummary item) -> item.getUserNameInRealm()).setCaption(text("projectpermissions.user.caption"));
		// Builds a fresh button per row; refreshItem calls on userList rerun this so the link
		// state of a row updates.
		userList.addComponentColumn((UserSummary item) -> mapSummaryToUserControls(item))
				.setCaption(text("projectpermissions.link.caption"));
		userList.setSelectionMode(Grid.SelectionMode.SINGLE);
		userList.addSelectionListener(this::userSelected );

		toolList.setId("toollistgrid");
		// Passes the summary's login as the tool id, the same key updateToolButtons uses with
		// findToolById.
		toolList.addColumn((UserSummary item) -> vlxConnectorService.getToolDisplayString(item.getLogin(), uiController)).setCaption(text("projectpermissions.tools.available"));
		toolList.setSelectionMode(Grid.SelectionMode.SINGLE);
		toolList.addSelectionListener(this::toolSelected );

		availableRoles.setId("availablerolesgrid");
		availableRoles
		.addColumn((ProjectRoleTemplateEntity item) -> text(String.format("projectpermissions.role.%s", item.getName())))
		.setCaption(text("projectpermissions.roles.caption"));
		availableRoles.setSelectionMode(Grid.SelectionMode.SINGLE);
		// Role selection only changes which transfer buttons are enabled; no grid content depends
		// on it.
		availableRoles.addSelectionListener(event -> updateControls());

		effectiveRoles.setId("effectiverolesgrid");
		effectiveRoles
		.addColumn((EffectiveRole item) -> text(String.format("projectpermissions.role.%s", item.getTemplateName())))
		.setCaption(text("projectpermissions.assigned.roles.caption"));
		effectiveRoles.setSelectionMode(Grid.SelectionMode.SINGLE);
		effectiveRoles.addSelectionListener(event -> updateControls());

		projectList.setId("projectlistgrid");
		projectList.addColumn((CustomerProject item) -> item.getName()).setCaption(text("projectpermissions.project.caption"));
		projectList.setSelectionMode(Grid.SelectionMode.SINGLE);
		projectList.addSelectionListener(this::projectSelected);

		projectTools.setId("projecttoolsgrid");
		projectTools
		.addColumn((SelsavelTool item) -> vlxConnectorService.getToolDisplayString(item.getToolId(), uiController))
		.setCaption(text("projectpermissions.tools.used"));
		projectTools.setSelectionMode(Grid.SelectionMode.SINGLE);
		projectTools.addSelectionListener(event -> updateControls());

		// Roles tab: users above available roles on the left, the add and remove buttons in the
		// middle, assigned roles on the right.
		final MHorizontalLayout permissionsLayout = new MHorizontalLayout(
				new MVerticalLayout(userList, availableRoles), //
				new MVerticalLayout(addRoleButton, removeRoleButton), //
				effectiveRoles//
				);
		permissionsLayout.setId("permissionslayout");
		final MHorizontalLayout toolsLayout = new MHorizontalLayout(toolList,
				new MVerticalLayout(addToolButton, removeToolButton), projectTools);
		toolsLayout.setId("toolslayout");

		tabs.setId("permissionstabsheet");
		tabs.setSizeFull();
		final TabSheet.Tab permissionsTab = tabs.addTab(permissionsLayout, text("projectpermissions.permissions.caption"), VaadinIcons.SITEMAP);
		permissionsTab.setId("permissionstab");
		final TabSheet.Tab toolsTab = tabs.addTab(toolsLayout, text("projectpermissions.tools.caption"), VaadinIcons.TOOLBOX);
		toolsTab.setId("toolstab");

		// Only the four source grids get a fixed 200 pixel height; effectiveRoles and projectTools
		// keep their default size.
		userList.setHeight(200, Sizeable.Unit.PIXELS);
		toolList.setHeight(200, Sizeable.Unit.PIXELS);
		projectList.setHeight(200, Sizeable.Unit.PIXELS);
		availableRoles.setHeight(200, Sizeable.Unit.PIXELS);

		addRoleButton.addClickListener(this::addRole);
		addRoleButton.setId("addrolebutton");
		removeRoleButton.addClickListener(this::removeRole);
		removeRoleButton.setId("removerolebutton");
		addToolButton.addClickListener(this::addTool);
		addToolButton.setId("addtoolbutton");
		removeToolButton.addClickListener(this::removeTool);
		removeToolButton.setId("removetoolbutton");

		final MVerticalLayout parent = new MVerticalLayout(projectList, tabs);
		parent.setMargin(false);
		parent.setSizeFull();
		// The project grid takes 30 percent and the tab sheet 70 percent of the widget's height.
		parent.setExpandRatio(projectList, 0.3f);
		parent.setExpandRatio(tabs, 0.7f);

		setContent(parent);
		setSizeFull();

		// updateControls comes last because it reads the selections of every grid. Selecting the
		// current project inside updateProjectList fires projectSelected, which fills the role and
		// tool grids for it.
		updateUserList();
		updateToolList();
		updateProjectList();
		updateAvailableRoles();
		updateControls();

		// Keeps the project grid, and through its selection listener every dependent grid, in step
		// with the project chosen elsewhere.
		addUiControllerListener((Consumer<UserInteractionController.InteractionControlMessage>) this::onCurrentProjectChanged,
				UserInteractionController.InteractionControlMessage.CurrentProjectChanged);
	}

	protected void onCurrentProjectChanged(final UserInteractionController.InteractionControlMessage eventMessage) {
		updateProjectList();
	}

	/**
	 * Builds the link column cell for one user. A user already mapped to a SelsavelUser gets an
	 * unlink button, which is kept invisible. An unmapped user gets a link button that creates the
	 * SelsavelUser.
	 */
	private AbstractComponent mapSummaryToUserControls(final UserSummary summary) {
		// A null result means the realm user has no stored SelsavelUser yet, which decides the
		// kind of button shown.
		final SelsavelUser user = permissionsController.mapSummaryToUser(summary);
		if (user != null) {
			final Button btnDisconnect = new Button(VaadinIcons.UNLINK);
			btnDisconnect.addStyleName("quiet small");
			btnDisconnect.addClickListener(event -> unlinkUser(user));
			btnDisconnect.setVisible(false);
			return btnDisconnect;
		} else {
			final Button btnConnect = new Button(VaadinIcons.LINK);
			btnConnect.addStyleName("quiet small");
			btnConnect.addClickListener(event -> linkUser(summary));
			return btnConnect;
		}
	}

	private void linkUser(final UserSummary summary) {
		permissionsController.createUserFromSummary(summary);
		// Rerenders the row so its link button is rebuilt from the newly created user.
		userList.getDataProvider().refreshItem(summary);
		updateControls();
	}

	private void unlinkUser(SelsavelUser selsavelUser) {
		Notification.show("not yet implemented", Notification.Type.WARNING_MESSAGE);
		updateControls();
	}

	/**
	 * assign the addRoleButton active state to the current selection.
	 *
	 * The button is only active if the selected role has not yet been assigned to the user.
	 */
	private void updateRoleButtons() {
		Optional<FullSelection> optSelected = getFullSelection();
		if (optSelected.isPresent()) {
			final FullSelection selection = optSelected.get();
			try (final UserDAO udao = new UserDAO()) {
				// Add is enabled only when the login resolves to a stored user who does not yet
				// hold the chosen role in the chosen project; the UserDAO is closed by the try
				// block.
				final Optional<SelsavelUser> optUser = udao.getByLogin(selection.user.getLogin());
				addRoleButton.setEnabled(optUser.isPresent() && !udao.userHasRole(optUser.get(), selection.project, selection.role));
			}
		} else {
			addRoleButton.setEnabled(false);
		}
		// Remove is enabled whenever any assigned role is selected, regardless of the other
		// selections.
		removeRoleButton.setEnabled(effectiveRoles.getSelectedItems().stream().findAny().isPresent());
	}

	/**
	 * Called after every selection change and every write so both button pairs match the current
	 * state.
	 */
	protected void updateControls() {
		updateRoleButtons();
		updateToolButtons();
	}

	private void updateToolButtons() {
		// The tool account's login is looked up below as a stored tool id.
		Optional<UserSummary> optTool = getTools().getSelectedItems().stream().findAny();
		Optional<CustomerProject> optProject = projectList.getSelectedItems().stream().findAny();

		boolean addToolEnabled = false;
		if(optProject.isPresent() && optTool.isPresent()) {
			try(final UserDAO udao = new UserDAO()) {
				SelsavelTool tool = udao.findToolById(optTool.get().getLogin());
				// A tool never stored as a SelsavelTool has no project yet, so it can be added.
				if(tool == null) {
					addToolEnabled = true;
				} else {
					// A stored tool can be added only if its agent has no user settings or those
					// settings yield no current project; an agent whose settings point at some
					// project disables the button.
					Optional<CustomerProject> toolProject = Optional.ofNullable(tool.getToolAgent().getUserSettings())
							.map(userSettingsService::getCurrentProject);
					addToolEnabled = toolProject.isEmpty();
				}
			}
		}
		addToolButton.setEnabled(addToolEnabled);
		// Remove only needs a selected row in the project's tool grid.
		removeToolButton.setEnabled(!getProjectTools().getSelectedItems().isEmpty());
	}

	private void updateUserList() {
		// requireNonNull fails fast if no user is logged in; an absent connector makes both
		// streams below empty, leaving the grid empty.
		final Optional<RealmConnector> connector = RealmConnectors
				.create(Objects.requireNonNull(Subjects.getCurrentUser()).getDefaultCustomerManager());
		try {
			// Tool accounts are collected into a set first so they can be excluded from the user
			// list; the exclusion relies on UserSummary equality.
			Set<UserSummary> tools = connector.map(conn -> conn.listUsersWithRole("tool")).orElse(Stream.empty()).collect(Collectors.toSet());


			final Stream<UserSummary> users = connector.map(RealmConnector::listUsers).orElse(Stream.empty()).filter(us -> !tools.contains(us));
			// Users are sorted by login, whereas the tool grid is sorted by realm user name.
			userList.setItems(users.sorted(Comparator.comparing(UserSummary::getLogin)));
		} catch (ConnectorException ce) {
			userList.setItems(Collections.emptyList());
			if (ce.isLogoutNeeded()) {
				Notify.warn(translator.text("projectpermissions.connectorexception.relogin.caption"),
						translator.text("projectpermissions.connectorexception.relogin.description"));
			} else {
				Notify.warn(translator.text("projectpermissions.connectorexception.caption"),
						translator.text("projectpermissions.connectorexception.description"));
			}
		}
	}

	protected void updateToolList() {
		final Optional<RealmConnector> connector = RealmConnectors.create(Objects.requireNonNull(Subjects.getCurrentUser()).getDefaultCustomerManager());
		// The DAO must stay open while the stream runs, because the filter queries it lazily;
		// collecting into a list inside the try block ensures that.
		try(UserDAO udao = new UserDAO()){
			// A tool account is offered when it has no stored tool, or when its stored tool is not
			// linked to any project.
			final List<UserSummary> tools = connector.map(conn -> conn.listUsersWithRole("tool")).orElse(Stream.empty())
					.filter(toolSummary -> Optional.ofNullable(udao.findToolById(toolSummary.getLogin())).map(tool -> !ToolAssignmentController.isToolLinkedToAnyProject(tool)).orElse(true))
					.sorted(Comparator.comparing(UserSummary::getUserNameInRealm)).collect(Collectors.toList());
			toolList.setItems(tools);
		} catch (ConnectorException ex){
			toolList.setItems(Collections.emptyList());
			if (ex.isLogoutNeeded()) {
				Notify.warn(translator.text("projectpermissions.connectorexception.relogin.caption"),
						translator.text("projectpermissions.connectorexception.relogin.description"));
			} else {
				Notify.warn(translator.text("projectpermissions.connectorexception.caption"),
						translator.text("projectpermissions.connectorexception.description"));
			}
		}
	}

	private void updateProjectList() {
		// Lists the projects of the realm from getRealm(); the DAO is closed once the items are
		// set.
		try (final CustomerProjectDAO dao = DAOs.create(CustomerProjectDAO.class, getRealm())) {
			projectList.setItems(dao.listAllInRealm(CustomerProject.class));
		}
		// Selects the controller's current project, or clears the selection when there is none;
		// either way the selection listener refreshes the dependent grids.
		CustomerProject currentProject = uiController.getCurrentProject();
		if(currentProject != null) {
			projectList.select(uiController.getCurrentProject());
		} else {
			projectList.deselectAll();
		}
	}

	/**
	 * The current project's realm; before any project is chosen the current user's default customer
	 * manager.
	 */
	private CustomerManager getRealm() {
		// Optional.map skips the lookup when no current project is set, so the fallback is used.
		return Optional.ofNullable(uiController.getCurrentProject()).map(CustomerProject::getRealm)
				.orElseGet(() -> Subjects.getCurrentUser().getDefaultCustomerManager());
	}

	private void updateAvailableRoles() {
		Optional<UserSummary> optUserSummary = userList.getSelectedItems().stream().findAny();
		Optional<CustomerProject> optProject = projectList.getSelectedItems().stream().findAny();
		// When the selected project belongs to a realm other than the current user's default
		// customer manager, no roles are offered at all.
		if (optProject.isPresent()
				&& !optProject.get().getRealm().equals(Subjects.getCurrentUser().getDefaultCustomerManager())) {
			availableRoles.setItems(Collections.emptyList());
			return;
		}
		try (final RoleDAO rdao = new RoleDAO()) {
			// The UserDAO shares the RoleDAO's entity manager, so users and role templates are
			// loaded in one persistence context and only rdao needs closing.
			final UserDAO udao = new UserDAO(rdao.getEm());
			final Optional<SelsavelUser> optUser = optUserSummary
					.flatMap(uSummary -> udao.getByLogin(uSummary.getLogin()));
			// Items are collected while rdao is still open. With both a user and a project
			// selected, templates already assigned for that project are hidden; otherwise every
			// template is shown.
			availableRoles.setItems(rdao.streamProjectRoleTemplates().filter(possibleTemplate -> {
				if (optUser.isPresent() && optProject.isPresent()) {
					// A template counts as assigned when the user has a role built from it and one
					// of that role's permission strings, matched against one of the template's
					// permission patterns, yields a PROJECT id.
					boolean isRoleAssigned = optUser.get().getRoles().stream()
							.filter((SelsavelRole selsavelRole) -> selsavelRole.getTemplate() != null
									&& selsavelRole.getTemplate().equals(possibleTemplate))
							.anyMatch(selsavelRole -> selsavelRole.getPermissions().stream()
									.map(SelsavelPermission::getPerm)
									.anyMatch(permission -> possibleTemplate.getPermissions().stream().anyMatch(templateEntity -> {
										Optional<Long> optionalProjectId = PermissionTemplateExtractor.extractTemplateIdFromPermission(
												permission,
												templateEntity.getTemplatePermission(),
												PermissionIntermediateTemplate.PROJECT);
										// The extracted id must equal the selected project's id:
										// an id of 7 hides the template when project 7 is selected
										// but not when project 8 is.
										return optionalProjectId.filter(id -> id == optProject.get().getId()).isPresent();
									})));
					return !isRoleAssigned;
				}

				return true;
			}));
		}
	}

	/**
	 * A user change affects both role grids and the role buttons.
	 */
	private void userSelected(SelectionEvent<UserSummary> ev) {
		updateEffectiveRoles();
		updateControls();
		updateAvailableRoles();
	}

	/**
	 * Refreshes the buttons and the project's tool grid for the newly selected tool account.
	 */
	private void toolSelected(SelectionEvent<UserSummary> ev) {
		updateControls();
		updateProjectTools();
	}

	/**
	 * The project is the shared key for both tabs, so every dependent grid is rebuilt.
	 */
	private void projectSelected(SelectionEvent<CustomerProject> ev) {
		updateEffectiveRoles();
		updateControls();
		updateAvailableRoles();
		updateProjectTools();
	}

	/**
	 * Shows roles only when the selected realm user has a stored SelsavelUser and a project is
	 * selected; otherwise the grid is cleared.
	 */
	private void updateEffectiveRoles() {
		final Optional<UserSummary> optUserSummary = userList.getSelectedItems().stream().findAny();
		final Optional<CustomerProject> optProject = projectList.getSelectedItems().stream().findAny();
		try (final UserDAO udao = new UserDAO()) {
			final Optional<SelsavelUser> optUser = optUserSummary
					.flatMap(userSummary -> udao.getByLogin(userSummary.getLogin()));
			if (optUser.isPresent() && optProject.isPresent()) {
				// Roles without a template are dropped because EffectiveRole.getTemplateName
				// dereferences the template.
				effectiveRoles.setItems(udao.getUserProjectRoles(optUser.get(), optProject.get())
						.filter(role -> role.getTemplate() != null)
						.map(role -> new EffectiveRole(optUser.get(), optUserSummary.get(), role)));
			} else {
				effectiveRoles.setItems(Collections.emptyList());
			}
		}
	}

	protected void updateProjectTools(){
		final Optional<CustomerProject> optProject = projectList.getSelectedItems().stream().findAny();
		if(optProject.isPresent()){
			try(final UserDAO udao = new UserDAO()) {
				// Streams every user holding the "tool" role and keeps only those assigned to the
				// selected project.
				projectTools.setItems(udao.streamUsersByRole(udao.getRole("tool")).filter(tool -> ToolAssignmentController.isToolAssignedToProject(tool, optProject.get())));
			}
		} else {
			projectTools.setItems(Collections.emptyList());
		}
	}

	/**
	 * There are 4 conditions for a full selection:
	 *
	 * 1. A user has been selected from the userlist.
	 *
	 * 2. This user is linked to a {@link SelsavelUser}.
	 *
	 * 3. A project has been selected from the projectlist.
	 *
	 * 4. One of the available roles has been selected.
	 */
	Optional<FullSelection> getFullSelection() {
		final Optional<UserSummary> optUserSummary = userList.getSelectedItems().stream().findAny();
		if (!optUserSummary.isPresent()) {
			return Optional.empty();
		}
		// Optional.map turns the null returned for an unlinked user into an empty Optional, which
		// the check below catches.
		final Optional<SelsavelUser> optUser = optUserSummary.map(permissionsController::mapSummaryToUser);
		if (!optUser.isPresent()) {
			return Optional.empty();
		}
		final Optional<CustomerProject> optProject = projectList.getSelectedItems().stream().findAny();
		if (!optProject.isPresent()) {
			return Optional.empty();
		}
		final Optional<ProjectRoleTemplateEntity> optRole = availableRoles.getSelectedItems().stream().findAny();
		if (!optRole.isPresent()) {
			return Optional.empty();
		}
		return Optional.of(new FullSelection(optUserSummary.get(), optUser.get(), optProject.get(), optRole.get()));
	}

	/**
	 * The refreshes below run even when no assigned role is selected.
	 */
	private void removeRole(Button.ClickEvent ev) {
		final Optional<EffectiveRole> optSelectedEffectiveRole = effectiveRoles.getSelectedItems().stream().findAny();
		optSelectedEffectiveRole.ifPresent(er -> {
			permissionsController.removeRole(er.user, er.role);
			// Rerenders the user's row so its link column reflects the change.
			userList.getDataProvider().refreshItem(er.userSummary);
		});
		updateEffectiveRoles();
		updateAvailableRoles();
		updateControls();
	}

	private void addRole(Button.ClickEvent ev) {
		final Optional<FullSelection> optSelected = getFullSelection();
		// Returns without action unless all four selections are present; updateRoleButtons
		// normally keeps the button disabled in that case.
		if (optSelected.isEmpty()) {
			return;
		}
		final FullSelection selection = optSelected.get();
		permissionsController.addUserRole(selection.user, selection.project, selection.role);
		userList.getDataProvider().refreshItem(selection.userSummary);
		updateEffectiveRoles();
		updateAvailableRoles();
		updateControls();
	}

	private void addTool(Button.ClickEvent ev){
		final Optional<UserSummary> optToolSummary = toolList.getSelectedItems().stream().findAny();
		if (optToolSummary.isEmpty()) {
			return;
		}
		UserSummary toolSummary = optToolSummary.get();
		Optional<CustomerProject> optProject = projectList.getSelectedItems().stream().findAny();
		if (optProject.isEmpty()) {
			return;
		}
		CustomerProject project = optProject.get();
		// The DAO is bound to the project's realm; the creation and assignment below run inside
		// one transaction.
		try(final CustomerProjectDAO projectDao = new CustomerProjectDAO(project.getRealm())) {
			projectDao.inTransaction(em -> {
				ToolService toolService = EntityServiceFactory.create(ToolService.class, projectDao);
				// getToolTemplateType may throw when several types are configured, which happens
				// before createAndAssignTool is called.
				DataAcquisitionAssetEntityTemplateType toolTemplateType = getToolTemplateType();
				toolService.createAndAssignTool(project, toolSummary, toolTemplateType);
			});
		}
		// Published after the transaction block returns and the DAO is closed.
		Events.getInstance().publishGenericEvent(ToolAddedToProjectEvent.generateEventTopic(), new ToolAddedToProjectEvent(project, toolSummary.getLogin()));

		// The tool is restarted so it picks up its new project assignment.
		ToolProxyService.getInstance().forToolId(optToolSummary.get().getLogin()).restartTool();

		// The newly assigned tool now shows under the project and drops out of the available list;
		// the buttons are then recomputed.
		updateProjectTools();
		updateToolList();
		updateControls();
	}

	protected void removeTool(Button.ClickEvent ev){
		final Optional<SelsavelTool> optSelectedProjectTool = projectTools.getSelectedItems().stream().findAny();
		if(optSelectedProjectTool.isPresent()){
			SelsavelTool tool = optSelectedProjectTool.get();
			try(final UserDAO dao = new UserDAO()){
				// Merges the tool agent into this DAO's persistence context; the event below takes
				// its login from the merged copy.
				SelsavelUser toolAgent = dao.merge(tool.getToolAgent());
				// Read before removeToolProjectAssignment runs, so the event names the project
				// held at that point; it is null when the agent has no settings or no current
				// project.
				CustomerProject oldProject = Optional.ofNullable(tool.getToolAgent().getUserSettings()).map(userSettingsService::getCurrentProject).orElse(null);
				ToolAssignmentController.removeToolProjectAssignment(tool);
				ToolProxyService.getInstance().forToolId(tool.getToolId()).restartTool();
				// No removal event is published when no previous project could be resolved.
				if(oldProject != null) {
					Events.getInstance().publishGenericEvent(ToolRemovedFromProjectEvent.generateEventTopic(), new ToolRemovedFromProjectEvent(oldProject, toolAgent.getLogin()));
				}
			}
		}
		updateProjectTools();
		updateToolList();
		updateControls();
	}

	/**
	 * Exactly one configured type is returned as is; none logs an error and falls back to
	 * VLX_DEFAULT; more than one throws UnsupportedOperationException.
	 */
	protected DataAcquisitionAssetEntityTemplateType getToolTemplateType(){
		List<DataAcquisitionAssetEntityTemplateType> toolTemplateTypes = GlobalConfig.get().getAvailableToolTemplateTypes();
		// If only one type is available, then use this one.
		if(toolTemplateTypes.size() == 1){
			return toolTemplateTypes.get(0);
		}

		if(toolTemplateTypes.isEmpty()){
			logger.error("Webapp has no tool template types defined. Using {} as default", DataAcquisitionAssetEntityTemplateType.VLX_DEFAULT);
			return DataAcquisitionAssetEntityTemplateType.VLX_DEFAULT;
		} else {
			throw new UnsupportedOperationException("Webapp does not support multiple tool types");
		}
	}

	@Override
	public int hashCode() {
		// Uses the same ten component fields that equals compares, so equal widgets produce equal
		// hashes; tabs, the controller and the services are not included.
		return Objects.hash(addRoleButton, addToolButton, availableRoles, effectiveRoles, projectList, projectTools,
				removeRoleButton, removeToolButton, toolList, userList);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass's equality must also hold before the component fields are compared.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof ProjectPermissionsWidget))
			return false;
		ProjectPermissionsWidget other = (ProjectPermissionsWidget) obj;
		return Objects.equals(addRoleButton, other.addRoleButton) && Objects.equals(addToolButton, other.addToolButton)
				&& Objects.equals(availableRoles, other.availableRoles)
				&& Objects.equals(effectiveRoles, other.effectiveRoles)
				&& Objects.equals(projectList, other.projectList)
				&& Objects.equals(projectTools, other.projectTools)
				&& Objects.equals(removeRoleButton, other.removeRoleButton)
				&& Objects.equals(removeToolButton, other.removeToolButton) && Objects.equals(toolList, other.toolList)
				&& Objects.equals(userList, other.userList);
	}

	/**
	 * An effective role is a role currently assigned to a project for a user.
	 */
	public static class EffectiveRole {
		/**
		 * The user and their summary are kept with the role so removeRole can delete the role and
		 * refresh the user's row.
		 */
		public SelsavelUser user;
		public final SelsavelRole role;
		public UserSummary userSummary;

		public EffectiveRole(final SelsavelUser selsavelUser, final UserSummary userSummary, final SelsavelRole role) {
			this.role = role;
			user = selsavelUser;
			this.userSummary = userSummary;
		}

		public String getTemplateName() {
			// Assumes a non-null template; updateEffectiveRoles filters out roles without one
			// before building instances.
			return role.getTemplate().getName();
		}

	}

	/**
	 * Immutable bundle of the four selections needed to add a role; the constructor rejects any
	 * null, and getFullSelection builds one only after checking all four.
	 */
	protected static class FullSelection {
		private final UserSummary userSummary;
		private final SelsavelUser user;
		private final CustomerProject project;
		private final ProjectRoleTemplateEntity role;

		public FullSelection(final UserSummary userSummary, final SelsavelUser user, final CustomerProject project,
				final ProjectRoleTemplateEntity projectRoleTemplateEntity) {
			Objects.requireNonNull(user);
			Objects.requireNonNull(userSummary);
			Objects.requireNonNull(project);
			Objects.requireNonNull(projectRoleTemplateEntity);
			this.user = user;
			this.userSummary = userSummary;
			this.project = project;
			this.role = projectRoleTemplateEntity;
		}

		public SelsavelUser getUser() {
			return user;
		}

		public CustomerProject getProject() {
			return project;
		}

		public ProjectRoleTemplateEntity getRole() {
			return role;
		}
	}
}
