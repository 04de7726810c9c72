/*
 * Opens a modal window for assigning projects to folders of a project-view tree. updateFolders
 * loads all folder nodes through UserDAO and arranges them as a tree, and getProjectLeafMap maps
 * each project to its leaf so the project list can show the current folder name. The project list
 * holds the controller's available projects sorted by name, ignoring case. The assign button is
 * enabled only while both a folder and a project are selected; it saves a leaf and reloads the
 * map. The plus button asks for a name and creates a child folder under the selected folder. show
 * creates the grids that the update methods fill, so it must run first.
 */
package de.selsavel.server.uielements.dialogs;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TreeGrid;
import com.vaadin.ui.Window;

import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ProjectViewLeaf;
import de.selsavel.server.data.mass.jpa.entities.ProjectViewNode;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.vaadin.dialogs.ConfirmDialog;
import org.vaadin.viritin.layouts.MVerticalLayout;

public class ProjectFolderDialog extends AbstractPerspectiveComponent {
	private static final long serialVersionUID = -3323823516602047314L;
	private final UserInteractionController uiController;

	private TreeGrid<ProjectViewNode> folderGrid;
	private Grid<CustomerProject> projectGrid;
	private Button btnSaveProject;

	/**
	 * Sorted copy made once in show; later refreshes reuse it and do not reload projects.
	 */
	private transient List<CustomerProject> allProjects;
	/**
	 * Rebuilt after each assignment; the project label reads it to append the folder name.
	 */
	private transient Map<CustomerProject,ProjectViewLeaf> projectLeafMap;

	public ProjectFolderDialog(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent);
		this.uiController = uiController;
	}

	/**
	 * create project folder dialog
	 */
	public AbstractPerspectiveComponent show() {
		final Window window = new Window(parent.title("dialog.createprojectfolder"));
		window.setId("window.createprojectfolder");
		window.setWidth(30, Sizeable.Unit.PERCENTAGE);
		window.setHeight(30, Sizeable.Unit.PERCENTAGE);
		window.setModal(true);
		
		allProjects = new ArrayList<>(uiController.getAvailableProjects());
		// Case-insensitive order, e.g. "alpha" sorts before "Beta".
		allProjects.sort((o1,o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
		
		folderGrid = new TreeGrid<>();
		folderGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
		folderGrid.setCaption(text("projectfolder.project"));
		
		folderGrid.addColumn(item -> { 
			return item.getName(); 
		}).setCaption("Name");
		
		updateFolders();
		
		
		projectGrid = new Grid<>(text("projectfolder.project"));
		projectGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
		projectGrid.addColumn(item -> { 
			CustomerProject project = item;
			String result = project.getName();
			// A project with a leaf shows as, e.g., "Alpha (Folder A)", using the leaf's parent
			// folder name.
			if(projectLeafMap != null && projectLeafMap.containsKey(project)) {
				result += String.format(" (%s)", projectLeafMap.get(project).getParent().getName());
			}
			return result; 
		}).setCaption("Name");				
		updateProjectList();
		
		btnSaveProject = new Button("createprojectdialog.assignproject",l -> {
			Optional<ProjectViewNode> optFolderSelection = folderGrid.getSelectedItems().stream().findFirst();
			Optional<CustomerProject> optProjectSelection = projectGrid.getSelectedItems().stream().findFirst();
			// Returns without saving unless both grids have a selection, which also guards the
			// button's enabled state.
			if(!optFolderSelection.isPresent() || !optProjectSelection.isPresent()) return;
			ProjectViewNode parentNode = optFolderSelection.get();
			CustomerProject project = optProjectSelection.get();
			
			DAOs.consumeWith(UserDAO.class, uDao -> uDao.saveProjectViewLeaf(project, parentNode));
			// Reloads the leaf map and resets the items so every label is recomputed with the new
			// folder.
			updateProjectList();
		});
		btnSaveProject.setEnabled(false);
		
		folderGrid.addSelectionListener(event -> {
			setSaveProjectState();
		});
		
		projectGrid.addSelectionListener(event -> {
			setSaveProjectState();
		});
		
		MVerticalLayout folderTreeLayout = new MVerticalLayout(folderGrid).withSpacing(false).withMargin(false);
		
		Button btnAddFolder = new Button();
		btnAddFolder.setIcon(VaadinIcons.PLUS_CIRCLE);
		btnAddFolder.addStyleName("icon-only");
		btnAddFolder.addStyleName("quiet");
		btnAddFolder.addClickListener(l -> {
			TextField tfName = new TextField();
			// On confirm, the folder is created under the currently selected folder; with no
			// folder selected nothing is saved.
			final ConfirmDialog dlg = ConfirmDialog.show(parent.getUI(), "projectfolder.new", "projectfolder.newname", null, null,d -> {
				if(!d.isConfirmed()) return;
				folderGrid.getSelectedItems().stream().findFirst().ifPresent(parentNode -> {
					DAOs.with(UserDAO.class, (uDao -> uDao.saveProjectViewNode(tfName.getValue(), parentNode)));
					updateFolders();
				});
			});
			final AbstractOrderedLayout content = (AbstractOrderedLayout) dlg.getContent();
			// Inserts the name field at position 1 of the dialog's own layout.
			content.addComponent(tfName,1);
			// OK stays disabled until the name field is non-empty.
			dlg.getOkButton().setEnabled(false);
			tfName.addValueChangeListener(l2 -> {
				dlg.getOkButton().setEnabled(tfName.getValue() != null && !tfName.getValue().isEmpty());
			});
		});
		
		folderTreeLayout.addComponent(btnAddFolder);
		
		MVerticalLayout mvert = new MVerticalLayout(
				new Panel(folderTreeLayout),
				btnSaveProject,
				new Panel(projectGrid)).withFullHeight().withFullWidth();
		window.setContent(mvert);
		
		
		window.center();
		parent.getUI().addWindow(window);
		return this;
	}

	/**
	 * Groups every node under its parent, so the tree's child provider is a map lookup that
	 * returns an empty list for nodes without children. Roots are the nodes that report isRoot.
	 */
	private void updateFolders() {
		Collection<ProjectViewNode> allNodes = DAOs.with(UserDAO.class, UserDAO::getAllProjectViewNodes);
		
		Map<ProjectViewNode, List<ProjectViewNode>> childList = new HashMap<>();
		
		allNodes.forEach(item -> {
			ProjectViewNode parent = item.getParent();
			// HashMap accepts a null key, so nodes with a null parent are grouped there without
			// error.
			if(!childList.containsKey(parent)) childList.put(parent, new ArrayList<>());
			childList.get(parent).add(item);
		});
		
		List<ProjectViewNode> rootItems = allNodes.stream().filter(ProjectViewNode::isRoot)
				.collect(Collectors.toList());
		
		folderGrid.setItems(rootItems, item -> { 
			return  childList.getOrDefault(item, Collections.emptyList());
		});
	}
	
	private Map<CustomerProject, ProjectViewLeaf> getProjectLeafMap() {
		Collection<ProjectViewLeaf> allLeafs = DAOs.with(UserDAO.class, UserDAO::getAllProjectViewLeafs);
		Map<CustomerProject, ProjectViewLeaf> mapLeafs = new HashMap<>();
		// If several leaves name the same project, the last one put replaces the earlier ones.
		allLeafs.forEach((l) -> mapLeafs.put(l.getProject(),l));
		return mapLeafs;
	}
	
	private void updateProjectList() {
		projectLeafMap = getProjectLeafMap();
		// Setting the same list again makes the grid redraw its labels with the new map.
		projectGrid.setItems(allProjects);
	}
	
	private void setSaveProjectState() {
		btnSaveProject.setEnabled(projectGrid.getSelectedItems().stream().findFirst().isPresent() 
				&& folderGrid.getSelectedItems().stream().findFirst().isPresent());
	}

}
