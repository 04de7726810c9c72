/*
 * Creates and stores a customer's asset structure: realms, projects with their configuration set,
 * plain assets, data acquisition tools with their tool user, and channel meta assets. Each entity
 * is written through its own Spring Data repository. Relations between assets are stored as
 * AssetToAssetConfigurationItem rows in a project's configuration set. Channel indices are written
 * as attributes through an AttributeDAO on a fresh entity manager. Calls need this order: a realm
 * before createAndPersistProject, a project before tools and links, and a tool before its
 * channels.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.RealmEntity;
import de.selsavel.server.data.mass.jpa.entities.UserSettings;
import de.selsavel.server.data.mass.jpa.repositories.AssetRepository;
import de.selsavel.server.data.mass.jpa.repositories.AssetToAssetConfigurationItemRepository;
import de.selsavel.server.data.mass.jpa.repositories.ChannelMetaAssetRepository;
import de.selsavel.server.data.mass.jpa.repositories.CustomerManagerRepository;
import de.selsavel.server.data.mass.jpa.repositories.CustomerProjectRepository;
import de.selsavel.server.data.mass.jpa.repositories.DataAcquisitionAssetRepository;
import de.selsavel.server.data.mass.jpa.repositories.RealmRepository;
import de.selsavel.server.data.realms.KeycloakConnector;
import de.selsavel.type.PropertyValue;

import java.util.Objects;
import java.util.Optional;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Simple asset structure setup.
 */
@Service
public class ProjectBuilder {

	/**
	 * Repositories set once by the constructor; each entity type is saved through its own one, and
	 * links stores the asset-to-asset relations.
	 */
	private final AssetRepository assets;
	private final DataAcquisitionAssetRepository acquisitions;
	private final ChannelMetaAssetRepository channelMetas;
	private final AssetToAssetConfigurationItemRepository links;
	private final CustomerManagerRepository customerManagers;
	private final RealmRepository realms;
	private final CustomerProjectRepository projects;

	/**
	 * Injected by the persistence container, not through the constructor; saveAttribute needs it
	 * to open its own entity manager.
	 */
	@PersistenceUnit
	private EntityManagerFactory entityManagerFactory;

	@Autowired
	public ProjectBuilder(AssetToAssetConfigurationItemRepository links, ChannelMetaAssetRepository channelMetas,
			DataAcquisitionAssetRepository acquisitions, AssetRepository assets,
			CustomerManagerRepository customerManagers, CustomerProjectRepository projects,
			RealmRepository realms) {
		this.channelMetas = channelMetas;
		this.links = links;
		this.assets = assets;
		this.acquisitions = acquisitions;
		this.customerManagers = customerManagers;
		this.projects = projects;
		this.realms = realms;
	}

	/**
	 * saveAndFlush writes the row at once, and the returned instance is the one to use afterwards;
	 * the asset gets one fixed type and no parent link.
	 */
	public AssetEntity createAndPersistAsset(String url, EntityType.FixedEntityType type, String name, CustomerManager realm) {
		AssetEntity asset = new AssetEntity(url, name, realm);
		asset.addTypes(type);
		return assets.saveAndFlush(asset);
	}

	/**
	 * The url doubles as the name, and no type is added.
	 */
	public AssetEntity createAndPersistAsset(String url, CustomerManager realm) {
		AssetEntity asset = new AssetEntity(url, url, realm);
		return assets.saveAndFlush(asset);
	}

	public AssetEntity createAndPersistAsset(String name, AssetEntity parent, CustomerManager realm, CustomerProject project) {
		// The url is the parent's url, a dot and the name, so parent url plant and name pump1 give
		// plant.pump1; the asset is saved before linking so the link refers to the stored entity.
		AssetEntity asset = new AssetEntity(String.format("%s.%s", parent.getUrl(), name), name, realm);
		asset = assets.saveAndFlush(asset);
		linkAssetToAsset(asset, parent, project);
		return asset;
	}

	public ChannelMetaAssetEntity createAndPersistChannelAsset(String url, String name,
			DataAcquisitionAssetEntity tool) {
		// The channel takes its realm from the tool and gets no index.
		ChannelMetaAssetEntity channelMetaData = new ChannelMetaAssetEntity(url, name, tool, tool.getRealm());
		return channelMetas.saveAndFlush(channelMetaData);
	}

	public ChannelMetaAssetEntity createAndPersistChannelAsset(String url, String name, int channelIndex,
			DataAcquisitionAssetEntity tool, ConfigurationSet configSet) {
		// Uses save, not saveAndFlush, then writes the channel index as the ToolChannelIndex
		// attribute in the given configuration set.
		ChannelMetaAssetEntity channelAsset = channelMetas.save(new ChannelMetaAssetEntity(url, name, tool, tool.getRealm()));
		saveAttribute(channelAsset, Attributes.CoreAttribute.ToolChannelIndex, channelIndex, configSet);
		return channelAsset;
	}

	public DataAcquisitionAssetEntity createAndPersistTool(String login,
			String url, String name, CustomerProject project) {
		// The tool, its login user and that user's settings all use the project's realm, and the
		// settings make the project the user's current project.
		CustomerManager realm = project.getRealm();
		DataAcquisitionAssetEntity tool = new DataAcquisitionAssetEntity(url, name, realm);
		SelsavelUser user = new SelsavelUser(realm, login, null);
		tool.setToolUser(user);
		UserSettings settings = new UserSettings();
		settings.setCurrentProject(project);
		user.setUserSettings(settings);
		// The user and settings are attached before the tool is saved and get no save call of
		// their own here.
		tool = acquisitions.saveAndFlush(tool);
		// A null parent records the tool in the project configuration as PartOf with no parent.
		linkAssetToAsset(tool, null, project);
		return tool;
	}

	public void linkAssetToAsset(AssetEntity child, AssetEntity parent, CustomerProject project) {
		// Only the child is checked; parent may be null, while project is dereferenced on the next
		// line.
		Objects.requireNonNull(child);
		ConfigurationSet config = project.getProjectConfiguration();
		links.save(new AssetToAssetConfigurationItem(child, PropertyValue.PartOf, config, parent));
	}

	public void linkAssetToChannel(AssetEntity asset, String channelUrl, String name, DataAcquisitionAssetEntity tool, CustomerProject project) {
		ConfigurationSet config = project.getProjectConfiguration();
		// The channel is created first, then two links go into the project configuration: the
		// channel as data source for the asset, and the channel as part of the tool.
		ChannelMetaAssetEntity channelMetaData = createAndPersistChannelAsset(channelUrl, name, tool);
		links.save(new AssetToAssetConfigurationItem(channelMetaData, PropertyValue.DataSourceForMeasurementLocation, config, asset));
		links.save(new AssetToAssetConfigurationItem(channelMetaData, PropertyValue.PartOf, config, tool));
	}

	public void linkAssetToChannel(AssetEntity asset, String channelUrl, String name, DataAcquisitionAssetEntity tool, int channelIndex, CustomerProject project) {
		ConfigurationSet config = project.getProjectConfiguration();
		// Same as the overload above, except that the channel index is also stored as an attribute
		// in the project configuration.
		ChannelMetaAssetEntity channelMetaData = createAndPersistChannelAsset(channelUrl, name, channelIndex, tool, project.getProjectConfiguration());
		links.save(new AssetToAssetConfigurationItem(channelMetaData, PropertyValue.DataSourceForMeasurementLocation, config, asset));
		links.save(new AssetToAssetConfigurationItem(channelMetaData, PropertyValue.PartOf, config, tool));
	}

	public CustomerManager createAndPersistRealm(String name, String defaultProject) {
		// Looking up by name first means a second call with the same name reuses the customer
		// manager and only updates its default project.
		Optional<CustomerManager> existingCustomerManager = customerManagers.findByName(name);
		CustomerManager persistedCustomerManager = null;
		if (existingCustomerManager.isEmpty()) {
			// The customer manager gets no direct save; it is wrapped in a new RealmEntity with
			// the connector class and then read back by name.
			realms.save(new RealmEntity(new CustomerManager(name), null, KeycloakConnector.class));
			// NOTE : realm entity should have persisted a customer manager entity by the name
			persistedCustomerManager = customerManagers.findByName(name).orElseThrow(()->new IllegalStateException("Realm entity should persist the customer manager"));
		} else {
			persistedCustomerManager = existingCustomerManager.get();
		}
		// Set on both paths and saved again, so an existing realm has its default project
		// overwritten.
		persistedCustomerManager.setDefaultProject(defaultProject);
		return customerManagers.save(persistedCustomerManager);
	}

	public CustomerProject createAndPersistProject(CustomerManager realm, String name) {
		CustomerProject project = new CustomerProject(name, realm);
		// Each project gets its own configuration set named like the project with version 1.0; the
		// links and attributes written by the other methods land in this set.
		project.setProjectConfiguration(new ConfigurationSet(project, name, "1.0"));
		return projects.save(project);
	}

	public void saveAttribute(AssetEntity asset, RegisteredAttribute attribute, Object value, ConfigurationSet projectConfiguration) {
		// A new DAO on a new entity manager is opened per call for the asset's realm, and
		// try-with-resources closes it after the single value is set.
		try (AttributeDAO dao = new AttributeDAO(asset.getRealm(), new SelsavelEntityManager(entityManagerFactory))) {
			dao.setAttributeValue(asset, projectConfiguration, attribute, value);
		}
	}
}
