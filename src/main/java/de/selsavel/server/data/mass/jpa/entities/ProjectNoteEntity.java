/*
 * JPA entity storing one free-text note for a customer project; the note is a large object column,
 * and the unique constraint on project_id allows at most one note row per project.
 */
package de.selsavel.server.data.mass.jpa.entities;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"project_id"}))
@Entity
public class ProjectNoteEntity extends AbstractEntity {

	@Lob
	private String note;

	@OneToOne
	private CustomerProject project;

	public ProjectNoteEntity(CustomerProject project, String note) {
		this.project = project;
		this.note = note;
	}
	
	public void setProject(CustomerProject project) {
		this.project = project;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public String getNote() {
		return this.note;
	}
	
	public ProjectNoteEntity() {}

	// Prints only the note, leaving the project out.
	@Override
	public String toString() {
		return "ProjectNoteEntity [note=" + note + "]";
	}


}
