/*
 * Builds an administration view whose controls are created once, on the first activation while
 * active, rather than in initGUI. The view has an update button that reinitialises the global
 * configuration and updates persistence. It also has a project label and selector, a realm
 * selector, and a name field with a button for creating projects. All project and realm state is
 * read from and written to the UserInteractionController of the current UI. A listener registered
 * on that controller keeps the label in step with project changes, and detach unregisters it.
 */
package de.selsavel.server.perspectives.impl;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.AbstractSelsavelUI;
import de.selsavel.server.SpringContext;
import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.types.AppPermission;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.vaadin.viritin.layouts.MHorizontalLayout;

import security.Subjects;

public class AdminPerspective extends AbstractPerspective 
{

	private static final long serialVersionUID = 7132499257510961007L;

	private Button btnUpdate;


	/**
	 * Held as a field so btnAddProject can refill the project list after a project is created.
	 */
	final NativeSelect<CustomerProject> selectProjects = new NativeSelect<>();

	/**
	 * Keeps doInit to a single run per instance, however often onActivate fires.
	 */
	private final AtomicBoolean initialized = new AtomicBoolean(false);

	private Label labelProject = new Label();
	/**
	 * Id returned by ctrl.addListener, kept so detach can unregister the same listener.
	 */
	private UUID ctrlListener;
	private UserInteractionController ctrl;


	private void doInit(){
		// getAndSet returns the previous value, so the first call sees false and builds the UI
		// while every later call sees true and returns.
		if(initialized.getAndSet(true))
			return;

		// UI.getCurrent() is bound to the request thread, so the controller listener uses this
		// captured instance instead.
		final UI ui = UI.getCurrent();

		ctrl = ((AbstractSelsavelUI)UI.getCurrent()).getUiController();

		btnUpdate = new Button("Update config");
		btnUpdate.addClickListener(event -> {
			updateConfig();
		});

		labelProject.setValue("project: " + ( ctrl.getCurrentProject() != null ? ctrl.getCurrentProject().getName() : "none" ));

		ctrlListener = ctrl.addListener(UserInteractionController.InteractionControlMessage.CurrentProjectChanged, msg -> {
			// Messages are skipped while the view is inactive, and when the project is null, so
			// the label keeps its last value.
			if(!isActive()) return;
			final CustomerProject pro = ctrl.getCurrentProject();
			if(pro == null) return;
			// ui.access locks the session before the label changes, because the message may arrive
			// outside a request.
			ui.access(() -> {
				labelProject.setValue("project: " + pro.getName());
			});
		});

		final TextField tfProjectName = new TextField();
		final NativeSelect<CustomerManager> selectRealms = new NativeSelect<>();

		selectProjects.setItems(ctrl.getAvailableProjects());
		selectProjects.setValue(ctrl.getCurrentProject());
		selectProjects.addValueChangeListener(event -> {
			// clear() at the realm listener fires this with a null value; the guard stops the
			// controller being asked to select nothing.
			if(selectProjects.getValue() == null) return;
			ctrl.selectProject(selectProjects.getValue());
		});


		final Button btnAddProject = new Button("add Project");

		
		selectRealms.setItemCaptionGenerator(item -> item.getName());
		selectRealms.setEmptySelectionAllowed(false);
		selectRealms.setVisible(true);
		selectRealms.setEnabled(false);
		selectRealms.setId("combo.realms");
		selectRealms.addValueChangeListener(event -> {
			// Only user changes switch realms, so the programmatic setValue below does not trigger
			// a realm switch or a project reload.
			if(!event.isUserOriginated())return;
			ctrl.selectRealm(selectRealms.getValue());
			final Collection<CustomerProject> projs = ctrl.getAvailableProjects();
			// Clearing first drops the old realm's project before the list is replaced.
			selectProjects.clear();
			selectProjects.setItems(projs);
		});
		
		selectProjects.setItemCaptionGenerator(item -> item.getName());
		selectProjects.setEmptySelectionAllowed(true);
		selectProjects.setVisible(true);
		selectProjects.setId("combo.projects");
		final SelsavelUser user = Subjects.getCurrentUser();
		// The LinkedHashSet keeps the DAO's order, removes duplicates and backs the contains check
		// below.
		final LinkedHashSet<CustomerManager> availableRealms = new LinkedHashSet<>(
				DAOs.with(CustomerManagerDAO.class, dao -> dao.listSubjectRealms(PermissionType.WRITE))
		);

		// Creation is disabled when no writable realm exists. It is also disabled when the user's
		// current realm is not writable and the user may not switch realms; for example, with
		// realms {A, B}, current realm C and no SwitchRealm, both controls are disabled.
		if(availableRealms.isEmpty() || ( ! ( availableRealms.contains(user.getCurrentRealm()) || Subjects.userIsPermitted(AppPermission.SwitchRealm))) ){
			logger.error("no writable realms for user " + Subjects.getSubject().getPrincipal());
			selectRealms.setEnabled(false);
			btnAddProject.setEnabled(false);
		} else {
			// With exactly one realm the selector gets no items and stays disabled, so its value
			// passed to btnAddProject is null.
			if(availableRealms.size() > 1){
				selectRealms.setItems(availableRealms);
				selectRealms.setEnabled(true);
				selectRealms.setValue(user.getCurrentRealm());
			}

			// With several realms but no SwitchRealm permission, the selector is filled and
			// enabled yet hidden.
			if(availableRealms.size() == 1 || !Subjects.userIsPermitted(AppPermission.SwitchRealm)){
				selectRealms.setVisible(false);
			}

		}

		btnAddProject.addClickListener(event -> {
			btnAddProject(tfProjectName.getValue(), selectRealms.getValue());
		});




		final MHorizontalLayout addProjectLayout = new MHorizontalLayout(selectRealms, labelProject, selectProjects, tfProjectName, btnAddProject).withWidth(100, Sizeable.Unit.PERCENTAGE);


		setContent(new VerticalLayout(new Panel(btnUpdate),new Panel(addProjectLayout)));
	}

	@Override
	public void enter(ViewChangeListener.ViewChangeEvent event) {
		super.enter(event);
	}
	/**
	 * Intentionally empty; the UI is built by doInit on activation.
	 */
	@Override
	public void initGUI() {
	}

	@Override
	protected void onActivate() {
		// The selector, label and listener are created only once the perspective reports itself
		// active.
		if(isActive())
			doInit();
	}
	
	@Override
	public void detach() {
		// Both fields are set only after doInit has run, so a view that was never activated has no
		// listener to remove.
		if(ctrl != null && ctrlListener!=null)
			ctrl.removeListener(ctrlListener);
		super.detach();
	}

	/**
	 * Created as in the project window, in the user's default realm.
	 */
	private CustomerProject btnAddProject(String name, CustomerManager realm) {
		// orElse(null) makes the result null when creation yields nothing; the project list is
		// refreshed in either case.
		final CustomerProject project = SpringContext.getBean(ProjectController.class).createProjectAndOwn(name, "").orElse(null);
		selectProjects.setItems(ctrl.getAvailableProjects());
		return project;
	}

	private void updateConfig(){
		// init runs before get so updatePersistence acts on a freshly initialised configuration.
		GlobalConfig.init();
		GlobalConfig.get().updatePersistence();
	}

	@Override
	public String getCaption() {
		return null;
	}

	@Override
	public Resource getIcon() {
		return VaadinIcons.SELECT;
	}

	@Override
	public String getName() {
		// Returns a message key, not display text.
		return "perspective.AdminPerspective.name";
	}

	@Override
	public String getPermission() {
		return null;
	}

	@Override
	public boolean isDefault() {
		return false;
	}

	@Override
	public String getURLSubdirectory() {
		// Path segment under which the view is reached.
		return "administration";
	}

}
