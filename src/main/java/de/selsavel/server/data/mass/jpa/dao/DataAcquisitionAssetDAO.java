/*
 * Looks up data acquisition asset entities, always limited to this DAO's realm. Callers can fetch
 * all of them, or one matched by its tool URL or by the login of its tool user. Each query binds
 * the realm under the shared parameter-name constant and returns either a lazy JPA result stream
 * or an Optional.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.persistence.TypedQuery;

public class DataAcquisitionAssetDAO extends AbstractRealmDAO<DataAcquisitionAssetEntity> {
	private static final String QUERY_PARAMETER_REALM = "realm";

	public DataAcquisitionAssetDAO(CustomerManager realm) {
		super(realm);
	}

	public DataAcquisitionAssetDAO(CustomerManager realm, SelsavelEntityManager em) {
		super(realm, em);
	}

	/**
	 * Returns a JPA result stream, so it is read lazily and has to be consumed while the entity
	 * manager is still open.
	 */
	public Stream<DataAcquisitionAssetEntity> getAllDataAcquisitionAssetEntities() {
		TypedQuery<DataAcquisitionAssetEntity> q = em.createQuery("SELECT asset FROM DataAcquisitionAssetEntity asset WHERE asset.realm=:realm", DataAcquisitionAssetEntity.class);
		q.setParameter(QUERY_PARAMETER_REALM, realm);

		return q.getResultStream();
	}

	/**
	 * @param toolUrl
	 * @return The DataAcquisitionAssetEntity that is related to the given tool URL. An empty Optional if no such entity exists.
	 */
	public Optional<DataAcquisitionAssetEntity> getByToolUrl(String toolUrl) {
		// Fails fast on a null URL, before any query is built.
		Objects.requireNonNull(toolUrl);
		TypedQuery<DataAcquisitionAssetEntity> q = em.createQuery("SELECT asset FROM DataAcquisitionAssetEntity asset WHERE asset.url=:url AND asset.realm=:realm", DataAcquisitionAssetEntity.class);
		q.setParameter("url", toolUrl);
		q.setParameter(QUERY_PARAMETER_REALM, realm);
		// If several assets in the realm share the URL, findAny returns any one of them. No match
		// gives an empty Optional.
		return q.getResultStream().findAny();
	}

	public Optional<DataAcquisitionAssetEntity> getByToolId(String toolId) {
		Objects.requireNonNull(toolId);
		// The path asset.toolUser.login navigates an association, so assets without a tool user
		// can never match.
		TypedQuery<DataAcquisitionAssetEntity> q = em.createQuery("SELECT asset FROM DataAcquisitionAssetEntity asset WHERE asset.toolUser.login=:toolId AND asset.realm=:realm", DataAcquisitionAssetEntity.class);
		q.setParameter("toolId", toolId);
		q.setParameter(QUERY_PARAMETER_REALM, realm);
		return q.getResultStream().findAny();
	}

}
