/*
 * Persists a realm: its owner, a private and a public JSON configuration string, the
 * RealmConnector subclass to use, and the customer manager it is bound to, which also supplies its
 * name. The unique constraint on the customer manager column allows at most one realm per customer
 * manager.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.data.realms.RealmConnector;

import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "customerManager_id"))
public class RealmEntity extends AbstractEntity {
	@ManyToOne
	private SelsavelUser owner;

	@Lob
	private String jsonConfiguration;

	@Lob
	private String jsonPublicConfiguration;

	private Class<? extends RealmConnector> connectorClass;

	/**
	 * Persist, merge, refresh and detach pass on to the customer manager, but remove does not, so
	 * deleting a realm leaves its customer manager in place.
	 */
	@OneToOne(cascade = {
			CascadeType.DETACH,
			CascadeType.MERGE,
			CascadeType.PERSIST,
			CascadeType.REFRESH
	})
	private CustomerManager customerManager;

	public RealmEntity() {
	}

	public RealmEntity(CustomerManager cuMan, SelsavelUser owner, Class<? extends RealmConnector> connectorClass) {
		Objects.requireNonNull(cuMan);

		this.customerManager = cuMan;
		this.owner = owner;
		this.connectorClass = connectorClass;
	}

	public String getJsonConfiguration() {
		return jsonConfiguration;
	}

	public void setJsonConfiguration(String jsonConfiguration) {
		this.jsonConfiguration = jsonConfiguration;
	}

	/**
	 * Delegates to the customer manager, so one must be set by the main constructor or by loading.
	 */
	public String getName() {
		return customerManager.getName();
	}

	public SelsavelUser getOwner() {
		return owner;
	}

	public String getJsonPublicConfiguration() {
		return jsonPublicConfiguration;
	}

	public void setJsonPublicConfiguration(String jsonPublicConfiguration) {
		this.jsonPublicConfiguration = jsonPublicConfiguration;
	}

	public Class<? extends RealmConnector> getConnectorClass() {
		return connectorClass;
	}
}
