/*
 * Named folder node in a per-user project view tree; each node points to its parent, and a node
 * without one is the root.
 */
package de.selsavel.server.data.mass.jpa.entities;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity
public class ProjectViewNode extends AbstractEntity {

	private String name;

	@OneToOne
	private SelsavelUser user;

	@ManyToOne
	private ProjectViewNode parent;

	public ProjectViewNode(String name, SelsavelUser user, ProjectViewNode parent) {
		this.name = name;
		this.user = user;
		this.parent = parent;
	}

	public ProjectViewNode() {
	}

	public String getName() {
		return name;
	}

	public ProjectViewNode getParent() {
		return parent;
	}

	public boolean isRoot() {
		return this.parent == null;
	}

}
