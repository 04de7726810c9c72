/*
 * Embeddable pair of a project's id and its realm's id, both read from the project, letting an
 * owner store a project reference without a mapped relation.
 */
package de.selsavel.server.data.mass.jpa.entities;

import javax.persistence.Embeddable;

@Deprecated
@Embeddable
public class ProjectWrapper {

	private long projectId;

	private long projectRealmId;

	public ProjectWrapper() {
	}

	public ProjectWrapper(CustomerProject p) {
		this.projectId = p.getId();
		this.projectRealmId = p.getRealm().getId();
	}

	public void setProject(CustomerProject p) {
		this.projectId = p.getId();
		this.projectRealmId = p.getRealm().getId();
	}

	public long getProjectId() {
		return projectId;
	}

	public long getProjectRealmId() {
		return projectRealmId;
	}

}
