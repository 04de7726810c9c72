/*
 * Places a customer project as a leaf in a user's tree of project view nodes. The project itself
 * is not persisted; only its id and realm id are stored in the embedded wrapper, and getProject
 * reloads the project from them on first access.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

@Entity
public class ProjectViewLeaf extends AbstractEntity {

	@Transient
	private CustomerProject project;

	@Embedded
	private ProjectWrapper projectWrapper;

	@OneToOne
	private SelsavelUser user;

	@ManyToOne
	private ProjectViewNode parent;

	public ProjectViewLeaf(SelsavelUser user, ProjectViewNode parentNode) {
		this.user = user;
		this.parent = parentNode;
	}

	public ProjectViewLeaf() {
	}

	public CustomerProject getProject() {
		// Loads only when nothing is cached and ids were stored; the realm is fetched first
		// because the project DAO is built for a realm.
		if (project == null && projectWrapper != null) {
			CustomerManagerDAO realmDao = new CustomerManagerDAO();
			CustomerManager realm = realmDao.getById(Long.valueOf(projectWrapper.getProjectRealmId()),
					CustomerManager.class);
			CustomerProjectDAO pDao = new CustomerProjectDAO(realm);
			this.project = pDao.getById(CustomerProject.class, projectWrapper.getProjectId());
			pDao.close();
			realmDao.close();
		}
		return this.project;
	}

	public void setProject(CustomerProject project) {
		this.project = project;
		// Null clears the wrapper, so a later getProject returns null instead of reloading.
		if (project != null) {
			if (projectWrapper == null) {
				projectWrapper = new ProjectWrapper();
			}
			projectWrapper.setProject(project);
		} else {
			projectWrapper = null;
		}
	}

	public void setParent(ProjectViewNode parent) {
		this.parent = parent;
	}

	public ProjectViewNode getParent() {
		return parent;
	}

}
