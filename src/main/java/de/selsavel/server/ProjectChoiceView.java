/*
 * Builds a full-size Vaadin layout holding a centered dialog where the signed-in user picks a
 * customer project, renames one in the grid editor, creates a new one, or opens server
 * configuration. The constructor builds the whole dialog once. buildProjectChoiceDialog asks the
 * project controller for available projects and chooses between the project grid and a no-projects
 * notice. It adds the create row and the server-config button only when the permission and role
 * checks pass. Choosing a project hands it to the user-interaction controller, opens the first
 * root asset of its configuration set and closes the dialog through the UI. The grid, the text
 * fields and the create button are fields shared between the build methods and their listeners.
 */
package de.selsavel.server;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.data.provider.DataCommunicator;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Responsive;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Grid.SelectionMode;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.perspectives.uielements.widgets.configuration.ServerConfigurationView;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.viritin.layouts.MHorizontalLayout;
import org.vaadin.viritin.layouts.MVerticalLayout;

import security.Subjects;

/**
 * Styling for the ids and style names set below comes from the stylesheet named here.
 */
@StyleSheet("projectchoiceview.css")
public class ProjectChoiceView extends VerticalLayout {
    private static final long serialVersionUID = 1080411613718551567L;

    private static final Logger logger = LoggerFactory.getLogger(ProjectChoiceView.class);

    private final AbstractSelsavelUI selsavelUI;
    /**
     * Marked transient, so Java serialization of the view skips this reference.
     */
    private final transient UserInteractionController uiController;
    protected final UiTranslator translator;

    /**
     * Controls three things: whether the header gets a close button and a clickable modal curtain,
     * and whether the grid's cancel button is enabled.
     */
    private final boolean closeable;
    /**
     * The rename button is visible only when this is true and the user also has write permission;
     * the three-argument constructor always sets it to false.
     */
    private final boolean editButtonEnabled;

    /**
     * Stays null when the no-projects notice was built instead of the grid; tryCreateProject
     * checks for that case and reopens the dialog rather than refreshing a grid.
     */
    private Grid<CustomerProject> projectChoiceGrid = null;

    private Component header;
    private Component mainComponent;
    /**
     * Null unless the user had write permission when the dialog was built.
     */
    private Component add;
    private final Component dialog;

    /**
     * Assigned in buildHeader and returned by getDialog.
     */
    private Label dialogLabel;
    /**
     * The create button and the two add fields are shared between buildAddProject, the validity
     * checks and tryCreateProject.
     */
    private final Button createProjectBtn = new Button();
    private final TextField addProjectName = new TextField();
    private final TextField addProjectDescription = new TextField();
    /**
     * Used as the grid editor's components; updateProject reads their values directly rather than
     * from the bean.
     */
    private final TextField editProjectName = new TextField();
    private final TextField editProjectDescription = new TextField();
    /**
     * Field initializers run before the constructor body, so both beans are already available when
     * the constructor builds the dialog.
     */
    private ProjectController projectController = SpringContext.getBean(ProjectController.class);
    private final AssetEntityTreeService treeService = SpringContext.getBean(AssetEntityTreeService.class);

    /**
     * Builds the dialog immediately, so every permission and project query runs once, at
     * construction time.
     */
    public ProjectChoiceView(final AbstractSelsavelUI ui, final UserInteractionController uiController,
            final boolean closeable, final boolean editButtonEnabled) {
        this.selsavelUI = ui;
        this.uiController = uiController;
        this.closeable = closeable;
        this.editButtonEnabled = editButtonEnabled;
        this.translator = new UiTranslator();

        this.setSizeFull();
        this.setId("projectchoicedialog");
        this.setMargin(false);
        this.setSpacing(false);

        this.dialog = this.buildProjectChoiceDialog();
        this.addComponent(this.dialog);
        this.setComponentAlignment(this.dialog, Alignment.MIDDLE_CENTER);
    }

    /**
     * Same setup as the four-argument constructor, but the rename button is never shown.
     */
    public ProjectChoiceView(final AbstractSelsavelUI ui, final UserInteractionController uiController,
            final boolean closeable) {
        this.selsavelUI = ui;
        this.uiController = uiController;
        this.closeable = closeable;
        this.editButtonEnabled = false;
        this.translator = new UiTranslator();

        this.setSizeFull();
        this.setId("projectchoicedialog");
        this.setMargin(false);
        this.setSpacing(false);

        this.dialog = this.buildProjectChoiceDialog();
        this.addComponent(this.dialog);
        this.setComponentAlignment(this.dialog, Alignment.MIDDLE_CENTER);
    }

    /**
     * Assembles the header, the logo, then either the grid or the notice, then the optional create
     * row and server-config button. The header is placed above all of this content.
     */
    protected Component buildProjectChoiceDialog() {
        final MVerticalLayout parentLayout = new MVerticalLayout()
                .withMargin(new MarginInfo(false, false, true, false));
        parentLayout.setWidth("750px");
        parentLayout.setHeight("100%");
        parentLayout.addStyleName("project-panel");
        parentLayout.setId("projectChoiceParentLayout");
        Responsive.makeResponsive(parentLayout);

        final MVerticalLayout contentLayout = new MVerticalLayout();
        contentLayout.setSizeFull();

        this.header = this.buildHeader();
        final Component logo = this.buildLogo();
        contentLayout.addComponent(logo);
        contentLayout.addStyleName("content");

        contentLayout.setComponentAlignment(logo, Alignment.MIDDLE_CENTER);

        // count() consumes the stream, so buildProjectGrid later asks the controller for a fresh
        // one.
        if (this.getAvailableProjects().count() > 0) {
            this.mainComponent = this.buildProjectGrid();
        } else {
            this.mainComponent = this.buildNoAssignedProjectLayout();
        }

        contentLayout.addComponent(this.mainComponent);
        contentLayout.setComponentAlignment(this.mainComponent, Alignment.MIDDLE_CENTER);

        if (this.userHasWritePermissions()) {
            this.add = this.buildAddProject();
            contentLayout.addComponent(this.add);
            contentLayout.setComponentAlignment(this.add, Alignment.TOP_CENTER);
        }

        // Only users holding the serveradmin role get this button; each click builds a new
        // configuration view and passes it to the UI's window.
        if (this.userIsServerAdmin()) {
            final Button serverConfigButton = new Button(this.translator.text("perspective.$serverconfig.name"));
            serverConfigButton.setId("serverconfigbutton");
            serverConfigButton.addClickListener(clicked -> {
                final ServerConfigurationView content = new ServerConfigurationView();
                this.selsavelUI.openServerConfigurationWindow(content);
            });

            contentLayout.addComponent(serverConfigButton);
            contentLayout.setComponentAlignment(serverConfigButton, Alignment.BOTTOM_CENTER);
        }

        parentLayout.add(this.header, contentLayout);

        parentLayout.setComponentAlignment(this.header, Alignment.TOP_CENTER);
        parentLayout.setComponentAlignment(contentLayout, Alignment.BOTTOM_CENTER);
        return parentLayout;
    }

    /**
     * The notice text differs for users with write permission, who can create a project from the
     * row added below it; everyone else gets only the logout button.
     */
    protected Component buildNoAssignedProjectLayout() {
        final VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);

        final Label infoLabel = new Label();
        infoLabel.setId("noprojectslabel");
        infoLabel.setStyleName("center");
        infoLabel.setWidth("500px");

        if (this.userHasWritePermissions()) {
            infoLabel.setValue(this.translator.text("projectdialog.infolabel.admin"));
        } else {
            infoLabel.setValue(this.translator.text("projectdialog.infolabel.user"));
        }

        final Button logoutButton = new Button();
        logoutButton.setCaption(this.translator.text("usermenu.logout"));
        logoutButton.addClickListener(e -> this.selsavelUI.logout());

        layout.addComponent(infoLabel);
        layout.addComponent(logoutButton);

        layout.setComponentAlignment(infoLabel, Alignment.MIDDLE_CENTER);
        layout.setComponentAlignment(logoutButton, Alignment.MIDDLE_CENTER);
        layout.setId("noprojectslayout");
        return layout;
    }

    protected AbstractComponentContainer buildHeader() {
        final CssLayout headerLayout = new CssLayout();

        this.dialogLabel = this.getHeaderLabel();
        this.dialogLabel.setId("headerlabel");
        headerLayout.addComponent(this.dialogLabel);
        headerLayout.setHeight("50px");
        headerLayout.setWidth("100%");
        headerLayout.addStyleName("header");

        // Without closeable, no close button or curtain handler exists, so the dialog can only be
        // left by choosing a project or logging out.
        if (this.closeable) {
            final Button btnClose = new Button(VaadinIcons.CLOSE);
            btnClose.setId("btnExit");
            btnClose.addStyleName("borderless");
            btnClose.addClickListener(event -> this.selsavelUI.closeProjectDialog());

            headerLayout.addComponent(btnClose);

            // make modal curtain clickable
            JavaScript.getCurrent().addFunction("onModalCurtainClick",
                    arguments -> this.selsavelUI.closeProjectDialog());
            // The server function registered above is exposed as window.onModalCurtainClick. This
            // script attaches it to clicks on the first element with the Vaadin modality-curtain
            // class, so a click outside the window closes the dialog like the close button.
            JavaScript.getCurrent().execute(
                    "document.getElementsByClassName(\"v-window-modalitycurtain\")[0]"
                            + ".addEventListener(\"click\", () => window.onModalCurtainClick())");
        }
        return headerLayout;
    }

    /**
     * Header text is rendered as HTML; the tooltip shows the current user's login, and
     * requireNonNull throws NullPointerException when no user is signed in.
     */
    protected Label getHeaderLabel() {
        final Label label = new Label(this.translator.text("projectdialog.header"), ContentMode.HTML);
        label.setDescription(Objects.requireNonNull(Subjects.getCurrentUser()).getLogin());
        return label;
    }

    protected Component buildLogo() {
        final Embedded appLogo = new Embedded("", new ThemeResource("Selsavel_Logo_mehrfarbig_rgb.png"));
        appLogo.setWidth("400px");
        return appLogo;
    }

    /**
     * Builds the project grid with Select, Rename and Cancel buttons. The buttons react to the
     * selection; the grid editor saves through updateProject.
     */
    protected Component buildProjectGrid() {
        final MVerticalLayout projects = new MVerticalLayout();
        final MHorizontalLayout btnLayout = new MHorizontalLayout();

        final Button selectBtn = new Button(this.translator.text("projectdialog.select"));
        selectBtn.setId("projectchoiceselectbtn");
        selectBtn.addStyleName("primary");
        // Starts disabled; the selection listener enables it once a row is selected.
        selectBtn.setEnabled(false);

        final Button cancelBtn = new Button(this.translator.text("projectdialog.cancel"));
        cancelBtn.setId("projectchoicecancelbtn");
        cancelBtn.setEnabled(this.closeable);

        final Button editProjectButton = new Button(this.translator.text("projectdialog.rename"));
        editProjectButton.setId("projectchoiceeditbtn");
        editProjectButton.setEnabled(false);
        editProjectButton.setVisible(this.editButtonEnabled && this.userHasWritePermissions());

        // Creating the grid from the bean class gives it one column per bean property, which is
        // why the name column can be fetched by id.
        this.projectChoiceGrid = new Grid<>(CustomerProject.class);
        this.projectChoiceGrid.setId("projectchoicegrid");

        this.projectChoiceGrid.setItems(this.getAvailableProjects().collect(Collectors.toList()));

        this.projectChoiceGrid.getColumn("name").setEditorComponent(this.editProjectName)
                .setCaption(this.translator.text("projectdialog.project.name"));

        // The creation time gets its own column so the grid can sort newest first while the column
        // stays hidden. setColumns then keeps only name and dateCreated, dropping the other
        // generated columns.
        this.projectChoiceGrid.addColumn(entity -> entity.getCreationDateTime())
                .setId("dateCreated");
        this.projectChoiceGrid.sort("dateCreated", SortDirection.DESCENDING);
        this.projectChoiceGrid.getColumn("dateCreated").setHidden(true);
        this.projectChoiceGrid.setColumns("name", "dateCreated");

        // Shows the note text, or the translated "na" when the project has no note. The editor
        // setter is empty, so saving never writes the description into the bean; updateProject
        // passes the field value to the controller instead.
        this.projectChoiceGrid
                .addColumn(project -> project.getNote() == null ? this.translator.text("na")
                        : project.getNote().getNote())
                .setId("projectDescription").setEditorComponent(this.editProjectDescription, (bean, value) -> {
                })
                .setCaption(this.translator.text("projectdialog.project.description"));

        this.projectChoiceGrid.setSelectionMode(SelectionMode.SINGLE);
        this.projectChoiceGrid.setSizeFull();
        this.projectChoiceGrid.addSelectionListener(e -> {
            selectBtn.setEnabled(e.getFirstSelectedItem().isPresent());
            editProjectButton.setEnabled(e.getFirstSelectedItem().isPresent());
        });

        // The selection listener is registered first, so preselecting the current project also
        // enables the Select and Rename buttons.
        final CustomerProject currentProject = this.uiController.getCurrentProject();
        if (currentProject != null) {
            this.projectChoiceGrid.select(currentProject);
        }

        // Select is only enabled while a row is selected, so the iterator below always has an
        // item. If the controller refuses the project, nothing else happens. If the configuration
        // set has no root asset, an error is logged and the dialog stays open. Otherwise the first
        // root asset and its path are selected under the UI lock, and the dialog closes.
        selectBtn.addClickListener(e -> {
            final Set<CustomerProject> selectedSet = this.projectChoiceGrid.getSelectedItems();
            // only one Project can be selected
            CustomerProject selectedProject = selectedSet.iterator().next();

            if (this.uiController.selectProject(selectedProject)) {
                final EntityId<ConfigurationSet> configSetID = EntityId
                        .of(this.uiController.getCurrentProject().getProjectConfiguration());
                final Optional<AssetEntity> asset = this.treeService.getRootAssets(configSetID).findFirst();

                if (asset.isEmpty()) {
                    logger.error("Asset not present!");
                } else {
                    this.getUI().access(() -> {
                        this.uiController.selectAsset(asset.get(),
                                this.treeService.getAssetPathEntities(configSetID, EntityId.of(asset.get())));
                        this.selsavelUI.closeProjectDialog();
                    });
                }
            }
        });

        // Inline editing is only possible with write permission; a save hands the edited bean to
        // updateProject.
        this.projectChoiceGrid.getEditor().setEnabled(this.userHasWritePermissions());
        this.projectChoiceGrid.getEditor().setSaveCaption(this.translator.text("projectdialog.save"));
        this.projectChoiceGrid.getEditor().setCancelCaption(this.translator.text("projectdialog.cancel"));
        this.projectChoiceGrid.getEditor().addSaveListener(l -> {
            this.updateProject(l.getBean());
        });

        // Opens the editor on the selected row. The row index comes from the grid's current item
        // order, not from the project itself.
        editProjectButton.addClickListener(e -> {
            this.projectChoiceGrid.getEditor().editRow(this.getSelectedItemRowIndex());
        });

        cancelBtn.addClickListener(e -> {
            this.selsavelUI.closeProjectDialog();
        });

        btnLayout.add(selectBtn, editProjectButton, cancelBtn);
        projects.add(this.projectChoiceGrid, btnLayout);
        projects.setComponentAlignment(this.projectChoiceGrid, Alignment.MIDDLE_CENTER);
        projects.setComponentAlignment(btnLayout, Alignment.TOP_RIGHT);
        projects.setId("gridlayout");
        return projects;
    }

    /**
     * Builds the create row. Every value change in either field re-evaluates whether the create
     * button is enabled. The expand ratios add up to 1: each field takes 42.5 % of the spare width
     * and the button takes 15 %.
     */
    private Component buildAddProject() {
        final MHorizontalLayout createProjectLayout = new MHorizontalLayout().withMargin(new MarginInfo(false, true))
                .withSpacing(true);

        this.addProjectName.setId("addprojectname");
        this.addProjectName.setPlaceholder(this.translator.text("projectdialog.add.name"));
        this.addProjectName.setSizeFull();
        this.addProjectName.addValueChangeListener(ev -> this.updateCreateButton());

        this.addProjectDescription.setId("addprojectdesc");
        this.addProjectDescription.setPlaceholder(this.translator.text("projectdialog.add.description"));
        this.addProjectDescription.setSizeFull();
        this.addProjectDescription.addValueChangeListener(ev -> this.updateCreateButton());

        this.createProjectBtn.setId("addprojectbtn");
        this.createProjectBtn.setEnabled(false);
        this.createProjectBtn.setCaption(this.translator.text("projectdialog.add.button"));
        this.createProjectBtn.addStyleName("primary");
        this.createProjectBtn.addClickListener(this::tryCreateProject);

        createProjectLayout.add(this.addProjectName, this.addProjectDescription, this.createProjectBtn);
        createProjectLayout.setSizeFull();
        createProjectLayout.setExpandRatio(this.addProjectName, 0.425f);
        createProjectLayout.setExpandRatio(this.addProjectDescription, 0.425f);
        createProjectLayout.setExpandRatio(this.createProjectBtn, 0.15f);
        createProjectLayout.setComponentAlignment(this.createProjectBtn, Alignment.MIDDLE_RIGHT);
        return createProjectLayout;
    }

    /**
     * Repeats the empty and duplicate checks on click and shows a specific error for the first one
     * that fails. An empty Optional from the controller means creation failed. With no grid (the
     * first project replaces the notice), the whole dialog is reopened. Otherwise the grid is
     * refilled, the new project is selected and placed first by the descending date sort, and the
     * fields are cleared.
     */
    protected void tryCreateProject(final ClickEvent ev) {
        if (this.addProjectName.isEmpty()) {
            Notify.error(this.translator.text("projectdialog.error"), this.translator.text("projectdialog.noname"));
            return;
        }

        if (this.addProjectDescription.isEmpty()) {
            Notify.error(this.translator.text("projectdialog.error"), this.translator.text("projectdialog.nonote"));
            return;
        }

        if (this.projectExists()) {
            Notify.error(this.translator.text("projectdialog.error"),
                    this.translator.text("projectdialog.alreadyexists"));
            return;
        }

        final Optional<CustomerProject> projectOpt = this.projectController.createProjectAndOwn(this.addProjectName.getValue(),
                this.addProjectDescription.getValue());
        if (projectOpt.isEmpty()) {
            logger.error("Project creation failed");
            Notify.error(this.translator.text("projectdialog.fail.caption"),
                    String.format(this.translator.text("projectdialog.fail.description"), this.addProjectName.getValue()));
        } else if (this.projectChoiceGrid == null) {
            this.selsavelUI.reopenProjectChoiceDialog();
        } else {
            this.projectChoiceGrid.setItems(this.getAvailableProjects());
            this.projectChoiceGrid.select(projectOpt.get());
            this.projectChoiceGrid.sort("dateCreated", SortDirection.DESCENDING);
            Notify.thanks(this.translator.text("projectdialog.success"),
                    String.format(this.translator.text("projectdialog.created"), this.addProjectName.getValue()));
            // Clearing fires the value-change listeners, which disable the create button again.
            this.addProjectName.clear();
            this.addProjectDescription.clear();
        }
    }

    /**
     * Called after the grid editor has saved. A name that is empty after trimming is rejected,
     * with an error message that quotes the stored name. Otherwise the name and description field
     * values go to the controller, and the grid items are reloaded.
     */
    private void updateProject(final CustomerProject project) {
        if (this.editProjectName.getValue().trim().isEmpty()) {
            logger.info("project changes failed. at least one input field is empty.");
            // the editor has already written the edited name into the bean, so the stored one is read
            final String name = DAOs.with(CustomerProjectDAO.class, project.getRealm(), dao -> dao.reload(project).getName());
            Notify.error(this.translator.text("projectdialog.error"),
                    String.format(this.translator.text("projectdialog.updateError"), name));
            return;
        }

        this.projectController.updateProject(project, this.editProjectName.getValue(), this.editProjectDescription.getValue());
        this.projectChoiceGrid.setItems(this.getAvailableProjects());
    }

    /**
     * Permission is checked in the realm of the user's default customer manager; with no signed-in
     * user the answer is false.
     */
    protected boolean userHasWritePermissions() {
        final SelsavelUser currentUser = Subjects.getCurrentUser();
        if (currentUser == null) {
            return false;
        }

        return PermissionChecker.check().forRealm(currentUser.getDefaultCustomerManager())
                .hasPermission(Subjects.getSubject(), PermissionType.WRITE);
    }

    /**
     * True only if some role name equals "serveradmin" exactly, with case counted.
     */
    protected boolean userIsServerAdmin() {
        final SelsavelUser currentUser = Subjects.getCurrentUser();
        if (currentUser == null) {
            return false;
        }

        return currentUser.getRoles().stream().map(SelsavelRole::getRoleName).anyMatch(roleName -> roleName.equals("serveradmin"));
    }

    /**
     * Each call returns a new stream from the controller, so callers may consume it once each.
     */
    protected Stream<CustomerProject> getAvailableProjects() {
        return this.projectController.getSubjectsAvailableProjects();
    }

    /**
     * Looks up the typed name in the default customer manager of the current user; the DAO is
     * closed by try-with-resources after the single query. Throws NullPointerException when no
     * user is signed in.
     */
    private boolean projectExists() {
        try (final CustomerProjectDAO dao = new CustomerProjectDAO(
                Objects.requireNonNull(Subjects.getCurrentUser()).getDefaultCustomerManager())) {
            return dao.getByName(this.addProjectName.getValue()) != null;
        }
    }

    /**
     * Runs on every value change of either add field, so each change may cost a database lookup
     * through projectExists.
     */
    private void updateCreateButton() {
        this.createProjectBtn.setEnabled(this.isValidProjectToCreate());
    }

    /**
     * The lookup only runs when both fields are non-empty, because && stops at the first false
     * operand.
     */
    private boolean isValidProjectToCreate() {
        return (!this.addProjectName.isEmpty()) && (!this.addProjectDescription.isEmpty()) && (!this.projectExists());
    }

    /**
     * reduce keeps the first selected item, and single selection means there is at most one. All
     * items are then fetched in the order the data communicator delivers them, and indexOf looks
     * the selected item up by equals. For example, three projects sorted newest first with the
     * oldest selected gives 2. The result is -1 when nothing is selected or the item is not found.
     */
    private int getSelectedItemRowIndex() {
        final Optional<CustomerProject> optSelectedProject = this.projectChoiceGrid.getSelectedItems().stream()
                .reduce((project1, project2) -> project1);
        if (optSelectedProject.isPresent()) {
            final DataCommunicator<CustomerProject> dataCommunicator = this.projectChoiceGrid.getDataCommunicator();
            final List<CustomerProject> projectList = dataCommunicator.fetchItemsWithRange(0, dataCommunicator.getDataProviderSize());
            return projectList.indexOf(optSelectedProject.get());
        }
        return -1;
    }

    /**
     * Returns the header label from buildHeader, not the dialog component.
     */
    public Label getDialog() {
        return this.dialogLabel;
    }

    public Component getHeader() {
        return this.header;
    }

    public Component getMainComponent() {
        return this.mainComponent;
    }

    /**
     * Null when the create row was not built for lack of write permission.
     */
    public Component getAdd() {
        return this.add;
    }

    public AbstractSelsavelUI getSelsavelUI() {
        return this.selsavelUI;
    }
}
