/*
 * Reads and writes attribute values attached to any persisted entity, scoped to the realm held by
 * the DAO. Attribute definitions are AttributeEntity rows looked up by URL within the realm. Each
 * value is stored in a value entity chosen by its StorageClass, and an
 * AttributeValueAssertionEntity links that value to a parent (by class and id) and a configuration
 * set. Queries build JPQL by inserting the value entity's simple name, and ENTITY storage adds a
 * join to the referenced entity's table. Setting a value first removes the old links, while
 * templates copy a configured set of values from an asset into a TemplateEntity and back.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.attributes.Attributes.CoreAttribute;
import de.selsavel.server.data.attributes.Attributes.StorageClass;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.attributes.RegisteredAttributeWrapper;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO.CopyConfig;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.TemplateEntity;
import de.selsavel.server.data.mass.jpa.entities.assertions.AttributeValueAssertionEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AbstractAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeTranslationEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.EntityAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.StringAttributeValueEntity;
import de.selsavel.server.export.CopyActionAdapter;
import de.selsavel.tools.FileTools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO for {@link AttributeEntity}s.
 */
public class AttributeDAO extends AbstractRealmDAO<AbstractAttributeValueEntity> {

	private static final Logger logger = LoggerFactory.getLogger(AttributeDAO.class);

	/**
	 * Copy configuration used by createTemplate and applyTemplate; while empty, both load it from
	 * the bundled /export/copyConfig.json resource on each call, and setCopyConfig replaces it.
	 */
	private Optional<CopyConfig> optCopyConfig = Optional.empty();

	public AttributeDAO(CustomerManager realm, SelsavelEntityManager em) {
		super(realm, em);
	}

	public AttributeDAO(CustomerManager realm) {
		super(realm);
	}

	/**
	 * Matches on the locale's language code only, so Locale.GERMANY and Locale.GERMAN find the
	 * same translation row; if several rows match, findAny returns one of them.
	 */
	public final Optional<String> getAttributeName(AttributeEntity attr, Locale locale) {
		Objects.requireNonNull(attr);
		Objects.requireNonNull(locale);
		final TypedQuery<String> q = em.createQuery(
				"SELECT e.name FROM AttributeTranslationEntity e where e.attribute=:attribute AND e.langCode=:langCode",
				String.class);
		q.setParameter("attribute", attr);
		q.setParameter("langCode", locale.getLanguage());
		return q.getResultStream().findAny();
	}

	/**
	 * Same lookup as getAttributeName, but returns the translation entity itself so setTranslation
	 * can change it in place.
	 */
	public final Optional<AttributeTranslationEntity> getTranslation(AttributeEntity attr, Locale locale) {
		Objects.requireNonNull(attr);
		Objects.requireNonNull(locale);
		final TypedQuery<AttributeTranslationEntity> q = em.createQuery(
				"SELECT e FROM AttributeTranslationEntity e where e.attribute=:attribute AND e.langCode=:langCode",
				AttributeTranslationEntity.class);
		q.setParameter("attribute", attr);
		q.setParameter("langCode", locale.getLanguage());
		return q.getResultStream().findAny();
	}

	/**
	 * Only the attribute's URL is used; the realm filter is applied by getAttribute(String).
	 */
	public final Optional<AttributeEntity> getAttribute(RegisteredAttribute attr) {
		Objects.requireNonNull(attr);
		return getAttribute(attr.getUrl());
	}

	/**
	 * Filters by the DAO's realm as well as the URL, so an attribute with the same URL in another
	 * realm is not returned.
	 */
	public final Optional<AttributeEntity> getAttribute(String url) {
		Objects.requireNonNull(url);
		final TypedQuery<AttributeEntity> q = em
				.createQuery("SELECT attr FROM AttributeEntity attr WHERE attr.url=:url AND attr.realm=:realm",
						AttributeEntity.class);
		q.setParameter("url", url);
		q.setParameter("realm", realm);
		return q.getResultStream().findAny();
	}

	public final Stream<AttributeEntity> getAllAttributes() {
		final TypedQuery<AttributeEntity> q = em
				.createQuery("SELECT attr FROM AttributeEntity attr WHERE attr.realm=:realm", AttributeEntity.class);
		q.setParameter("realm", realm);
		return q.getResultStream();
	}

	/**
	 * Updates the name of an existing translation for the locale's language, which becomes part of
	 * the managed entity's state; otherwise a new translation entity is persisted.
	 */
	public void setTranslation(AttributeEntity attr, Locale locale, String value) {
		Objects.requireNonNull(attr);
		Objects.requireNonNull(locale);
		Objects.requireNonNull(value);
		final Optional<AttributeTranslationEntity> optTranslated = getTranslation(attr, locale);
		if (optTranslated.isPresent()) {
			optTranslated.get().setName(value);
		} else {
			final AttributeTranslationEntity tDe = new AttributeTranslationEntity(attr, locale, value);
			getEm().persist(tDe);
		}
	}

	/**
	 * Passing a String selects the string storage class in getValueByValue, which matches the
	 * StringAttributeValueEntity return type.
	 */
	public Optional<StringAttributeValueEntity> getValueByText(AttributeEntity attribute, String value) {
		return getValueByValue(attribute, value);
	}

	/**
	 * The storage class comes from the runtime class of value, and its value entity's simple name
	 * becomes the queried entity. setMaxResults(1) means at most one value entity is returned even
	 * when several store the same value for this attribute.
	 */
	public <T extends AbstractAttributeValueEntity, V> Optional<T> getValueByValue(AttributeEntity attribute, V value) {
		Objects.requireNonNull(attribute);
		final Attributes.StorageClass sClazz = Attributes.StorageClass.forClass(value.getClass());
		final TypedQuery<T> q = em.createQuery(
				"SELECT save FROM " + sClazz.getValueClass().getSimpleName()
						+ " save where save.attribute=:attribute AND save.value=:value",
				(Class<T>) sClazz.getValueClass());
		q.setParameter("attribute", attribute);
		q.setParameter("value", value);
		q.setMaxResults(1);
		return q.getResultStream().findAny();
	}

	/**
	 * True when at least one link from this parent, in this configuration set, points to a value
	 * of the attribute. The value table comes from the attribute's data type, and the parent is
	 * matched by its class and id.
	 */
	public boolean hasAttachment(AbstractEntity parent, ConfigurationSet configSet, AttributeEntity attribute) {
		Objects.requireNonNull(parent);
		Objects.requireNonNull(attribute);
		final StorageClass storageClass = Attributes.StorageClass.forClass(attribute.getDataType());
		final String tableName = storageClass.getValueClass().getSimpleName();
		final TypedQuery<Long> q = em
				.createQuery(
						"SELECT aave.id FROM AttributeValueAssertionEntity aave  "
								+ "INNER JOIN " + tableName + " valu ON aave.valueId=valu.id "
								+ "where aave.parentClass=:parentClass "
								+ " AND aave.parentId=:parentId "
								+ " AND valu.attribute=:attribute "
								+ "AND aave.configurationSet=:configurationSet "
								+ "AND aave.storageClass=:storageClass"
								, Long.class);
		q.setParameter("parentId", parent.getId());
		q.setParameter("parentClass", parent.getClass());
		q.setParameter("storageClass", storageClass);
		q.setParameter("attribute", attribute);
		q.setParameter("configurationSet", configSet);
		q.setMaxResults(1);
		return q.getResultStream().findAny().isPresent();
	}

	/**
	 * Wraps the entity's URL and data type so the realm-scoped, URL-based overload does the work
	 * and its persistence and result-class checks apply.
	 */
	public <V> Stream<V> getAttributeValues(AbstractEntity parent, ConfigurationSet configSet, AttributeEntity attr,
			Class<V> resultClass) {
		return getAttributeValues(parent, configSet, new RegisteredAttributeWrapper(attr.getUrl(), attr.getDataType()),
				resultClass);
	}

	/**
	 * Returns the value entities instead of raw values. For ENTITY storage each row holds the
	 * value entity and the referenced entity, and the referenced entity is set onto the value
	 * entity before it is returned. Other storage classes return one value entity per row.
	 */
	public <V extends AbstractAttributeValueEntity> Stream<V> getAttributeValueEntities(AbstractEntity parent, ConfigurationSet configSet,
			AttributeEntity attr,
			Class<V> resultClass) {
		Objects.requireNonNull(attr);
		Objects.requireNonNull(parent);
		final StorageClass storageClass = Attributes.StorageClass.forClass(attr.getDataType());
		final String tableName = storageClass.getValueClass().getSimpleName();
		String entityJoin = "";
		String select = "valu";
		if (storageClass == StorageClass.ENTITY) {
			// additional table join
			entityJoin = " JOIN " + attr.getDataType().getSimpleName() + " entVal ON entVal.id=valu.valueId ";
			select += ", entVal";
		}
		final Query q = em
				.createQuery(
						"SELECT " + select + " FROM AttributeValueAssertionEntity aave "
								+ " INNER JOIN " + tableName + " valu ON aave.valueId=valu.id" + entityJoin
								+ " WHERE valu.attribute=:attribute "
								+ "AND aave.parentClass=:parentClass "
								+ "AND aave.parentId=:parentId "
								+ "AND aave.configurationSet=:configurationSet "
								+ "AND aave.storageClass=:storageClass");
		q.setParameter("attribute", attr);
		q.setParameter("parentId", parent.getId());
		q.setParameter("parentClass", parent.getClass());
		q.setParameter("storageClass", storageClass);
		q.setParameter("configurationSet", configSet);

		final Stream<V> result = q.getResultStream()
				.map(value -> {
					if (storageClass == StorageClass.ENTITY) {
						@SuppressWarnings("unchecked")
						final EntityAttributeValueEntity<AbstractEntity> eVal = (EntityAttributeValueEntity<AbstractEntity>) ((Object[]) value)[0];
						// otherwise value is not loaded 
						eVal.setValue((AbstractEntity) ((Object[]) value)[1]);
						return (V) eVal;
					}
					// we can cast here safely!
					return (V) value;
				});
		return result;
	}

	/**
	 * Throws IllegalArgumentException when resultClass is not assignable to the storage class's
	 * data type, so asking for Long results from a String attribute fails before any query runs.
	 * Returns the value entity name used in the JPQL.
	 */
	private String verifyStorageClass(Class<?> resultClass, StorageClass storageClass) {
		if (!storageClass.getDataType().isAssignableFrom(resultClass)) {
			throw new IllegalArgumentException(
					String.format("resultClass %s does not match %s", resultClass, storageClass.getDataType()));
		}
		return storageClass.getValueClass().getSimpleName();
	}

	/**
	 * Concatenates one stream per URL, in the order of attrs. URLs with no attribute in this realm
	 * are logged and skipped, and an empty collection gives an empty stream.
	 */
	public Stream<AbstractAttributeValueEntity> getAttributeValueEntities(AbstractEntity parent, ConfigurationSet configSet,
			Collection<String> attrs) {
		Objects.requireNonNull(parent);
		Stream<AbstractAttributeValueEntity> result = Stream.empty();

		for (String attributeUrl : attrs) {
			final Optional<AttributeEntity> optAttribute = getAttribute(attributeUrl);
			if (!optAttribute.isPresent()) {
				logger.error("unknown attribute: {}", attributeUrl);
				continue;
			}
			result = Stream.concat(result,
					getAttributeValueEntities(parent, configSet, optAttribute.get(), AbstractAttributeValueEntity.class));
		}
		return result;
	}

	/**
	 * Both the parent and the configuration set must already be persisted, otherwise
	 * IllegalArgumentException is thrown. The attribute is matched by URL and realm through the
	 * value's attribute. The query selects the raw value column, or for ENTITY storage the
	 * referenced entity itself.
	 */
	@SuppressWarnings("unchecked")
	public <V, VV extends AbstractAttributeValueEntity> Stream<V> getAttributeValues(AbstractEntity parent, ConfigurationSet configSet,
			RegisteredAttribute attrId, Class<V> resultClass) {
		Objects.requireNonNull(parent);
		Objects.requireNonNull(configSet);

		if (!parent.isPersistent()) {
			throw new IllegalArgumentException("parent not persisted before!");
		}
		
		if (!configSet.isPersistent()) {
			throw new IllegalArgumentException("configSet not persisted before!");
		}

		logger.debug("getAttributeValues parent={}, attr={}, resultClass={}", parent, attrId, resultClass);

		final StorageClass storageClass = Attributes.StorageClass.forClass(attrId.getValueClass());
		final String tableName = verifyStorageClass(resultClass, storageClass);

		logger.debug("\t...storageClass={}, table={}", storageClass, tableName);
		String entityJoin = "";
		String select = "valu.value";
		if (storageClass == StorageClass.ENTITY) {
			// additional table join
			entityJoin = " JOIN " + attrId.getValueClass().getSimpleName() + " entVal ON entVal.id=valu.valueId ";
			select = "entVal";
		}
		final TypedQuery<V> q = em
				.createQuery(
						"SELECT " + select + " FROM AttributeValueAssertionEntity aave  "
								+ "INNER JOIN " + tableName + " valu ON aave.valueId=valu.id "
								+ entityJoin
								+ "WHERE valu.attribute.url=:attributeUrl "
								+ "AND valu.attribute.realm=:realm "
								+ "AND aave.parentClass=:parentClass "
								+ "AND aave.parentId=:parentId "
								+ "AND aave.configurationSet=:configSet "
								+ "AND aave.storageClass=:storageClass"
								, resultClass);
		q.setParameter("parentId", parent.getId());
		q.setParameter("parentClass", parent.getClass());
		q.setParameter("attributeUrl", attrId.getUrl());
		q.setParameter("realm", realm);
		q.setParameter("storageClass", storageClass);
		q.setParameter("configSet", configSet);

		if (storageClass == StorageClass.BOOLEAN) {
			// booleans are stored as short values
			return q.getResultStream().map(value -> (V) Boolean.valueOf((Short) value != 0));
		}

		return q.getResultStream();
	}

	/**
	 * Uses the same filters as getAttributeValues but returns the link entities, not the values.
	 */
	public Stream<AttributeValueAssertionEntity> streamAssertValueIds(AbstractEntity parent, RegisteredAttribute attrId,
			ConfigurationSet configSet) {
		logger.debug("getAttributeValues: {}", attrId);
		Objects.requireNonNull(parent);

		final StorageClass storageClass = Attributes.StorageClass.forClass(attrId.getValueClass());
		final String tableName = storageClass.getValueClass().getSimpleName();
		final TypedQuery<AttributeValueAssertionEntity> q = em
				.createQuery("SELECT aave FROM AttributeValueAssertionEntity aave  "
						+ "INNER JOIN " + tableName + " valu ON aave.valueId=valu.id "
						+ "WHERE valu.attribute.url=:attributeUrl "
						+ "AND valu.attribute.realm=:realm "
						+ "AND aave.parentClass=:parentClass "
						+ "AND aave.parentId=:parentId "
						+ "AND aave.configurationSet=:configSet "
						+ "AND aave.storageClass=:storageClass"
						, AttributeValueAssertionEntity.class);
		q.setParameter("parentId", parent.getId());
		q.setParameter("parentClass", parent.getClass());
		q.setParameter("attributeUrl", attrId.getUrl());
		q.setParameter("realm", realm);
		q.setParameter("storageClass", storageClass);
		q.setParameter("configSet", configSet);

		return q.getResultStream();
	}

	/**
	 * 
	 * @param parents
	 * @param attribute
	 * @return List of Object[]: object[0]=value, object[1]=parentId, object[2] is the entity value (only set for ENTITY)
	 */
	@SuppressWarnings("unchecked")
	public <P extends AbstractEntity> List<Object[]> getAttributeValues(Collection<P> parents,
			ConfigurationSet configSet, AttributeEntity attribute, Class<P> parentClass) {
		logger.debug("getAttributeValues: {}", attribute);
		Objects.requireNonNull(parents);

		if (parents.isEmpty()) {
			// Returns before building the query, so no query with an empty IN list is issued.
			return Collections.emptyList();
		}

		final StorageClass storageClass = Attributes.StorageClass.forClass(attribute.getDataType());
		final String valueTableName = storageClass.getValueClass().getSimpleName();
		final String parentTableName = parentClass.getSimpleName();
		String entityJoin = "";
		String entitySelect = "";
		if (storageClass == StorageClass.ENTITY) {
			// additional table join
			entityJoin = " JOIN " + attribute.getDataType().getSimpleName() + " entVal ON entVal.id=valu.valueId ";
			entitySelect = ", entVal";
		}
		final TypedQuery<Object[]> q = em
				.createQuery("SELECT valu.value, parent.id " + entitySelect + " FROM AttributeValueAssertionEntity aave "
						+ "INNER JOIN " + valueTableName + " valu ON aave.valueId=valu.id "
						+ "INNER JOIN " + parentTableName + " parent ON aave.parentId=parent.id"
						+ entityJoin
						+ " WHERE parent.id IN :parentIds "
						+ "AND valu.attribute=:attribute "
						+ "AND aave.configurationSet=:configSet "
						+ "AND aave.storageClass=:storageClass"
						, Object[].class);
		q.setParameter("attribute", attribute);
		q.setParameter("parentIds", parents.stream().map(p -> p.getId()).collect(Collectors.toSet()));
		q.setParameter("storageClass", storageClass);
		q.setParameter("configSet", configSet);

		return q.getResultList();
	}

	public <P extends AbstractEntity> void updateAttributeValue(P parent, AttributeEntity attribute) {
		Objects.requireNonNull(parent);

	}

	/**
	 * A missing attribute is created with the registered URL, value class and this DAO's realm,
	 * then persisted in the current persistence context.
	 */
	public AttributeEntity getOrCreateAttribute(RegisteredAttribute attribute) {
		Objects.requireNonNull(attribute);

		return getAttribute(attribute).orElseGet(() -> {
			final AttributeEntity result = new AttributeEntity(attribute.getUrl(), attribute.getValueClass(), realm);
			em.persist(result);
			return result;
		});
	}

	/**
	 * Removes all attribute values with the given attribute and sets a new value.
	 * 
	 * @param <V>
	 * @param parent
	 * @param configSet
	 * @param attrId
	 * @param value
	 * @return the {@link AbstractAttributeValueEntity} instance
	 */
	public <V> AbstractAttributeValueEntity setAttributeValue(AbstractEntity parent, ConfigurationSet configSet, RegisteredAttribute attrId, V value) {
		Objects.requireNonNull(parent);
		Objects.requireNonNull(attrId);
		Objects.requireNonNull(value);
		Objects.requireNonNull(configSet);
		removeAttributeValues(parent, configSet, attrId);
		final AttributeEntity attribute = getOrCreateAttribute(attrId);
		// An unsaved entity value is saved first so the value entity can refer to a persisted
		// entity.
		if (value instanceof AbstractEntity) {
			if (!((AbstractEntity) value).isPersistent()) {
				save((AbstractEntity) value);
			}
		}
		final AbstractAttributeValueEntity valueEntity = Attributes.createValue(attribute, value);
		final AttributeValueAssertionEntity assertion = new AttributeValueAssertionEntity(parent, configSet, valueEntity);
		em.persist(valueEntity);
		em.persist(assertion);
		return valueEntity;
	}

	/**
	 * Each row gives, for one matching link, the number of links sharing its value id, the link id
	 * and the value id. For example, a value linked from both an asset and a template counts 2:
	 * only the asset's link is deleted and the value row stays. Returns the number of value rows
	 * deleted, not links, so that case returns 0.
	 */
	public int removeAttributeValues(AbstractEntity parent, ConfigurationSet configSet, RegisteredAttribute attrId) {
		Objects.requireNonNull(parent);
		Objects.requireNonNull(attrId);
		Objects.requireNonNull(configSet);
		final StorageClass storageClass = Attributes.StorageClass.forClass(attrId.getValueClass());
		final String tableName = storageClass.getValueClass().getSimpleName();
		final TypedQuery<Object[]> q = em.createQuery("SELECT COUNT(aave2) as aCount, aave.id, valu.id FROM AttributeValueAssertionEntity aave  "
				+ "INNER JOIN " + tableName + " valu ON aave.valueId=valu.id "
				+ "JOIN AttributeValueAssertionEntity aave2 ON aave2.valueId=aave.valueId  "
				+ "WHERE valu.attribute.url=:attributeUrl "
				+ " AND valu.attribute.realm=:realm"
				+ " AND aave.parentClass=:parentClass"
				+ " AND aave.configurationSet=:configSet"
				+ " AND aave.parentId=:parentId"
				+ " AND aave.storageClass=:storageClass"
				+ " GROUP BY aave.valueId, aave.storageClass, aave.id, valu.id"
				, Object[].class);
		q.setParameter("parentId", parent.getId());
		q.setParameter("parentClass", parent.getClass());
		q.setParameter("attributeUrl", attrId.getUrl());
		q.setParameter("realm", realm);
		q.setParameter("storageClass", storageClass);
		q.setParameter("configSet", configSet);

		final Set<Long> setAssertionsToDelete = new HashSet<Long>();
		final Set<Long> setValuesToDelete = new HashSet<Long>();
		q.getResultStream().forEach(row -> {
			// remove assoc
			setAssertionsToDelete.add((Long) row[1]);
			// A count below 2 means this link is the only one pointing to the value, so the value
			// can go with it.
			if ((Long) row[0] < 2) {
				// remove value
				setValuesToDelete.add((Long) row[2]);
			}
		});

		if (!setAssertionsToDelete.isEmpty()) {
			// These bulk deletes run through executeUpdate, so entities already loaded in the
			// persistence context are not updated by them.
			final Query qAave = em.createQuery("DELETE FROM AttributeValueAssertionEntity aave WHERE aave.id in :ids");
			qAave.setParameter("ids", setAssertionsToDelete);
			qAave.executeUpdate();
		}

		if (!setValuesToDelete.isEmpty()) {
			final Query qVals = em.createQuery("DELETE FROM " + tableName + " val WHERE val.id in :ids");
			qVals.setParameter("ids", setValuesToDelete);
			return qVals.executeUpdate();
		}

		return 0;
	}

	/**
	 * Takes any one value from getAttributeValues; when several exist, which one is returned is
	 * not fixed by the query.
	 */
	public <V> Optional<V> getAttributeValue(AbstractEntity parent,ConfigurationSet configSet,
			RegisteredAttribute attrId, Class<V> resultClas) {
		return getAttributeValues(parent, configSet, attrId, resultClas).findAny();
	}

	/**
	 * Ordered by recording date, newest first, and limited to max rows.
	 */
	private Stream<RecordingMetaDataEntity> getLatestAssetRecordings(AssetEntity asset, CustomerProject project, int max) {
		//latest first
		final TypedQuery<RecordingMetaDataEntity> q = em.createQuery(
				"SELECT rmd FROM RecordingMetaDataEntity rmd where rmd.asset=:asset AND rmd.project=:project ORDER by rmd.recordingDate DESC",
				RecordingMetaDataEntity.class);
		q.setParameter("asset", asset);
		q.setParameter("project", project);
		q.setMaxResults(max);
		return q.getResultStream();
	}

	/**
	 * Convenient way to extract the values of a certain set of attributes.
	 * 
	 * @param asset
	 * @param attrs
	 * @param max
	 * @param resultRecs a list that is used to receive the recordings used for the results
	 * @return
	 */
	public Map<String, Map<RecordingMetaDataEntity, Object>> getRecordingAttributeValues(AssetEntity asset,
			CustomerProject project, Collection<String> attrs, int max, List<RecordingMetaDataEntity> resultRecs) {
		Objects.requireNonNull(asset);
		Objects.requireNonNull(attrs);
		logger.debug("getAttributeValues: {}", attrs);

		final Map<String, Map<RecordingMetaDataEntity, Object>> mapResults = new HashMap<>();

		resultRecs.clear();
		final List<RecordingMetaDataEntity> allRecs = getLatestAssetRecordings(asset, project, max).collect(Collectors.toList());
		resultRecs.addAll(allRecs);
		// Keyed by recording id so the parent id column of each batch row can be mapped back to
		// its recording.
		final Map<Long, RecordingMetaDataEntity> mapRecs = allRecs.stream()
				.collect(Collectors.toMap(rmde -> rmde.getId(), rmde -> rmde));

		for (String attributeUrl : attrs) {
			if (attributeUrl.isEmpty()) {
				continue;
			}
			final Optional<AttributeEntity> optAttribute = getAttribute(attributeUrl);
			if (!optAttribute.isPresent()) {
				logger.error("unknown attribute: {}", attributeUrl);
				continue;
			}

			final Map<RecordingMetaDataEntity, Object> valueMap = new LinkedHashMap<>();
			mapResults.put(attributeUrl, valueMap);

			final List<Object[]> vals = getAttributeValues(allRecs, project.getProjectConfiguration(), optAttribute.get(), RecordingMetaDataEntity.class);
			for (Object[] result : vals) {
				// Column 1 of each row is the parent id and column 0 the value; if a recording has
				// a second value, the first is kept and the second only logged.
				final RecordingMetaDataEntity rec = mapRecs.get(result[1]);
				if (!valueMap.containsKey(rec)) {
					valueMap.put(rec, result[0]);
				} else {
					logger.error("the attribute {} on {} already exists!", attributeUrl, rec);
				}
			}

		}
		return mapResults;
	}

	/**
	 * Returns rows of recording and link value for the asset's recordings in the project that have
	 * a link to a value of one of the given URLs. Unlike getRecordingAttributeValues, no
	 * configuration set filter is applied.
	 */
	public Stream<Object[]> streamRecordingAttributeValues(AssetEntity asset, CustomerProject project,
			Collection<String> attrs) {
		Objects.requireNonNull(asset);
		Objects.requireNonNull(attrs);
		logger.debug("getAttributeValues: {}", attrs);

		final Query q = em.createQuery(
				"SELECT rmd, aave.value FROM RecordingMetaDataEntity rmd "
						+ "LEFT JOIN AttributeValueAssertionEntity aave ON aave.parentId=rmd.id "
						+ " where rmd.asset=:asset AND rmd.project=:project AND aave.parentClass=:parentClass AND aave.value.attribute.url IN :attributeUrls",
						Object[].class);
		q.setParameter("asset", asset);
		q.setParameter("project", project);
		q.setParameter("parentClass", RecordingMetaDataEntity.class);
		q.setParameter("attributeUrls", attrs);
		return q.getResultStream();
	}

	/**
	 * Finds all {@link StorageClass}es associated with this entity.
	 * @param parent
	 * @return
	 */
	public List<StorageClass> getStorageClassesOf(AbstractEntity parent) {
		Objects.requireNonNull(parent);
		final TypedQuery<StorageClass> q = em
				.createQuery(
						"SELECT DISTINCT aave.storageClass FROM AttributeValueAssertionEntity aave  "
								+ " WHERE aave.parentClass=:parentClass AND aave.parentId=:parentId",
								StorageClass.class);
		q.setParameter("parentId", parent.getId());
		q.setParameter("parentClass", parent.getClass());
		return q.getResultList();
	}

	/**
	 * Applies the shared-value rule of the single-attribute removal to every storage class. Link
	 * ids are gathered across all classes and deleted in one statement after the loop, while value
	 * rows are deleted per value table inside it. Returns the total number of value rows deleted.
	 */
	public int removeAttributeValues(AbstractEntity parent, ConfigurationSet configSet) {
		Objects.requireNonNull(parent);
		Objects.requireNonNull(configSet);
		int removedAttributeValues = 0;
		final Set<Long> setAssertionsToDelete = new HashSet<Long>();
		for (StorageClass storageClass : Attributes.StorageClass.values()) {
			final Set<Long> setValuesToDelete = new HashSet<Long>();
			final String tableName = storageClass.getValueClass().getSimpleName();
			final TypedQuery<Object[]> q = em.createQuery("SELECT COUNT(aave2) as aCount, aave.id, valu.id FROM AttributeValueAssertionEntity aave  "
					+ "INNER JOIN " + tableName + " valu ON aave.valueId=valu.id "
					+ "JOIN AttributeValueAssertionEntity aave2 ON aave2.valueId=aave.valueId  "
					+ "WHERE valu.attribute.realm=:realm"
					+ " AND aave.parentClass=:parentClass"
					+ " AND aave.configurationSet=:configSet"
					+ " AND aave.parentId=:parentId"
					+ " AND aave.storageClass=:storageClass"
					+ " GROUP BY aave.valueId, aave.storageClass, aave.id, valu.id"
					, Object[].class);
			q.setParameter("parentId", parent.getId());
			q.setParameter("parentClass", parent.getClass());
			q.setParameter("realm", realm);
			q.setParameter("storageClass", storageClass);
			q.setParameter("configSet", configSet);

			q.getResultStream().forEach(row -> {
				// remove assoc
				setAssertionsToDelete.add((Long) row[1]);
				if ((Long) row[0] < 2) {
					// remove value
					setValuesToDelete.add((Long) row[2]);
				}
			});

			if (setValuesToDelete.size() > 0) {

				final Query qVals = em.createQuery("DELETE FROM " + tableName + " val WHERE val.id in :ids");
				qVals.setParameter("ids", setValuesToDelete);
				removedAttributeValues += qVals.executeUpdate();

			}
		}
		if (setAssertionsToDelete.size() > 0) {
			final Query qAave = em.createQuery("DELETE FROM AttributeValueAssertionEntity aave WHERE aave.id in :ids");
			qAave.setParameter("ids", setAssertionsToDelete);
			qAave.executeUpdate();
		}
		return removedAttributeValues;
	}

	/**
	 * Empty when no attribute with this URL exists in the realm; otherwise its URL and data type
	 * are wrapped as a RegisteredAttribute.
	 */
	public Optional<RegisteredAttribute> toRegisteredAttribute(String url) {
		return getAttribute(url).map(ae -> new RegisteredAttributeWrapper(ae.getUrl(), ae.getDataType()));
	}

	/**
	 * Returns null without creating anything when the project already has a template with this
	 * name. Otherwise persists a new template and copies, from the asset in the project
	 * configuration, each configured attribute that exists and has a value, recording each copied
	 * attribute on the template. Adapters then supply their own computed values, creating their
	 * attribute if needed.
	 */
	public TemplateEntity createTemplate(CustomerProject project, String templateName, AssetEntity asset) {
		Objects.requireNonNull(project);
		// orElseGet reads the bundled resource only when no configuration was set.
		final CopyConfig copyConfig = optCopyConfig.orElseGet(() -> FileTools
				.loadConfigResource(getClass().getResourceAsStream("/export/copyConfig.json"), CopyConfig.class));
		if (getTemplates(project).anyMatch(template -> template.getName().equals(templateName))) {
			return null;
		}
		final TemplateEntity template = new TemplateEntity(project, templateName);
		getEm().persist(template);

		if (copyConfig.attributeSet != null) {
			for (String attrUrl : copyConfig.attributeSet) {
				final Optional<RegisteredAttribute> attrId = toRegisteredAttribute(attrUrl);
				if (!attrId.isPresent()) {
					continue;
				}
				final Optional<AttributeEntity> attrEntity = getAttribute(attrId.get());
				if (!attrEntity.isPresent()) {
					continue;
				}
				// set from source value
				final Optional<?> value = getAttributeValue(asset, project.getProjectConfiguration(), attrId.get(), attrId.get().getValueClass());
				if (value.isPresent()) {
					setAttributeValue(template, project.getProjectConfiguration(), attrId.get(), value.get());
					template.addAttribute(attrEntity.get());
				}
			}
		}
		if (copyConfig.adapters != null) {
			for (CopyActionAdapter<?> adapter : copyConfig.adapters) {
				final RegisteredAttribute attrId = adapter.getTemplateAttribute();
				final AttributeEntity attrEntity = getOrCreateAttribute(attrId);
				final Optional<?> value = adapter.getTemplateAttributeValue(asset, project.getProjectConfiguration());
				if (value.isPresent()) {
					setAttributeValue(template, project.getProjectConfiguration(), attrId, value.get());
					template.addAttribute(attrEntity);
				}
			}
		}
		return template;
	}

	/**
	 * Copies the template's values for the configured attributes onto the asset in the project
	 * configuration. Since setAttributeValue removes existing values first, each copied attribute
	 * overwrites the asset's value, and attributes the template lacks leave the asset unchanged.
	 * Each adapter then applies its own template value.
	 */
	public void applyTemplate(CustomerProject project, AssetEntity assetEntity, TemplateEntity templateEntity) {
		Objects.requireNonNull(project);
		Objects.requireNonNull(assetEntity);
		final CopyConfig copyConfig = optCopyConfig.orElse(FileTools
				.loadConfigResource(getClass().getResourceAsStream("/export/copyConfig.json"), CopyConfig.class));
		if (copyConfig.attributeSet != null) {
			for (String attrUrl : copyConfig.attributeSet) {
				final Optional<RegisteredAttribute> attrId = toRegisteredAttribute(attrUrl);
				if (!attrId.isPresent()) {
					continue;
				}
				final Optional<?> value = getAttributeValue(templateEntity, project.getProjectConfiguration(), attrId.get(), attrId.get().getValueClass());
				if (value.isPresent()) {
					setAttributeValue(assetEntity, project.getProjectConfiguration(), attrId.get(), value.get());
				}
			}
		}
		if (copyConfig.adapters != null) {
			for (CopyActionAdapter<?> adapter : copyConfig.adapters) {
				applyAdapterValue(adapter, project, assetEntity, templateEntity);
			}
		}
	}

	/**
	 * The type parameter ties the value read with the adapter's value class to the adapter that
	 * applies it. Nothing happens when the template has no value for the adapter's attribute;
	 * otherwise the adapter receives this DAO to write onto the asset.
	 */
	private <T> void applyAdapterValue(CopyActionAdapter<T> adapter, CustomerProject project, AssetEntity assetEntity,
			TemplateEntity templateEntity) {
		final Optional<T> templateValue = getAttributeValue(templateEntity, project.getProjectConfiguration(),
				adapter.getTemplateAttribute(), adapter.getTemplateValueClass());
		templateValue
				.ifPresent(val -> adapter.applyTemplateAttributeValue(val, assetEntity, this, project.getProjectConfiguration()));

	}

	/**
	 * Matches templates by project only.
	 */
	public Stream<TemplateEntity> getTemplates(CustomerProject project) {
		Objects.requireNonNull(project);
		final TypedQuery<TemplateEntity> q = em.createQuery("SELECT e FROM TemplateEntity e WHERE e.project=:project",
				TemplateEntity.class);
		q.setParameter("project", project);
		return q.getResultStream();
	}

	/**
	 * Reloads the template to get a managed instance, then in one transaction removes its
	 * attribute values for the project configuration before removing the template, so no links
	 * from the deleted template remain.
	 */
	public void deleteTemplate(TemplateEntity templateIn) {
		Objects.requireNonNull(templateIn);
		final TemplateEntity template = reload(templateIn);
		inTransaction(em -> {
			// delete attr values
			removeAttributeValues(template, template.getProject().getProjectConfiguration());
			getEm().remove(template);
		});
	}

	/**
	 * Marks a recording as disabled by storing 1L, replacing any earlier marker in the project
	 * configuration, inside its own transaction.
	 */
	public void setRecordingDisabled(CustomerProject project, RecordingMetaDataEntity recording) {
		Objects.requireNonNull(project);
		Objects.requireNonNull(recording);
		inTransaction(c -> {
			setAttributeValue(recording, project.getProjectConfiguration(), CoreAttribute.DisableRecording, 1L);
		});

	}

	public boolean isRecordingDisabled(CustomerProject project, RecordingMetaDataEntity recording) {
		Objects.requireNonNull(project);
		Objects.requireNonNull(recording);
		final Optional<Long> isDisabled = getAttributeValue(recording, project.getProjectConfiguration(), CoreAttribute.DisableRecording, Long.class);
		// Only a stored value of exactly 1 counts as disabled; a missing value or any other number
		// gives false.
		return isDisabled.isPresent() && isDisabled.get() == 1;
	}

	/**
	 * Overrides the bundled resource for later template calls; Optional.of throws
	 * NullPointerException when given null.
	 */
	public void setCopyConfig(CopyConfig copyConfig) {
		optCopyConfig = Optional.of(copyConfig);
	}

}
