package de.selsavel.server.data.mass.jpa.entities;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * A Shiro string permission (e.g. {@code project:3:17:read} or {@code *}) granted by a
 * {@link SelsavelRole}. Counterpart of {@link ProjectPermissionTemplateEntity}, holding a concrete
 * permission instead of a template.
 */
@Entity
public class SelsavelPermission extends AbstractEntity {

	@ManyToOne
	private SelsavelRole role;

	private String perm;

	/**
	 * Role and permission text are stored as given and are not checked for null.
	 */
	public SelsavelPermission(SelsavelRole role, String perm) {
		this.role = role;
		this.perm = perm;
	}

	/**
	 * For JPA only.
	 */
	public SelsavelPermission() {}

	public String getPerm() {
		return perm;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		SelsavelPermission that = (SelsavelPermission) o;
		// The role is compared with AbstractEntity's equality (id and creation time), which does not
		// look back into the role's permissions.
		return Objects.equals(role, that.role) && Objects.equals(perm, that.perm);
	}

	@Override
	public int hashCode() {
		// Built from the same three parts as equals, so permissions that are equal also hash
		// alike.
		return Objects.hash(super.hashCode(), role, perm);
	}
}
