/*
 * Data access for configuration items, the assets they link, configuration sets and the sorting
 * chains between assets, all reached through the inherited entity manager `em` and realm. Most
 * reads build a JPQL string and return a lazy `Stream` or `Optional`, while removals run JPQL bulk
 * deletes. `AssetQueryWrapper` lets callers of the asset-to-asset query choose, per side, between
 * no filter, an IS NULL filter and an equality filter, and the query text and its bound parameters
 * are chosen from the same checks. `removeAsset` walks an asset's children depth-first through the
 * tree service and deletes the items, attributes and recordings of each asset before returning
 * every asset it reached.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.AbstractConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetSortingConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetSortingHeadConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.ScalarParameterConfigurationItem;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.export.CopyActionAdapter;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.ScalarValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationDAO extends AbstractRealmDAO<AbstractConfigurationItem> {
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationDAO.class);
	
	/**
	 * Stays empty until `setCopyConfig` is called, and nothing in this class reads it besides the
	 * getter.
	 */
	private Optional<CopyConfig> optCopyConfig = Optional.empty();
	private static final String QUERY_PARAMETER_CONFIGSET = "configSet";
	private static final String QUERY_PARAMETER_CSET         = "cset";
	private static final String QUERY_PARAMETER_ASSET        = "asset";
	private static final String QUERY_PARAMETER_REALM        = "realm";
	private static final String QUERY_PARAMETER_PARENT       = "parent";
	private static final String QUERY_PARAMETER_SUBJECT      = "subject";
	private static final String QUERY_PARAMETER_SET          = "set";
	private static final String QUERY_PARAMETER_TYPE         = "type";
	private static final String QUERY_PARAMETER_URL          = "url";
	private static final String QUERY_PARAMETER_KEY          = "key";
	private static final String QUERY_PARAMETER_RELATION     = "relation";
	private static final String QUERY_PARAMETER_RELATIONS     = "relations";
	private static final String QUERY_PARAMETER_OBJECT       = "object";
	private static final String QUERY_PARAMETER_VERSION      = "version";
	private static final String QUERY_PARAMETER_NEXT         = "next";
	
	/**
	 * Looked up from the Spring context each time a DAO is constructed, so the context must
	 * already be running when a `ConfigurationDAO` is created.
	 */
	private final AssetEntityTreeService treeService = SpringContext.getBean(AssetEntityTreeService.class);
	
	public ConfigurationDAO(final CustomerManager realm) {
		super(realm);
	}
	
	public ConfigurationDAO(final CustomerManager realm,SelsavelEntityManager em) {
		super(realm,em);
	}

	public Optional<CopyConfig> getOptCopyConfig() {
		return optCopyConfig;
	}
	
	public <T extends AbstractConfigurationItem> List<T> getItems(final ConfigurationSet set, final Class<T> clazz, final PropertyValue relation) {
		// The FROM clause uses the class's fully qualified name, so the same query serves every
		// configuration item subclass the caller passes.
		TypedQuery<T> q = em.createQuery("SELECT item FROM "+ clazz.getName() +   " item where item.set=:set AND item.type=:type",clazz);
		q.setParameter(QUERY_PARAMETER_SET,set);
		q.setParameter(QUERY_PARAMETER_TYPE,relation);
		return q.getResultList();
	}
	
	public Optional<AssetEntity> getAsset(final String assetUrl) {
		TypedQuery<AssetEntity> q = em.createQuery("SELECT asset FROM AssetEntity asset where asset.url=:url AND asset.realm=:realm",AssetEntity.class);
		q.setParameter(QUERY_PARAMETER_URL,assetUrl);
		q.setParameter(QUERY_PARAMETER_REALM,realm);
		// `findAny` returns one match if several assets in the realm share the URL, and empty if
		// none do.
		return q.getResultStream().findAny();
	}
	
	public Stream<AssetEntity> streamAssets() {
		TypedQuery<AssetEntity> q = em.createQuery("SELECT asset FROM AssetEntity asset where asset.realm=:realm",AssetEntity.class);
		q.setParameter(QUERY_PARAMETER_REALM,realm);
		return q.getResultStream();
	}
	
	public Optional<ConfigurationSet> getLatestSet(final String key) {
		// The newest set is chosen by sorting on `utcDate` descending and keeping one row. An
		// empty result list becomes `Optional.empty()`.
		TypedQuery<ConfigurationSet> q =  em.createQuery("SELECT cset FROM ConfigurationSet cset WHERE cset.key=:key ORDER BY cset.utcDate DESC",ConfigurationSet.class);
		q.setParameter(QUERY_PARAMETER_KEY,key);
		q.setMaxResults(1);
		List<ConfigurationSet> list = q.getResultList();
		return list.isEmpty() ? Optional.empty() :  Optional.of(list.get(0));
	}
	
	public <T> Stream<ScalarValue<T>> getParameterValue(final ConfigurationSet set, final String assetUrl, final PropertyValue relation) {
		TypedQuery<ScalarParameterConfigurationItem> q = em.createQuery("SELECT item FROM ScalarParameterConfigurationItem item WHERE item.set=:cset and item.subjectAsset.url=:url AND item.type=:relation",ScalarParameterConfigurationItem.class);
		q.setParameter(QUERY_PARAMETER_CSET, set);
		q.setParameter(QUERY_PARAMETER_URL,assetUrl);
		q.setParameter(QUERY_PARAMETER_RELATION,relation);
		// The cast is unchecked, so a value whose real type differs from the caller's `T` only
		// fails with a ClassCastException where the caller uses it.
		return q.getResultStream().map(item -> {
			@SuppressWarnings("unchecked")
			ScalarValue<T> value = (ScalarValue<T>) item.getValue();
			return value;
		});
	}
	
	/**
	 * Describes one asset side of a query as one of three cases: `any()` leaves the side
	 * unfiltered, `none()` requires it to be null, and `require(asset)` requires that asset. Note
	 * that `require(null)` behaves like `none()`.
	 */
	public static final class AssetQueryWrapper {
		final AssetEntity asset;
		final boolean required;
		
		private AssetQueryWrapper(final AssetEntity asset) {
			this.asset = asset;
			required = true;
		}
		
		private AssetQueryWrapper() {
			required = false;
			this.asset = null;
		}
		
		public static final AssetQueryWrapper any() {
			return new AssetQueryWrapper();
		}
		
		public static final AssetQueryWrapper require(final AssetEntity asset) {
			return new AssetQueryWrapper(asset);
		}
		
		/**
		 * Throws NullPointerException for the `any()` and `none()` cases, so callers check
		 * `hasRequiredValue` first.
		 */
		public AssetEntity get() {
			Objects.requireNonNull(asset);
			return asset;
		}
		
		public boolean isRequired() {
			return required;
		}
		
		public boolean isSet() {
			return asset != null;
		}
		
		/**
		 * True only for `require` with a non-null asset, which is exactly when the query has a
		 * named parameter for this side that must be bound.
		 */
		public boolean hasRequiredValue() {
			return required && asset != null;
		}

		/**
		 * Unlike `any()`, this sets `required` to true with no asset, so the query adds an IS NULL
		 * condition instead of dropping the filter.
		 */
		public static AssetQueryWrapper none() {
			return new AssetQueryWrapper(null);
		}
	}
	
	public Stream<AssetToAssetConfigurationItem> getAssetToAssetItems(final ConfigurationSet set,final AssetQueryWrapper subjectAsset, 
			final PropertyValue relation, final AssetQueryWrapper objectAsset) {
		// Both wrappers must be non-null. The call then moves the single relation to the end to
		// reach the varargs overload.
		Objects.requireNonNull(subjectAsset);
		Objects.requireNonNull(objectAsset);
		return getAssetToAssetItems(set, subjectAsset, objectAsset, relation);
	}
	
	public Stream<AssetToAssetConfigurationItem> getAssetToAssetItems(final ConfigurationSet set,final AssetQueryWrapper subjectAsset, final AssetQueryWrapper objectAsset, 
			final PropertyValue... relations) {
		String subjectClause = "";
		String objectClause = "";
		// For example, `any()` adds no clause, `none()` adds IS NULL, and `require(a)` adds
		// `=:subject`. The matching `setParameter` below is guarded by `hasRequiredValue`, so a
		// named parameter is bound only when it is in the query text.
		if (subjectAsset.isRequired()) {
			if (subjectAsset.isSet()) {
				subjectClause = " AND item.subjectAsset=:"+QUERY_PARAMETER_SUBJECT;
			} else {
				subjectClause = " AND item.subjectAsset IS NULL";
			}
		}
		if (objectAsset.isRequired()) {
			if (objectAsset.isSet()) {
				objectClause = " AND item.objectAsset=:"+QUERY_PARAMETER_OBJECT;
			} else {
				objectClause = " AND item.objectAsset IS NULL";
			}
		}
		// A null set selects items that belong to no configuration set, instead of binding null,
		// since an equality test against null matches no rows.
		String setClause = "item.set IS NULL";
		if (set != null) {
			setClause = "item.set=:"+QUERY_PARAMETER_CSET;
		}
		TypedQuery<AssetToAssetConfigurationItem> q = em.createQuery("SELECT item FROM AssetToAssetConfigurationItem item WHERE "
				+ setClause
				+ " AND item."+QUERY_PARAMETER_TYPE+" IN :"+QUERY_PARAMETER_RELATIONS+subjectClause+objectClause
			,AssetToAssetConfigurationItem.class);
		if (subjectAsset.hasRequiredValue()) {
			q.setParameter(QUERY_PARAMETER_SUBJECT,subjectAsset.get());
		}
		if (objectAsset.hasRequiredValue()) {
			q.setParameter(QUERY_PARAMETER_OBJECT,objectAsset.get());
		}
		// Every relation passed becomes one element of the IN list.
		q.setParameter(QUERY_PARAMETER_RELATIONS, Arrays.asList(relations));
		if (set != null) {
			q.setParameter(QUERY_PARAMETER_CSET, set);
		}
		return q.getResultStream();
	}
	
	/**
	 * Deletes in two bulk statements within one configuration set. Asset-to-asset items go if the
	 * asset is either their subject or their object, and scalar items go only where the asset is
	 * the subject.
	 */
	public void removeItems(final AssetEntity asset,final ConfigurationSet configSet) {
		//remove all asset to asset config items
		Query qAssetToAsset = em.createQuery("DELETE FROM AssetToAssetConfigurationItem item WHERE item.set=:"+QUERY_PARAMETER_CONFIGSET
				+" AND (item.subjectAsset=:"+QUERY_PARAMETER_ASSET
				+" OR item.objectAsset=:"+QUERY_PARAMETER_ASSET+")");
		// The same named parameter appears twice in the statement and is bound once here.
		qAssetToAsset.setParameter(QUERY_PARAMETER_ASSET,asset);
		qAssetToAsset.setParameter(QUERY_PARAMETER_CONFIGSET,configSet);
		qAssetToAsset.executeUpdate();
		//remove all asset to scalar config items
		Query qAssetToScalar = em.createQuery("DELETE FROM ScalarParameterConfigurationItem item WHERE "
				+ " item.set=:"+QUERY_PARAMETER_CONFIGSET+" AND item.subjectAsset=:"+QUERY_PARAMETER_ASSET);
		qAssetToScalar.setParameter(QUERY_PARAMETER_ASSET,asset);
		qAssetToScalar.setParameter(QUERY_PARAMETER_CONFIGSET,configSet);
		qAssetToScalar.executeUpdate();
	}
	
	/**
	 * Returns 0 without deleting when the set's id is not found. Otherwise it returns the total
	 * rows deleted from both item tables, for example 3 asset-to-asset items plus 2 scalar items
	 * gives 5.
	 */
	public int removeAllItems(final ConfigurationSet set) {
		Optional<ConfigurationSet> optCs = getByIdIfExists(ConfigurationSet.class, set.getId());
		if (!optCs.isPresent()) {
			return 0;
		}
		Query q = em.createQuery("DELETE FROM AssetToAssetConfigurationItem item WHERE item.set=:cset");
		q.setParameter("cset", set);
		int a2a = q.executeUpdate();
		q = em.createQuery("DELETE FROM ScalarParameterConfigurationItem item WHERE item.set=:cset");
		q.setParameter("cset", set);
		return a2a+q.executeUpdate();
	}
	
	public boolean removeConfiguration(final ConfigurationSet set) {
		Optional<ConfigurationSet> optCs = getByIdIfExists(ConfigurationSet.class, set.getId());
		if (!optCs.isPresent()) {
			return false;
		}
		// Removes the entity found by id, not the instance passed in, which may be detached.
		em.remove(optCs.get());
		return true;
	}
	
	public Optional<ConfigurationSet> getOptionalConfigurationSet(final CustomerManager realm, final String key, final String version) {
		TypedQuery<ConfigurationSet> q =  em.createQuery("SELECT cset FROM ConfigurationSet cset WHERE "
				+ "cset."+QUERY_PARAMETER_REALM+"=:realm AND cset."+QUERY_PARAMETER_KEY+"=:key AND cset."+QUERY_PARAMETER_VERSION+"=:version",ConfigurationSet.class);
		q.setParameter(QUERY_PARAMETER_REALM,realm);
		q.setParameter(QUERY_PARAMETER_KEY, key);
		q.setParameter(QUERY_PARAMETER_VERSION,version);
		// Realm, key and version together are expected to pick out at most one set, and only the
		// first row is fetched.
		q.setMaxResults(1);
		return q.getResultStream().findAny();
	}
	
	public Collection<AssetEntity> removeAsset(final AssetEntity assetIn , final CustomerProject project) {
		// The reloaded instance is used for the deletions and put into the result, so the returned
		// set holds the reloaded entities, not the caller's.
		AssetEntity asset = reload(assetIn);
		Set<AssetEntity> result = new HashSet<>();
		//remove all child assets
		Collection<AssetEntity> children = treeService.getPartAndLocationEntities(EntityId.of(project.getProjectConfiguration()), EntityId.of(assetIn));
		// Recursion runs before this asset's own data is deleted, so the deepest descendants are
		// cleared first. Collecting into a `HashSet` keeps each asset once even if it is reached
		// through more than one parent.
		children.forEach(child -> 
			result.addAll(removeAsset(child, project))
		);
		//delete configuration items
		removeItems(asset, project.getProjectConfiguration());
		//delete attributes
		AttributeDAO aDao = new AttributeDAO(realm,getEm());
		// The attribute and recording DAOs share this DAO's realm and entity manager, so their
		// deletes run in the same persistence context.
		aDao.removeAttributeValues(asset, project.getProjectConfiguration());
		//delete recordings
		RawDataDAO rDao = new RawDataDAO(realm,getEm());
		rDao.removeAssetRecordings(asset, project);
		result.add(asset);
		return result;
	}
	
	public Stream<AssetSortingHeadConfigurationItem> getSortingHeadForParent(final ConfigurationSet set, final AssetEntity parent) {
		String qlString = "SELECT item FROM "+AssetSortingHeadConfigurationItem.class.getSimpleName()+" item WHERE item."+QUERY_PARAMETER_SET+"=:set";
		TypedQuery<AssetSortingHeadConfigurationItem> q;
		// A null parent selects head items with no subject asset, meaning the top level. An
		// equality test against null would match no rows, so IS NULL is used.
		if (parent != null) {
			qlString += " AND item.subjectAsset=:"+QUERY_PARAMETER_PARENT;
			q = em.createQuery(qlString,AssetSortingHeadConfigurationItem.class);
			q.setParameter(QUERY_PARAMETER_PARENT,parent);
		} else {
			qlString += " AND item.subjectAsset IS NULL";
			q = em.createQuery(qlString,AssetSortingHeadConfigurationItem.class);
		}
		q.setParameter(QUERY_PARAMETER_SET,set);
		return q.getResultStream();
	}

	/**
	 * <p>Retrieves all relations from parent to subject.
	 */
	public Stream<AssetSortingConfigurationItem> getAllSortingItemsForParent(final ConfigurationSet set, final AssetEntity parent) {
		// Matches on `parentAsset` only, so it returns every sorting item under the parent,
		// whatever its subject.
		final TypedQuery<AssetSortingConfigurationItem> q = em.createQuery(
				"SELECT item FROM "+AssetSortingConfigurationItem.class.getSimpleName()+" item "
				+ "WHERE item."+QUERY_PARAMETER_SET+"=:set AND item.parentAsset=:parent",AssetSortingConfigurationItem.class);
		q.setParameter(QUERY_PARAMETER_SET,set);
		q.setParameter(QUERY_PARAMETER_PARENT,parent);
		return q.getResultStream();
	}
	
	public Stream<AssetSortingConfigurationItem> getSortingItemForSubject(final ConfigurationSet set, final AssetEntity subject, final AssetEntity parent) {
		final TypedQuery<AssetSortingConfigurationItem> q = em.createQuery(
				"SELECT item FROM "+AssetSortingConfigurationItem.class.getSimpleName()+" item "
				+ "WHERE item."+QUERY_PARAMETER_SET+"=:set AND item.parentAsset=:parent AND item.subjectAsset=:"+QUERY_PARAMETER_SUBJECT,AssetSortingConfigurationItem.class);
		q.setParameter(QUERY_PARAMETER_SET,set);
		q.setParameter(QUERY_PARAMETER_PARENT,parent);
		q.setParameter(QUERY_PARAMETER_SUBJECT,subject);
		return q.getResultStream();
	}
	
	/**
	 * Finds the item whose `nextItem` points to the given item, which is its predecessor in the
	 * parent's sorting chain.
	 */
	public Stream<AssetSortingConfigurationItem> getSortingItemForNext(final ConfigurationSet set, final AssetSortingConfigurationItem next, final AssetEntity parent) {
		final TypedQuery<AssetSortingConfigurationItem> q = em.createQuery(
				"SELECT item FROM "+AssetSortingConfigurationItem.class.getSimpleName()+" item "
				+ "WHERE item."+QUERY_PARAMETER_SET+"=:set AND item.parentAsset=:parent AND item.nextItem=:"+QUERY_PARAMETER_NEXT
				,AssetSortingConfigurationItem.class);
		q.setParameter(QUERY_PARAMETER_SET,set);
		q.setParameter(QUERY_PARAMETER_PARENT,parent);
		q.setParameter(QUERY_PARAMETER_NEXT,next);
		return q.getResultStream();
	}
	
	/**
	 * Both sets default to immutable empty sets, and the getters return read-only views rather
	 * than the sets themselves.
	 */
	public static class CopyConfig {
		Set<String>                  attributeSet = Collections.emptySet();
		Set<CopyActionAdapter<?>>   adapters     = Collections.emptySet();

		public Set<CopyActionAdapter<?>> getAdapters() {
			return Collections.unmodifiableSet(adapters);
		}

		public Set<String> getAttributeSet() {
			return Collections.unmodifiableSet(attributeSet);
		}
	}

	public Stream<AssetToAssetConfigurationItem> getAllAssetToAssetItems(final ConfigurationSet set, final PropertyValue... relation) {
		Objects.requireNonNull(set);
		String typeClause = "";
		// With no relations given, the type filter is left out and every asset-to-asset item of
		// the set is returned. The parameter is bound only when the clause exists.
		if (relation.length > 0) {
			typeClause = " AND item."+QUERY_PARAMETER_TYPE+" in :"+QUERY_PARAMETER_TYPE;
		}
		TypedQuery<AssetToAssetConfigurationItem> q = em.createQuery("SELECT item FROM AssetToAssetConfigurationItem item WHERE item.set=:cset "
				+typeClause
			,AssetToAssetConfigurationItem.class);
		q.setParameter(QUERY_PARAMETER_CSET, set);
		if (relation.length > 0) {
			q.setParameter(QUERY_PARAMETER_TYPE, Arrays.asList(relation));
		}
		return q.getResultStream();
	}
	
	public void setCopyConfig(final CopyConfig copyConfig) {
		// `Optional.of` throws NullPointerException for a null argument.
		this.optCopyConfig = Optional.of(copyConfig);
	}

	/**
	 * Unlike the two-argument `removeItems`, a null subject or object here means "only items whose
	 * side is null", not "any". Only asset-to-asset items of the single given relation are
	 * deleted.
	 */
	public void removeItems(final AssetEntity subject, final PropertyValue relation, final AssetEntity object, final ConfigurationSet configSet) {
		String subjectClause = subject != null ? "item.subjectAsset=:"+QUERY_PARAMETER_SUBJECT : "item.subjectAsset IS NULL";
		String objectClause = object != null ? "item.objectAsset=:"+QUERY_PARAMETER_OBJECT : "item.objectAsset IS NULL";
		//remove all matching asset to asset config items
		Query qAssetToAsset = em.createQuery("DELETE FROM AssetToAssetConfigurationItem item WHERE item.set=:"+QUERY_PARAMETER_CONFIGSET
				+ "  AND " + subjectClause
				+ " AND " + objectClause
				+ " AND item."+QUERY_PARAMETER_TYPE +"=:" + QUERY_PARAMETER_RELATION);
		qAssetToAsset.setParameter(QUERY_PARAMETER_RELATION,relation);
		qAssetToAsset.setParameter(QUERY_PARAMETER_CONFIGSET,configSet);
		if (subject != null) {
			qAssetToAsset.setParameter(QUERY_PARAMETER_SUBJECT,subject);
		}
		if (object != null) {
			qAssetToAsset.setParameter(QUERY_PARAMETER_OBJECT,object);
		}
		qAssetToAsset.executeUpdate();
	}
}
