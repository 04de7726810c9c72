/*
 * JPA entity for a product version string that is unique across rows. The named query lockVersion
 * reads all rows, newest creationDateTime first, under a pessimistic write lock, so concurrent
 * callers that run it wait on each other.
 */
package de.selsavel.server.data.mass.jpa.entities;

import javax.persistence.Entity;
import javax.persistence.LockModeType;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@NamedQuery(name = "lockVersion", query = "SELECT vi FROM VersionInfo vi order by vi.creationDateTime DESC", lockMode = LockModeType.PESSIMISTIC_WRITE)
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = "productVersion") })
public class VersionInfo extends AbstractEntity {

	private String productVersion;

	public VersionInfo() {
	}

	public VersionInfo(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getProductVersion() {
		return productVersion;

	}
}
