/*
 * Creates projects for the current user and renames existing ones, keeping each project's root
 * asset in step. Creation runs in one DAO transaction in the user's default realm. It persists the
 * project, makes the user its owner, attaches a note, and builds a root asset linked to a new
 * configuration set; a ProjectCreated event follows. Renaming merges the project, updates or
 * creates its note, moves the root asset to the new name and publishes an asset-changed event. The
 * listing methods return the current subject's projects, either from the DAO or by filtering every
 * realm project on READ permission.
 */
package de.selsavel.server.controller;

import de.selsavel.server.communication.GlobalMessage;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ProjectNoteEntity;
import de.selsavel.server.data.mass.jpa.repositories.AssetRepository;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.types.AssetChangedEvent;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.PermissionHelper;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.type.PropertyValue;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import security.Subjects;

@Service
public class ProjectController{

	private final AssetRepository assets;
	private final static Logger logger = LoggerFactory.getLogger(ProjectController.class);
	

	@Autowired
	public ProjectController(AssetRepository assets) {
		super();
		this.assets = assets;
	}

	/**
	 * Any exception, including one from event publishing, is logged and gives an empty result;
	 * ofNullable also turns a null transaction result into empty.
	 */
	public Optional<CustomerProject> createProjectAndOwn(String name, String desc) {
		try (CustomerProjectDAO dao = new CustomerProjectDAO(getUser().getDefaultCustomerManager())) {
			Optional<CustomerProject> optNewProject = Optional.ofNullable(dao.getInTransaction(em -> this.createProjectAndOwn(name, desc, em)));
			optNewProject.ifPresent(project -> Events.publishEntityEvent(GlobalMessage.InfoMsgType.ProjectCreated, project.getRealm(), project));
			return optNewProject;
		}catch (Exception ex) {
			logger.error("exception creating project", ex);
		}
		return Optional.empty();
	}
	
	
	public void updateProject(CustomerProject project, String name, String note) {
		try (CustomerProjectDAO dao = new CustomerProjectDAO(project.getRealm())) {
			// The stored copy is read before the merge so the old name is still known, because the
			// root asset is looked up by that old name.
			Optional<CustomerProject> optOldProject = dao.getByIdIfExists(CustomerProject.class, project.getId());
			if(optOldProject.isPresent()) {
				String oldName = optOldProject.get().getName();
				dao.inTransaction(em -> {
					CustomerProject mergedProject = em.merge(project);
					mergedProject.setName(name);	
					if(mergedProject.getNote() == null) {
						ProjectNoteEntity projectNoteEntity = new ProjectNoteEntity(mergedProject, note);
						em.persist(projectNoteEntity);
						mergedProject.setNote(projectNoteEntity);
					} else {
						ProjectNoteEntity projectNoteEntity = em.merge(mergedProject.getNote());
						projectNoteEntity.setNote(note);
					}
					
					// Runs inside the transaction lambda; a missing root asset throws
					// IllegalArgumentException, which the outer catch logs.
					updateProjectAsset(project, oldName, name);
				});
			} else {
				logger.info("Couldn't find project!"); 
			}

		} catch (Exception ex) {
			logger.error("exception updating project", ex);
		}		
	}
	
	protected void updateProjectAsset(CustomerProject project, String oldName, String newName) {
		// Root asset URLs have the form "<project name>/root"; for example, renaming Plant to Mill
		// moves "Plant/root" to "Mill/root".
		String rootName = oldName + "/root";
		Optional<AssetEntity> optProjectAsset = assets.findByRealmIdAndUrl(project.getRealm().getId(), rootName);
		
		if(optProjectAsset.isPresent()) {
			AssetEntity projectAsset = optProjectAsset.get();
			projectAsset.setUrl(String.format("%s/root", newName));
			projectAsset.setDefaultName(newName);
			assets.save(projectAsset);
			Events.getInstance().publishGenericEvent(AssetChangedEvent.generateEventTopic(project.getId()), new AssetChangedEvent(projectAsset.getId()));
		} else {
			throw new IllegalArgumentException("Couldn't find asset with url " + oldName + "/root");
		}
	}
	
	private SelsavelUser getUser() {
		return Subjects.getCurrentUser();
	}
	

	private CustomerProject createProjectAndOwn(String name, String desc, SelsavelEntityManager em) {
		CustomerProject nProject = this.createProjectAndOwn(name, em);
		nProject.setNote(new ProjectNoteEntity(nProject, desc));
		this.addDefaultTree(nProject, em);
		
		return nProject;
	}
	
	private CustomerProject createProjectAndOwn(String name, SelsavelEntityManager em) {
		CustomerManager realm = getUser().getDefaultCustomerManager();
		// The realm comes from the current user and is merged only when this entity manager does
		// not already manage it.
		if (!em.contains(realm)) {
			em.merge(realm);
		}
		
		CustomerProject project = new CustomerProject(name, realm);
		em.persist(project);
		
		// make the current user the owner of the project
		PermissionHelper.makeOwnerNonTransactional(project, this.getUser(), realm, em);
		return project;
	}
	
	private void addDefaultTree(CustomerProject project, SelsavelEntityManager em) {		
		// The URL and default name come from the project name, which is the form
		// updateProjectAsset expects when renaming.
		AssetEntity rootAsset = new AssetEntity(String.format("%s/root", project.getName()), project.getName(), project.getRealm());
		em.persist(rootAsset);
		
		// The set gets the project name, the current time and version "1.0". The PartOf item then
		// ties the root asset to it, with null as its last argument.
		ConfigurationSet set = createConfiguration(em.merge(project));
		em.persist(set);
		
		AssetToAssetConfigurationItem item = new AssetToAssetConfigurationItem(rootAsset, PropertyValue.PartOf, set, null);
		em.persist(item);
		
		project.setProjectConfiguration(set);
	}
	
	
	private ConfigurationSet createConfiguration(CustomerProject project) {
		return new ConfigurationSet(project, DateTime.now(), project.getName(), "1.0");
	}
	
	public Stream<CustomerProject> getSubjectsAvailableProjects() {
		// A user without a default realm gets an empty stream and no DAO is opened.
		if(getUser().getDefaultCustomerManager() == null){
			return Stream.empty();
		}

		try(CustomerProjectDAO projDao = new CustomerProjectDAO(getUser().getDefaultCustomerManager())) {
			return projDao.listSubjectProjects(Subjects.getSubject());
		}

	}
	
	public Stream<CustomerProject> getSubjectsAvailableProjectsInRealm() {
		if(getUser().getDefaultCustomerManager() == null){
			return Stream.empty();
		}
		
		Subject subject = Subjects.getSubject();
		try(CustomerProjectDAO projDao = new CustomerProjectDAO(getUser().getDefaultCustomerManager())){
			// Loads every project in the realm and keeps only those the subject may READ; the
			// filter runs lazily as the caller consumes the stream.
			Stream<CustomerProject> filtered = projDao.listAllInRealm(CustomerProject.class).stream()
			.filter(p -> PermissionChecker.check().forProject(p).hasPermission(subject, PermissionType.READ));
			return filtered;
		}
	}

}
