/*
 * Base for entities owned by a realm: the realm is a required many-to-one link whose join column
 * is NOT NULL. The public constructor rejects a null realm with a NullPointerException.
 */
package de.selsavel.server.data.mass.jpa.entities;

import java.util.Objects;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class AbstractRealmEntity extends AbstractEntity {

	@ManyToOne
	@JoinColumn(nullable = false)
	private CustomerManager realm;

	public AbstractRealmEntity(CustomerManager realm) {
		super();
		Objects.requireNonNull(realm);
		this.realm = realm;
	}

	/**
	 * Used by JPA when loading; realm stays null until the provider fills it.
	 */
	public AbstractRealmEntity() {
		super();
	}

	public CustomerManager getRealm() {
		return realm;
	}

}
