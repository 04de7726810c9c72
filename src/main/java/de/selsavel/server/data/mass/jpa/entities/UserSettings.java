/*
 * Keeps per-user settings in a single JSON text column and gives typed access to them through
 * UserSettingsKey. The values live in a transient ValueStore map, which is built from jsonValues
 * on the first get or set, and each set writes the whole map back to JSON. Project, asset and
 * asset path are stored as id wrappers, and the getCurrent methods resolve them again through DAOs
 * opened per call. Instances made with only a user are read-only and make set throw
 * IllegalStateException, while the no-argument constructor gives a writable instance.
 */
package de.selsavel.server.data.mass.jpa.entities;

import static de.selsavel.server.data.mass.jpa.entities.UserSettings.UserSettingsKey.LAST_ASSET;
import static de.selsavel.server.data.mass.jpa.entities.UserSettings.UserSettingsKey.LAST_ASSET_PATH;
import static de.selsavel.server.data.mass.jpa.entities.UserSettings.UserSettingsKey.LAST_PROJECT;
import static de.selsavel.server.data.mass.jpa.entities.UserSettings.UserSettingsKey.LAST_REALM;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
public class UserSettings extends AbstractEntity {

	private static final Logger logger = LoggerFactory.getLogger(UserSettings.class);

	/**
	 * Each key carries the class Gson parses its stored value into. The JSON property name is the
	 * constant name, so renaming a constant drops the values stored under the old name.
	 */
	public static enum UserSettingsKey {
		LAST_PROJECT(ProjectWrapper.class), //
		@Deprecated
		LAST_REALM(Long.class), //
		LAST_ROUTE_ID(Long.class), //
		LAST_ASSET(AssetWrapper.class),//
		LAST_FILTER_STATE(Boolean.class), //
		LAST_APP_LAYOUT(String.class), //
		LAST_ASSET_PATH(AssetPath.class);//

		private Class<?> clazz;

		private UserSettingsKey(Class<?> clazz) {
			this.clazz = clazz;
		}

		/**
		 * Returns empty for a name not in the enum, which lets reloadStore skip such entries.
		 */
		public static Optional<UserSettingsKey> findByKey(String key) {
			return Stream.of(values()).filter(value -> value.name().equals(key)).findAny();
		}

	}

	private static ThreadLocal<Gson> gson = new ThreadLocal<Gson>() {
		protected Gson initialValue() {
			return new GsonBuilder().create();
		};
	};
	@OneToOne
	private SelsavelUser user;

	/**
	 * Not persisted; stays null until validateStore fills it from jsonValues.
	 */
	@Transient
	private ValueStore valueStore;

	@Lob
	private String jsonValues;

	/**
	 * Not persisted, so an instance JPA loads gets the value set by the constructor JPA uses.
	 */
	@Transient
	private boolean readOnly;

	@SuppressWarnings("unused")
	private static class AssetWrapper {

		/**
		 * A null asset keeps both ids at 0, which later resolves to a realm lookup for id 0.
		 */
		public AssetWrapper(AssetEntity asset) {
			if (asset != null) {
				assetId = asset.getId();
				assetRealmId = asset.getRealm().getId();
			}
		}

		long assetId = 0;
		long assetRealmId = 0;
	}

	private static class AssetPath {
		/**
		 * Logs the path as (assetId,realmId) pairs; a null path leaves the list empty.
		 */
		public AssetPath(List<AssetEntity> path) {
			List<AssetWrapper> awPath = new ArrayList<>();
			String pathStr = "(assetId,realmId) :: ";
			if (path != null) {
				for (var asset : path) {
					AssetWrapper aw = new AssetWrapper(asset);
					pathStr += " -> (" + aw.assetId + "," + aw.assetRealmId + ")";
					awPath.add(aw);
				}
			}
			logger.debug("AssetPath {}", pathStr);
			if (path != null) {
				this.path = awPath;
			}
		}

		List<AssetWrapper> path = new ArrayList<>();
	}

	private static class ValueStore extends LinkedHashMap<UserSettingsKey, Object> {
		private static final long serialVersionUID = 3820272544676866132L;
	}

	/**
	 * A user-only instance is read-only.
	 */
	public UserSettings(SelsavelUser user) {
		this(user, true);
	}

	public UserSettings() {
		this.readOnly = false;
		this.valueStore = null;
	}

	/**
	 * valueStore is left null here and is filled on first access.
	 */
	public UserSettings(SelsavelUser user, boolean readOnly) {
		this.user = user;
		this.readOnly = readOnly;

	}

	public <T> T get(UserSettingsKey key) {
		return get(key, null);
	}

	@Deprecated(forRemoval = true, since = "2021-05-26")
	public CustomerProject getCurrentProject() {
		ProjectWrapper projectWrapper = get(LAST_PROJECT);
		CustomerProject result = null;
		if (projectWrapper != null) {
			CustomerManagerDAO realmDao = new CustomerManagerDAO();
			CustomerManager realm = realmDao
					.getById(projectWrapper.getProjectRealmId(), CustomerManager.class);
			CustomerProjectDAO pDao = new CustomerProjectDAO(realm);
			result = pDao.getById(CustomerProject.class, projectWrapper.getProjectId());
			pDao.close();
			realmDao.close();
		}
		return result;
	}

	/**
	 * Empty when no asset is stored, when its realm is not found, or when the asset no longer
	 * exists.
	 */
	public Optional<AssetEntity> getCurrentAsset() {

		AssetWrapper wrapper = get(UserSettingsKey.LAST_ASSET);
		AssetEntity result = null;
		if (wrapper != null) {
			CustomerManagerDAO realmDao = new CustomerManagerDAO();
			CustomerManager realm = realmDao
					.getById(wrapper.assetRealmId, CustomerManager.class);
			if (realm != null) {
				try (ConfigurationDAO dao = new ConfigurationDAO(realm)) {
					result = dao.getByIdIfExists(AssetEntity.class, wrapper.assetId).orElse(null);

				}
			}
			realmDao.close();
		}
		return Optional.ofNullable(result);

	}

	/**
	 * A missing asset adds null, but a missing realm skips that element. For example, a stored
	 * path of three whose second realm is gone gives a two-element list.
	 */
	public Optional<List<AssetEntity>> getCurrentAssetPath() {
		AssetPath awPath = get(UserSettingsKey.LAST_ASSET_PATH);
		List<AssetEntity> resultPath = null;
		if (awPath != null) {
			resultPath = new ArrayList<>();
			for (var aw : awPath.path) {
				CustomerManagerDAO realmDao = new CustomerManagerDAO();
				CustomerManager realm = realmDao
						.getById(aw.assetRealmId, CustomerManager.class);
				if (realm != null) {
					try (ConfigurationDAO dao = new ConfigurationDAO(realm)) {
						resultPath.add(dao.getByIdIfExists(AssetEntity.class, aw.assetId)
								.orElse(null));

					}
				}
				realmDao.close();
			}

		}
		return Optional.ofNullable(resultPath);
	}

	public void setCurrentProject(CustomerProject project) {
		set(LAST_PROJECT, new ProjectWrapper(project));
	}

	/**
	 * The read-only check comes first. The whole map is then re-serialized, so jsonValues always
	 * holds every loaded key.
	 */
	public void set(UserSettingsKey key, Object value) {
		if (readOnly) {
			throw new IllegalStateException();
		}
		validateStore();
		valueStore.put(key, value);
		jsonValues = gson.get().toJson(valueStore);
	}

	private void validateStore() {
		if (this.valueStore == null) {
			reloadStore();
		}
	}

	/**
	 * JSON keys unknown to the enum are dropped, and they disappear from jsonValues at the next
	 * set.
	 */
	private void reloadStore() {
		this.valueStore = new ValueStore();
		if (jsonValues != null) {
			JsonElement root = gson.get().fromJson(jsonValues, JsonElement.class);
			if (root.isJsonObject()) {

				for (var entry : root.getAsJsonObject().entrySet()) {
					UserSettingsKey.findByKey(entry.getKey()).ifPresent(key -> {
						valueStore.put(key,
								gson.get().fromJson(entry.getValue(), key.clazz));
					});
				}
			}
		}
	}

	/**
	 * A null realm is stored as 0, which getCurrentCustomerManager treats as no realm.
	 */
	public void setCurrentRealm(CustomerManager realm) {
		set(LAST_REALM, realm != null ? realm.getId() : 0L);
	}

	@Deprecated
	public CustomerManager getCurrentCustomerManager() {
		Long customermanagerId = get(LAST_REALM);
		CustomerManager result = null;
		if (customermanagerId != null && customermanagerId > 0) {
			CustomerManagerDAO realmDao = new CustomerManagerDAO();
			result = realmDao.getById(customermanagerId, CustomerManager.class);
			realmDao.close();
		}
		return result;
	}

	/**
	 * The default is returned only when the key is absent; a key stored with null returns null.
	 * The unchecked cast moves a type mismatch to the caller as ClassCastException.
	 */
	public <T> T get(UserSettingsKey key, T defaultValue) {
		Objects.requireNonNull(key, "Settings key must not be null");
		validateStore();
		if (!valueStore.containsKey(key)) {
			return defaultValue;
		}
		return (T) valueStore.get(key);
	}

	/**
	 * One-way: no method clears the flag again.
	 */
	public UserSettings setReadOnly() {
		this.readOnly = true;
		return this;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public UserSettings setCurrentAsset(AssetEntity asset) {

		set(LAST_ASSET, new AssetWrapper(asset));
		return this;
	}

	public UserSettings setCurrentAssetPath(List<AssetEntity> assetPath) {

		set(LAST_ASSET_PATH, new AssetPath(assetPath));
		return this;
	}

	public UserSettings setAssetFilter(boolean flag) {
		set(UserSettingsKey.LAST_FILTER_STATE, flag);
		return this;
	}

	public Optional<Boolean> isAssetFilterSet() {
		return Optional.ofNullable(get(UserSettingsKey.LAST_FILTER_STATE));
	}

}
