/*
 * JPA entity for a named template that belongs to a customer project and holds a set of attribute
 * entities. Attributes enter only through addAttribute and are handed out as a read-only view.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class TemplateEntity extends AbstractEntity {

	@ManyToOne
	private CustomerProject project;

	private String name;
	private String description;

	/**
	 * LinkedHashSet keeps insertion order; addAttribute returns false when an equal attribute is
	 * already present.
	 */
	@OneToMany
	final Set<AttributeEntity> attributes = new LinkedHashSet<>();

	// required by JPA
	public TemplateEntity() {
	}

	/**
	 * The project is mandatory; the description has no setter here and stays null for templates
	 * made this way.
	 */
	public TemplateEntity(CustomerProject project, String name) {
		Objects.requireNonNull(project);
		this.project = project;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean addAttribute(AttributeEntity entity) {
		return attributes.add(entity);
	}

	public Set<AttributeEntity> getAttributes() {
		return Collections.unmodifiableSet(this.attributes);
	}

	public CustomerProject getProject() {
		return project;
	}

	public String getDescription() {
		return description;
	}
}
