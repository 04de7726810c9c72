/*
 * Builds a status view with a header menu for creating, filing and picturing customer projects and
 * for switching between them, placed above a grid of status information. initGUI builds the menu
 * and the grid, subscribes to controller messages, then fills the project list. updateProjectMenu
 * rebuilds the project entries under folder items taken from the stored view tree, and
 * updateCurrentProjectItem checks and disables the entry of the current project. The maps
 * userProjectItems and projectViewItems hold the menu items, so later rebuilds can find them and
 * remove or reuse them. For guest users the create, folder and picture entries are disabled, and
 * this is checked again on each user change.
 */
package de.selsavel.server.perspectives.impl.diagnosis;

import com.vaadin.ui.Grid;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.MenuBar.MenuItem;
import com.vaadin.ui.Notification;

import de.selsavel.server.AbstractSelsavelUI;
import de.selsavel.server.MenuCommand;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ProjectViewLeaf;
import de.selsavel.server.data.mass.jpa.entities.ProjectViewNode;
import de.selsavel.server.data.types.beans.StatusInfoBean;
import de.selsavel.server.logic.tablefillers.GridFiller;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.uielements.dialogs.LoadFileDialog;
import de.selsavel.server.uielements.dialogs.ProjectFolderDialog;
import de.selsavel.server.uielements.dialogs.ProjectPictureDialog;
import de.selsavel.server.uielements.importwizard.ImportWizard;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.tools.DebugTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

public class StatusPanel extends AbstractView<ViewConfiguration> {
	private static final long serialVersionUID = 8274398661659205337L;
	private static final Logger logger = LoggerFactory.getLogger(StatusPanel.class);
	
	/**
	 * Created by GridFiller in initGUI and refilled after each completed analysis; it is null
	 * until initGUI runs.
	 */
	private Grid<StatusInfoBean> statusInfo;
	/**
	 * Root entry of the menu; folder items, and project items without a folder, hang directly
	 * below it.
	 */
	MenuItem projectsParentItem;

	public StatusPanel(AbstractPerspective parent, UserInteractionController diagController) {
		super(parent, diagController, "panel.caption.status", AbstractUIElement.MaximizeButton.BORDERLESS);
	}
	
	/**
	 * Project entries keyed by project, so the entry for the current project can be looked up and
	 * marked; lookups depend on CustomerProject's equals and hashCode.
	 */
	private Map<CustomerProject, MenuItem> userProjectItems = new HashMap<>();
	/**
	 * Folder entries keyed by ProjectViewNode id; the map is never cleared, so folders built once
	 * are reused by later rebuilds instead of being added again.
	 */
	private Map<Long, MenuItem> projectViewItems = new HashMap<>();
	private MenuItem proj_newItem;
	private MenuBar projectsHeader;
	private MenuItem projectFolderItem;
	private MenuItem projectPictureItem;
	
	@Override
	public void initGUI() {
		logger.debug(DebugTools.entry());
		
		projectsHeader = new MenuBar();
		// Stays disabled until updateProjectMenu has filled the entries.
		projectsHeader.setEnabled(false);
		projectsHeader.setId("projectselect");
		projectsHeader.addStyleName("borderless");
		projectsHeader.addStyleName("small");
		projectsParentItem = projectsHeader.addItem(text("statuspanel.item.projects"), null);
		proj_newItem = projectsParentItem.addItem(text("statuspanel.item.project.new"), null);
		proj_newItem.setCheckable(false);
		// Guests cannot create projects; userChanged sets this flag again when the user changes.
		proj_newItem.setEnabled(!Subjects.userIsGuest());
		proj_newItem.addItem(text("statuspanel.item.project.new.load"), MenuCommand.run(menuItem -> new LoadFileDialog(parent, uiController).show()));
		proj_newItem.addItem(text("importWizard.caption"), MenuCommand.run(menuItem -> getUI().addWindow(new ImportWizard<>(uiController))));
		projectFolderItem = projectsParentItem.addItem(text("statuspanel.item.project.new.folder"), MenuCommand.run(menuItem -> new ProjectFolderDialog(parent, uiController).show()));
		projectFolderItem.setEnabled(!Subjects.userIsGuest());
		MenuItem idsItem = proj_newItem.addItem(text("statuspanel.item.project.new.ids"), null);
		MenuItem loadIdsItem = idsItem.addItem(text("statuspanel.item.project.new.ids.load"), MenuCommand.run(menuItem -> {
		}));
		loadIdsItem.setEnabled(false);
		projectsParentItem.addSeparator();
		projectPictureItem = projectsParentItem.addItem(text("statuspanel.item.project.picture"), null);
		projectPictureItem.setEnabled(!Subjects.userIsGuest());
		MenuItem addPicture = projectPictureItem.addItem(text("statuspanel.item.project.picture.add"), MenuCommand.run(menuItem -> new ProjectPictureDialog(parent, uiController).show()));
		addPicture.setEnabled(true);
		MenuItem showPicture = projectPictureItem.addItem(text("statuspanel.item.project.picture.show"), null);
		showPicture.setEnabled(false);
		projectsParentItem.addSeparator();
		
		statusInfo = new GridFiller().createStatusGrid();

		setSizeFull();
		addHeaderElement(projectsHeader);
		setContent(statusInfo);
		
		logger.debug("adding listeners...");
		// A user change only refreshes the guest-dependent enable flags; the project list is
		// refreshed by the separate AvailableProjectsChanged message.
		addUiControllerListener(UserInteractionController.InteractionControlMessage.UserChanged,
				m -> userChanged());
		
		// and update the project list
		addUiControllerListener(UserInteractionController.InteractionControlMessage.AvailableProjectsChanged, m -> updateProjectMenu());
		
		// mark the newly selected project in the menu
		addUiControllerListener(UserInteractionController.InteractionControlMessage.CurrentProjectChanged, pr -> updateCurrentProjectItem());
		
		addUiControllerListener(this::updateDiagnosisStatus, UserInteractionController.InteractionControlMessage.AnalysisCompleted);

		// The panel is built when its perspective opens, after the login has announced the
		// projects, so the menu is filled at once.
		updateProjectMenu();
	}
	
	private void updateDiagnosisStatus(UserInteractionController.InteractionControlMessage msg) {
		((AbstractSelsavelUI) getUI()).access(() -> {
			if (msg == UserInteractionController.InteractionControlMessage.AnalysisCompleted)
				new GridFiller().generateStatusInfo(statusInfo, uiController);
		});
	}
	
	private void updateCurrentProjectItem() {
		// Every project entry is first reset to enabled, checkable and unchecked, so after a
		// switch only the current project ends up marked.
		resetProjectItems();
		CustomerProject project = uiController.getCurrentProject();
		MenuItem pItem = userProjectItems.get(project);
		// Happens when no project is selected or when the current project is not among the
		// available ones; nothing is then checked and the header keeps its state.
		if (pItem == null) {
			logger.error("current project not in item list: " + project);
			return;
		}
		pItem.setChecked(true);
		// Disabling the checked entry stops the user from selecting the already active project
		// again.
		pItem.setEnabled(false);
		// Re-enables the header that the project item's command disabled while the switch was
		// running.
		projectsHeader.setEnabled(true);
	}
	
	private void resetProjectItems() {
		for (MenuItem item : userProjectItems.values()) {
			item.setEnabled(true);
			item.setCheckable(true);
			item.setChecked(false);
        }
    }
	
	private void updateProjectMenu() {
		logger.debug("updateProjectMenu");
		
		// Only project entries are removed here; folder entries in projectViewItems stay and are
		// reused by addNodeItem.
		userProjectItems.values().forEach(item -> item.getParent().removeChild(item));
		userProjectItems.clear();
		
		List<CustomerProject> allProjects = new ArrayList<>(uiController.getAvailableProjects());
		// Sorting names without regard to case, for example "alpha", "Beta", "gamma", fixes the
		// order in which items are added under each parent.
		Collections.sort(allProjects, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
		
		// Every folder node gets an item, empty ones included, before any project is placed, so
		// the folder lookups below can find their items.
		Collection<ProjectViewNode> allNodes = UserDAO.with(UserDAO.class, pDao -> pDao.getAllProjectViewNodes());
		allNodes.forEach(n -> addNodeItem(n));
		Collection<ProjectViewLeaf> allLeafs = UserDAO.with(UserDAO.class, uDao -> uDao.getAllProjectViewLeafs());
		Map<CustomerProject, ProjectViewLeaf> mapLeafs = new HashMap<>();
		// If several leaves point to the same project, the last leaf in the collection decides its
		// folder.
		allLeafs.forEach(l -> mapLeafs.put(l.getProject(), l));
		
		for (CustomerProject pr : allProjects) {
			// Projects without a leaf, or whose leaf's folder has no item, fall back to the root
			// entry.
			MenuItem parentItem = projectsParentItem;
			if (mapLeafs.containsKey(pr)) {
				ProjectViewNode parentNode = mapLeafs.get(pr).getParent();
				if (projectViewItems.containsKey(parentNode.getId())) {
					parentItem = projectViewItems.get(parentNode.getId());
				}
			}
			MenuItem projectItem = parentItem.addItem(pr.getName(), MenuCommand.run(l -> {
				// The header stays disabled during the switch; updateCurrentProjectItem enables it
				// again when CurrentProjectChanged arrives.
				projectsHeader.setEnabled(false);
				if (!uiController.selectProject(pr)) {
					// invalid project, revert the selection
					projectsHeader.setEnabled(true);
					l.setChecked(false);
					Notification.show(text("project.invalid"), Notification.Type.WARNING_MESSAGE);
				}
			}));
			projectItem.setStyleName("project-item");
			projectItem.setCheckable(true);
			userProjectItems.put(pr, projectItem);
			logger.debug("added project menu item {}; active: {}", pr.getName());
		}
		
		projectsHeader.setEnabled(true);
		// Marks the current project among the fresh entries and enables the header again.
		updateCurrentProjectItem();
	}
	
	private MenuItem addNodeItem(ProjectViewNode n) {
		// Results are cached by node id, so a parent shared by several nodes is added only once,
		// and the recursion below builds ancestors before their children.
		if (projectViewItems.containsKey(n.getId()))
			return projectViewItems.get(n.getId());
		MenuItem pItem = null;
		// Top-level nodes hang under the root entry, and deeper nodes first make sure their parent
		// chain exists: for node C under B under A, the items for A, B and C are added in that
		// order.
		if (n.getParent() == null) {
			pItem = projectsParentItem;
		} else {
			pItem = addNodeItem(n.getParent());
		}
		MenuItem newItem = pItem.addItem(n.getName(), null);
		projectViewItems.put(n.getId(), newItem);
		return newItem;
	}
	
	public void userChanged() {
		
		// Runs again on every user change, so a login or logout switches these entries between
		// guest and non-guest state.
		proj_newItem.setEnabled(!Subjects.userIsGuest());
		
		projectFolderItem.setEnabled(!Subjects.userIsGuest());
		projectPictureItem.setEnabled(!Subjects.userIsGuest());
		
		boolean toolsAvailable = !UserDAO.with(UserDAO.class, dao -> dao.listSubjectTools().isEmpty());
		
		logger.debug("userChanged: {}, {}, {}", 
				Subjects.userIsGuest(),
				Subjects.getSubject().getPrincipal(),
				toolsAvailable
				);
	}

}
