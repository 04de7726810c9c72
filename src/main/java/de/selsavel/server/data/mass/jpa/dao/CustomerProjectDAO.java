package de.selsavel.server.data.mass.jpa.dao;

import config.AppConfig;

import de.selsavel.server.SpringContext;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.UserSettingsService;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.mass.jpa.entities.ProjectNoteEntity;
import de.selsavel.server.data.mass.jpa.entities.ProjectSettings;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

/**
 * DAO for the projects of one realm; query methods use the realm's entity manager and write
 * methods check the current subject's permissions first.
 */
public class CustomerProjectDAO extends AbstractRealmDAO<CustomerProject> {
	protected final static Logger logger = LoggerFactory.getLogger(CustomerProjectDAO.class.getName());

	public CustomerProjectDAO(CustomerManager realm) {
		super(realm);
	}

	public CustomerProjectDAO(CustomerManager realm, SelsavelEntityManager em) {
		super(realm, em);
	}

	private ProjectController projectController = SpringContext.getBean(ProjectController.class);

	/**
	 * Loads every project and keeps those the current subject may read; with forceDataValidity
	 * true, projects with no recording metas are also dropped. Always returns a list, possibly
	 * empty.
	 */
	public Collection<CustomerProject> listSubjectProjects(boolean forceDataValidity) {
		List<CustomerProject> listAll = listAll(CustomerProject.class);
		List<CustomerProject> result = new ArrayList<>();
		try (UserDAO uDao = new UserDAO()) {
			Subject subject = Subjects.getSubject();
			result = listAll.stream().filter(p -> {
				boolean isPermitted = PermissionChecker.check().forProject(p).hasPermission(subject, PermissionType.READ);
				if (!isPermitted)
					return false;
				return true;
			}).collect(Collectors.toList());
		}
		
		if (forceDataValidity) {
			result = result.stream().filter(p -> {
				if (p.getRecordingMetas()==null || p.getRecordingMetas().isEmpty()) 
					return false;
				return true;
			}).collect(Collectors.toList());
		}
		
		return result;
	}

	/**
	 * @return a Stream of Projects, for which the Subject-User has read rights
	 * it is only allowed to stream, if the process is finished inside the same EntityManager Transaction. 
	 * !!!this EntityManager must still be alive when the stream is collected!!!
	 */
	public Stream<CustomerProject> listSubjectProjects(Subject subject) {
		Objects.requireNonNull(subject);
		
		// The stream is lazy, so the permission filter runs only when the caller consumes it, and
		// the query needs the entity manager still open then.
		Stream<CustomerProject> filtered = new UserDAO(getEm()).streamAll(CustomerProject.class).filter(p -> {
			boolean isPermitted = PermissionChecker.check().forProject(p).hasPermission(subject, PermissionType.READ);
			if (!isPermitted) 
				return false;
			return true;
		});
		return filtered;
	}

	/**
	 * @return null if project could not be found
	 */
	public CustomerProject getByNameAndRealm(String name, CustomerManager projectRealm) {
		TypedQuery<CustomerProject> q = em.createQuery("SELECT p FROM CustomerProject p where p.name=:name AND p.customerManager=:cuman",
				CustomerProject.class);
		q.setParameter("name", name);
		q.setParameter("cuman", projectRealm);
		final List<CustomerProject> res = q.getResultList();
		// Several projects may match the same name and realm; the first row of the result list is
		// returned, with no ordering given.
		if (res.isEmpty())
			return null;
		return res.get(0);
	}

	/**
	 * @return null if project could not be found
	 */
	public CustomerProject getByName(String name) {
		return getByNameAndRealm(name, realm);
	}

	/**
	 * check user write permissions for project
	 */
	public static boolean isProjectWritableBySubject(CustomerProject project) {
		if (project==null)
			return false;
		// An unauthenticated subject is refused before the permission check runs.
		if (!Subjects.getSubject().isAuthenticated())
			return false;
		
		return PermissionChecker.check().forProject(project).hasPermission(Subjects.getSubject(), PermissionType.WRITE);
	}

	public boolean saveProjectNote(CustomerProject project, String noteText) {
		if (isProjectWritableBySubject(project)) {
			// The project is merged before the transaction so the note is set on the managed
			// instance; changing the caller's detached copy would not be written.
			CustomerProject mergedProject = merge(project);
			inTransaction(em -> {
				if (mergedProject.getNote() != null) {
					mergedProject.getNote().setNote(noteText);
				} else {
					mergedProject.setNote(new ProjectNoteEntity(mergedProject, noteText));
				}
			});
			// Logs success once the transaction block has run; false is returned only for missing
			// write permission, not for a failed write.
			logger.info("Note saved for project (Name: " + project.getName() + ", ID: " + project.getId() + ")");
			return true;
		} else {
			if (!Subjects.getSubject().isAuthenticated())
				logger.warn("Nicht authentifizierter User - keine Schreibrechte!");
			else
				logger.warn("Selected project (Name: " + project.getName() + ", ID: " + project.getId() + ") is not writeable for User ("
						+ Subjects.getSubject().getPrincipal() + ")");
			return false;
		}
	}

	/**
	 * save the noteText to the given RecordingMetaDataEntity
	 * @param rmde
	 * @param noteText
	 */
	public boolean saveRecordingNote(RecordingMetaDataEntity rmde, String noteText) {
		if (isProjectWritableBySubject(rmde.getProject())) {
			inTransaction(em -> {
				// The description is set on the merged, managed copy so that it is stored.
				RecordingMetaDataEntity mergedRmde = merge(rmde);
				mergedRmde.setDescription(noteText);
			});
			logger.info("Note saved for rec (Name: {}, ID: {}", rmde.getName(), rmde.getId());
			return true;
		} else {
			if (!Subjects.getSubject().isAuthenticated())
				logger.warn("Nicht authentifizierter User - keine Schreibrechte!");
			else
				logger.warn("Selected project (Name: " + rmde.getProject().getName() + ", ID: " + rmde.getProject().getId() + ") is not writeable for User ("
						+ Subjects.getSubject().getPrincipal() + ")");
			return false;
		}
	}

	/**
	 * @return the project that is selected by the current user, or if this project
	 *         realm is not visible for the user, the project for the demo realm of
	 *         the user
	 */
	public CustomerProject getCurrentUserProject(SelsavelUser user) {
		// Without a user or user settings, the configured default project is used.
		if (user == null || user.getUserSettings() == null)
			return getDefaultProject();
		final CustomerProject currentProject = SpringContext.getBean(UserSettingsService.class).getCurrentProject(user.getUserSettings());

		// check project visibility
		if (currentProject == null || getAvailableProjects().noneMatch(project -> project.equals(currentProject))) {
			// could not find project --> return demo project of user
			return getUserDemoProject(user);
		}
		return currentProject;
	}

	protected Stream<CustomerProject> getAvailableProjects() {
		return projectController.getSubjectsAvailableProjects();
	}

	/**
	 * 
	 * @param user
	 * @return the demo realm project for the given user
	 */
	private CustomerProject getUserDemoProject(SelsavelUser user) {
		// Example: login "anna" gives the project name "Demo:anna", looked up in this DAO's realm.
		String demoProjectName = String.format("Demo:%s", user.getLogin());
		return getByName(demoProjectName);
	}

	private CustomerProject getDefaultProject() {
		// The realm is merged and refreshed so the default project name is read from the database,
		// not from a cached realm object.
		String defaultRealmProject = getInTransaction(cem -> {
			CustomerManager freshRealm = cem.merge(realm);
			cem.refresh(freshRealm);
			return freshRealm.getDefaultProject();
		});

		// The "default.project" setting overrides the realm's default; the realm default is only
		// the fallback value.
		final String projectName = AppConfig.get().get("default.project", defaultRealmProject);
		final String projectRealmName = AppConfig.get().get("default.project.realm");

		if (projectName == null)
			return null;

		CustomerManager projectRealm = realm;
		// When "default.project.realm" is set, the project is looked up in that realm; a realm not
		// found is passed on as the lookup argument.
		if (projectRealmName != null) {
			projectRealm = new CustomerManagerDAO(em).getByName(projectRealmName);
		}
		return getByNameAndRealm(projectName, projectRealm);
	}

	public ProjectSettings getProjectSettings(CustomerProject project, SelsavelUser user) {
		TypedQuery<ProjectSettings> q = em.createQuery("SELECT s FROM ProjectSettings s where s.project=:project and s.user_id=:userId",
				ProjectSettings.class);
		q.setParameter("project", project);
		q.setParameter("userId", user.getId());
		final List<ProjectSettings> res = q.getResultList();
		return !res.isEmpty() ? res.get(0) : null;
	}

	public boolean saveProjectSettings(ProjectSettings settings) {
		// Guests never save settings; the project is merged first so the settings refer to a
		// managed project.
		if (!userIsGuest()) {
			merge(settings.getProject());
			logger.debug("save settings. channel: " + (settings.getCurrentChannel()!=null ? settings.getCurrentChannel().getId() : "-")  + "\n\trecording: " + (settings.getCurrentRecording()!=null ? settings.getCurrentRecording().getId() : "-") + "\n\t");
			save(settings);
			return true;
		} else {
			if (!Subjects.getSubject().isAuthenticated())
				logger.warn("Nicht authentifizierter User - keine Schreibrechte!");
			else
				logger.warn("Selected project (Name: " + settings.getProject().getName() + ", ID: " + settings.getProject().getId()
						+ ") is not writeable for User (" + Subjects.getSubject().getPrincipal() + ")");
			return false;
		}

	}

	/**
	 * @param asset
	 * @param project
	 * @return all of the recordings for an given ImageAsset and Project, ordered by recording date descending.
	 * Asset may be null to return ref recordings.
	 */
	public Stream<RecordingMetaDataEntity> streamAssetRecordings(AssetEntity asset, CustomerProject project) {
		// -1 means no limit, since only values above 0 set a maximum.
		return streamAssetRecordings(asset, project, -1);
	}
	/**
	 * @param asset
	 * @param project
	 * @param maxResults limits the number of results if greater than 0
	 * @return all of the recordings for an given ImageAsset and Project, ordered by recording date descending.
	 * Asset may be null to return ref recordings.
	 */
	public Stream<RecordingMetaDataEntity> streamAssetRecordings(AssetEntity asset, CustomerProject project, int maxResults) {
		TypedQuery<RecordingMetaDataEntity> q = null;
		if (asset!=null) {
			q = em.createQuery("SELECT rmd FROM RecordingMetaDataEntity rmd where rmd.asset=:asset AND rmd.project=:project ORDER by rmd.recordingDate DESC", RecordingMetaDataEntity.class);
			q.setParameter("asset", asset);
		} else {
			// A null asset selects recordings with no asset, the reference recordings of the
			// project.
			q = em.createQuery("SELECT rmd FROM RecordingMetaDataEntity rmd where rmd.asset IS NULL AND rmd.project=:project ORDER by rmd.recordingDate DESC", RecordingMetaDataEntity.class);
		}
		q.setParameter("project", project);
		if (maxResults>0)
			q.setMaxResults(maxResults);
		return q.getResultStream();
	}

	/**
	 * @param project
	 * @return all of the recordings for the given Project, ordered by recording date ascending.
	 */
	public Stream<RecordingMetaDataEntity> streamRecordings(CustomerProject project) {
		TypedQuery<RecordingMetaDataEntity> q = null;
			q = em.createQuery("SELECT rmd FROM RecordingMetaDataEntity rmd where rmd.project=:project ORDER by rmd.recordingDate", RecordingMetaDataEntity.class);
		q.setParameter("project", project);
		return q.getResultStream();
	}

	/**
	 * 
	 * 
	 * @param asset
	 * @param project
	 * @param zdt
	 * @return the asset recording, which was recordet on the given Date. If no Recording could be found, an empty Optional is returned
	 */
	public Optional<RecordingMetaDataEntity> getAssetRecording(AssetEntity asset, CustomerProject project, OffsetDateTime zdt) {
		// The match is on exact millisecond equality; a time differing by any sub-millisecond or
		// millisecond part finds nothing.
		Timestamp recDate = new Timestamp(zdt.toInstant().toEpochMilli());
		TypedQuery<RecordingMetaDataEntity> q = null;
		if (asset!=null) {
			q = em.createQuery("SELECT rmd FROM RecordingMetaDataEntity rmd where rmd.asset=:asset AND rmd.project=:project AND rmd.recordingDate=:recDate", RecordingMetaDataEntity.class);
			q.setParameter("asset", asset);
			q.setParameter("recDate", recDate);
		} else {
			q = em.createQuery("SELECT rmd FROM RecordingMetaDataEntity rmd where rmd.asset IS NULL AND rmd.project=:project AND rmd.recordingDate=:recDate", RecordingMetaDataEntity.class);
			q.setParameter("recDate", recDate);
		}
		q.setParameter("project", project);
		q.setMaxResults(1);
		return q.getResultStream().findFirst();
	}

	/**
	 * @param project
	 * @param asset
	 * @return the latest recording for an given ImageAsset and Project
	 */
	public Optional<RecordingMetaDataEntity> getLatestAssetRecording(AssetEntity asset, CustomerProject project) {
		AttributeDAO aDao = new AttributeDAO(realm, getEm());
		// Recordings come newest first, so the first one not disabled for the project is the
		// latest enabled recording.
		return streamAssetRecordings(asset, project)
				.filter(recording -> !aDao.isRecordingDisabled(project, recording))
				.findFirst();
	}
	
	public Optional<RecordingMetaDataEntity> getLatestUnfilteredAssetRecording(AssetEntity asset, CustomerProject project) {
		// Limit 1 with descending date order makes this the newest recording, disabled or not.
		return streamAssetRecordings(asset, project, 1).findAny();
	}

	/**
	 * @param asset
	 */
	public void removeRecordingsReferenceFromSettings(AssetEntity asset) {
		// A bulk JPQL update bypasses the persistence context, so loaded ProjectSettings keep
		// their old currentRecording until refreshed.
		int affected = getInTransaction(cem -> {
			Query q = cem.createQuery("UPDATE ProjectSettings s SET s.currentRecording=NULL where s.currentRecording.asset=:asset");
			q.setParameter("asset", asset);
			return q.executeUpdate();
		});
		logger.debug("removeRecordingsReferenceFromSettings {} affected {} rows", asset.getUrl(), affected);
	}

	public void removeRecordingReferenceFromSettings(RecordingMetaDataEntity rmd) {
		TypedQuery<ProjectSettings> q = em.createQuery("SELECT s FROM ProjectSettings s where s.currentRecording=:rec", ProjectSettings.class);
		q.setParameter("rec", rmd);
		List<ProjectSettings> list = q.getResultList();
		System.err.println(list);
	}

	public Optional<RecordingMetaDataEntity> copyRecordingToAsset(RecordingMetaDataEntity recording, AssetEntity asset) {
		Objects.requireNonNull(recording);
		Objects.requireNonNull(asset);
		
		CustomerProject project = recording.getProject();
		// The copy keeps the source recording date but belongs to the target asset and to the same
		// project.
		RecordingMetaDataEntity copy = new RecordingMetaDataEntity(recording.getRecordingDateTime().toOffsetDateTime(), asset);
		copy.setProject(project);
		copy.setDescription(recording.getDescription());
		copy.setName(recording.getName());
		
		// copy channel-Mapping
		copy.setChannelMetas(recording.getChannelMetas());
		
		// copy media galleries
		DAOs.with(MediaGalleryEntityDao.class, realm, mediaDao -> mediaDao.inTransaction(em -> {
			// Each gallery is copied through the media DAO and attached to the target asset, not
			// to the copy.
			Map<String, MediaGalleryEntity> galleries = recording.getMediaGalleries();
			galleries.values().forEach(gallery -> {
				// copy media
				asset.addGalery(mediaDao.copyGallery(gallery));
			});
		}));
		
		
		// The copy is saved before it is added to the project, and project and asset are merged
		// afterwards so the new references are stored.
		save(copy);
		
		// add new rec to project
		project.addRecordingMeta(copy);
		
		inTransaction(em -> {
			em.merge(project);
			em.merge(asset);
		});
		return Optional.of(copy);
	}
}
