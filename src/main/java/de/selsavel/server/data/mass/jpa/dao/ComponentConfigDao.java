/*
 * Looks up bearing configurations for assets, falling back to JSON resources bundled beside
 * DemoTools when the database holds none for a url. getBearingConfig takes the url from an asset's
 * entity types, and getBearingConfigByAttribute takes it from the BearingType attribute through an
 * AttributeDAO on the same realm and manager; both pass it to getBearingConfigByUrl. A url found
 * neither in the database nor in the resources gives an empty Optional. A config loaded from a
 * resource is persisted through a separate DAO before it is returned.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BearingConfigEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.tools.DemoTools;
import de.selsavel.tools.FileTools;

import java.util.List;
import java.util.Optional;

import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentConfigDao extends AbstractRealmDAO<AbstractEntity> {

	private static final Logger logger = LoggerFactory.getLogger(ComponentConfigDao.class);

	public ComponentConfigDao(CustomerManager realm) {
		super(realm);
	}

	public ComponentConfigDao(CustomerManager realm, SelsavelEntityManager em) {
		super(realm, em);
	}

	/**
	 * Not filtered by realm: returns every BearingConfigEntity row.
	 */
	public List<BearingConfigEntity> getAllBearingConfigs() {
		final TypedQuery<BearingConfigEntity> q = em.createQuery("SELECT bc FROM BearingConfigEntity bc",
				BearingConfigEntity.class);
		return q.getResultList();
	}

	/**
	 * The url prefix is stripped to form the resource name, e.g. "selsavel:Bearingtype.X" maps to
	 * "/de/selsavel/bearings/demobearing_X.json".
	 */
	public Optional<BearingConfigEntity> getBearingConfigFromResource(String url) {
		final String resourcePath = "/de/selsavel/bearings/demobearing_"+url.replace("selsavel:Bearingtype.", "")+".json";
		// The stream is opened relative to DemoTools on the classpath; a null result is treated as
		// not found.
		final BearingConfigEntity bearingConfig = FileTools.loadConfigResource(DemoTools.class.getResourceAsStream(resourcePath), BearingConfigEntity.class);
		if(bearingConfig == null) {
			logger.warn("bearing resource {} for {} not found.", resourcePath, url);
			return Optional.empty();
		}
		else {
			logger.trace("save bearing");
			// Persisted through a second ComponentConfigDao for the same realm via DAOs.with, not
			// through this DAO's manager, so the returned entity is not managed by this DAO's
			// manager.
			DAOs.with(ComponentConfigDao.class, realm, dao->dao.inTransaction(em->em.persist(bearingConfig)));
			logger.trace("save bearing done");
			return Optional.of(bearingConfig);
		}
	}

	public Optional<BearingConfigEntity> getBearingConfigByUrl(String url) {
		final TypedQuery<BearingConfigEntity> q = em.createQuery("SELECT bc FROM BearingConfigEntity bc where bc.url=:url",
				BearingConfigEntity.class);
		q.setParameter("url", url);
		final List<BearingConfigEntity> list = q.getResultList();
		if (list.isEmpty()) {
			// Only an empty query result falls back to the resource; when several rows share the
			// url, the first one is returned.
			return getBearingConfigFromResource(url);
		} else {
			return Optional.of(list.get(0));
		}
	}

	public Optional<BearingConfigEntity> getBearingConfig(AssetEntity asset) {
		// Picks an entity type whose url starts with the bearing-type prefix; with several
		// matches, findAny may return any one of them.
		final Optional<EntityType> optBearingType = asset.getEntityTypes().stream()
				.filter(t -> t.getUrl().startsWith("selsavel:Bearingtype.")).findAny();
		if (!optBearingType.isPresent()) {
			return Optional.empty();
		} else {
			return getBearingConfigByUrl(optBearingType.get().getUrl());
		}
	}

	public Optional<BearingConfigEntity> getBearingConfigByAttribute(AssetEntity asset, 
			CustomerProject project) {
		// A new AttributeDAO on this realm and manager reads the BearingType attribute as a String
		// for this asset in the project's configuration.
		final Optional<String> optBearingTypeUrl = new AttributeDAO(getRealm(), getEm()).getAttributeValue(asset, project.getProjectConfiguration(), Attributes.CoreAttribute.BearingType, String.class);
		if (!optBearingTypeUrl.isPresent()) {
			return Optional.empty();
		} else {
			return getBearingConfigByUrl(optBearingTypeUrl.get());
		}
	}

}
