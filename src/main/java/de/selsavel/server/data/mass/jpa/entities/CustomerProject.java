package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.security.Permittable;
import de.selsavel.server.security.types.PermittablePrefix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

/**
 * A project of a customer manager (its realm): it groups the recordings, the asset configuration
 * (its {@link ConfigurationSet}) and an optional note. Permissions on it use the prefix
 * {@code project}, e.g. {@code project:3:17:read} for project 17 in realm 3.
 */
@Entity
public class CustomerProject extends AbstractEntity implements Permittable {

	private String name;

	@ManyToOne
	private CustomerManager customerManager;

	/**
	 * The asset configuration of this project; a new set is persisted together with the project.
	 */
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	private ConfigurationSet projectConfiguration;

	/**
	 * Owned by the note's project column; saved and removed with the project.
	 */
	@OneToOne(mappedBy = "project", cascade = CascadeType.ALL)
	private ProjectNoteEntity note;

	/**
	 * Owned by the recording's project column; recordings added through
	 * {@link #addRecordingMeta(RecordingMetaDataEntity)} are persisted with the project.
	 */
	@OneToMany(mappedBy = "project", cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	private List<RecordingMetaDataEntity> recordingMetas = new ArrayList<>();

	/**
	 * For JPA only.
	 */
	public CustomerProject() {
		super();
	}

	public CustomerProject(String name, CustomerManager customerManager) {
		super();
		Objects.requireNonNull(name);
		this.name = name;
		// The customer manager is not checked; if it is null, getRealm returns null and
		// ConfigurationSet.setProject stores a null realm.
		this.customerManager = customerManager;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The customer manager this project belongs to.
	 */
	public CustomerManager getRealm() {
		return customerManager;
	}

	public ConfigurationSet getProjectConfiguration() {
		return projectConfiguration;
	}

	public void setProjectConfiguration(ConfigurationSet projectConfiguration) {
		// Only PERSIST and MERGE cascade, so removing the project does not remove its
		// configuration set.
		this.projectConfiguration = projectConfiguration;
	}

	public ProjectNoteEntity getNote() {
		return note;
	}

	/**
	 * The note must refer to this project, as {@link ProjectNoteEntity} owns the link.
	 */
	public void setNote(ProjectNoteEntity note) {
		if (note != null) {
			// Sets the owning side first; without it the note's project column stays unset and the
			// link is not saved.
			note.setProject(this);
		}
		// Passing null only clears this side; a previous note still refers to this project.
		this.note = note;
	}

	/**
	 * Read-only view; recordings are added through {@link #addRecordingMeta(RecordingMetaDataEntity)}.
	 */
	public List<RecordingMetaDataEntity> getRecordingMetas() {
		return Collections.unmodifiableList(recordingMetas);
	}

	/**
	 * Assigns the recording to this project; a recording already in the list is not added twice.
	 */
	public void addRecordingMeta(RecordingMetaDataEntity recordingMeta) {
		Objects.requireNonNull(recordingMeta);
		// The owning side is set even when the recording is already listed, and the recording is
		// not removed from a previous project's list.
		recordingMeta.setProject(this);
		// contains uses RecordingMetaDataEntity.equals, which compares fields, so an equal but
		// distinct recording is not added.
		if (!recordingMetas.contains(recordingMeta)) {
			recordingMetas.add(recordingMeta);
		}
	}

	@Override
	public PermittablePrefix getPrefix() {
		return PermittablePrefix.project;
	}

}
