/*
 * Base for realm connectors that holds a non-null realm entity, fixed at construction, for
 * subclasses to read.
 */
package de.selsavel.server.data.realms;

import de.selsavel.server.data.mass.jpa.entities.RealmEntity;

import java.util.Objects;

public abstract class AbstractRealmConnector implements RealmConnector {

	private final RealmEntity realm;
	
	public AbstractRealmConnector(RealmEntity realm) {
		Objects.requireNonNull(realm);
		this.realm = realm;
	}

	public RealmEntity getRealm() {
		return realm;
	}

}
