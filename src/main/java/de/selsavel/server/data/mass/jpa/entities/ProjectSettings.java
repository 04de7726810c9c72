package de.selsavel.server.data.mass.jpa.entities;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * The selection a user last made in a project: the current recording and channel. One row per
 * user and project is expected; the user is kept by id ({@code user_id}).
 */
@Entity
public class ProjectSettings extends AbstractEntity {

	@ManyToOne
	private CustomerProject project;

	/**
	 * Id of the {@link SelsavelUser} these settings belong to.
	 */
	private long user_id;

	@ManyToOne
	private RecordingMetaDataEntity currentRecording;

	@ManyToOne
	private SignalMetaDataEntity currentChannel;

	/**
	 * For JPA only.
	 */
	public ProjectSettings() {
		super();
	}

	public ProjectSettings(SelsavelUser user, CustomerProject project) {
		super();
		Objects.requireNonNull(user);
		Objects.requireNonNull(project);
		// Only the id is kept, with no mapped relation to the user, so the user is not loaded with
		// the settings.
		this.user_id = user.getId();
		this.project = project;
	}

	public CustomerProject getProject() {
		return project;
	}

	public RecordingMetaDataEntity getCurrentRecording() {
		return currentRecording;
	}

	public void setCurrentRecording(RecordingMetaDataEntity currentRecording) {
		this.currentRecording = currentRecording;
	}

	public SignalMetaDataEntity getCurrentChannel() {
		return currentChannel;
	}

	/**
	 * Nothing checks that the channel belongs to the current recording or that the recording
	 * belongs to the project.
	 */
	public void setCurrentChannel(SignalMetaDataEntity currentChannel) {
		this.currentChannel = currentChannel;
	}

}
