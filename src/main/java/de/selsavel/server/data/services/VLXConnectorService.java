/*
 * Reads the VLX configuration stored for a tool and turns it into display strings, parsed config
 * objects, channel lists and characteristic lookups. Most lookups follow the path tool id, then
 * tool asset in this service's realm, then project from the tool user's settings, then attribute
 * in that project's configuration. A missing step yields an empty Optional with a log entry. The
 * config objects build on each other: raw JSON string, VlConfigWrapper, VlConfig, then
 * VlEntityConverter.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.importer.converter.VlConfigConverter;
import de.selsavel.server.importer.converter.VlEntityConverter;
import de.selsavel.server.importer.converter.dto.VlConfig;
import de.selsavel.server.importer.converter.dto.VlDevice;
import de.selsavel.server.importer.parser.VlConfigWrapper;
import de.selsavel.server.importer.parser.dto.VlConfigDTO;
import de.selsavel.server.tools.ToolAttribute;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VLXConnectorService extends ToolConnectorService {

	protected VLXConnectorService(AbstractRealmDAO<?> realmDAO) {
		super(realmDAO);
	}

	private static Logger logger = LoggerFactory.getLogger(VLXConnectorService.class);

	/**
	 * Fetched from the Spring context when the service is constructed.
	 */
	private final AssetEntityTreeService treeService = SpringContext.getBean(AssetEntityTreeService.class);

	/**
	 * Shows "VLX" plus channel count, serial number and the id part before "@", e.g. "VLX4 SN1
	 * dev" for "dev@realm"; falls back to that id part when no project is chosen, or no asset, no
	 * configuration or an unparsable one is found.
	 */
	public String getToolDisplayString(final String toolID, final UserInteractionController uiController) {
		// With no project selected, no lookup happens; for example, "dev@realm" gives "dev".
		if (uiController.getCurrentProject() == null) {
			return toolID.split("@")[0];
		}
		// The asset is looked up in the current project's realm, and the DAO is closed when the
		// block ends.
		try (DataAcquisitionAssetDAO daa = new DataAcquisitionAssetDAO(uiController.getCurrentProject().getRealm())) {
			Optional<DataAcquisitionAssetEntity> optDae = daa.getByToolId(toolID);
			if (optDae.isPresent()) {
				// This AttributeDAO comes from the UI controller and is closed here by
				// try-with-resources.
				try (AttributeDAO dao = uiController.getProjectDao(AttributeDAO.class)) {
					Optional<String> optConfig = dao.getAttributeValue(optDae.get(),
							uiController.getCurrentProject().getProjectConfiguration(),
							ToolAttribute.JSON_CONFIGURATION, String.class);
					if (optConfig.isPresent()) {
						// Any exception while converting the config or reading device fields is
						// logged and falls through to the plain id.
						try {
							VlConfig config = VlConfigConverter
									.convertToObjectBasedConfig(VlConfigWrapper.create(optConfig.get()));
							VlDevice device = config.getDevice();
							// For example, a device with 4 channels and serial "SN1" for
							// "dev@realm" gives "VLX4 SN1 dev".
							return String.format("VLX%d %s %s", device.getChannelCount(), device.getSerialNumber(),
									toolID.split("@")[0]);
						} catch (Exception ex) {
							logger.error("Could not parse configuration for {}", toolID);
						}
					}
				}
			}
		}
		// An id without "@" is returned whole.
		return toolID.split("@")[0];
	}
	
	/**
	 * Works like the overload above, but for an explicit project, which must not be null because
	 * its realm is read first. The attribute is read through this service's own DAO rather than
	 * the controller's.
	 */
	public String getToolDisplayString(final String toolID, final CustomerProject project) {
		try (DataAcquisitionAssetDAO daa = new DataAcquisitionAssetDAO(project.getRealm())) {
			Optional<DataAcquisitionAssetEntity> optDae = daa.getByToolId(toolID);
			if (optDae.isPresent()) {
				// The instance returned by realmDAO.as is shared with this service and stays
				// open.
				AttributeDAO dao = realmDAO.as(AttributeDAO.class);
				{
					Optional<String> optConfig = dao.getAttributeValue(optDae.get(),
							project.getProjectConfiguration(),
							ToolAttribute.JSON_CONFIGURATION, String.class);
					if (optConfig.isPresent()) {
						try {
							VlConfig config = VlConfigConverter
									.convertToObjectBasedConfig(VlConfigWrapper.create(optConfig.get()));
							VlDevice device = config.getDevice();
							return String.format("VLX%d %s %s", device.getChannelCount(), device.getSerialNumber(),
									toolID.split("@")[0]);
						} catch (Exception ex) {
							logger.error("Could not parse configuration for {}", toolID);
						}
					}
				}
			}
		}
		return toolID.split("@")[0];
	}

    /**
     * Empty, with a warning, if the asset or the project is missing. Also empty, without logging,
     * if the attribute is not set.
     */
    public Optional<String> getConfigVersion(String toolId) {
        Objects.requireNonNull(toolId);
        Optional<DataAcquisitionAssetEntity> optToolEntity = getToolDataAcquisitionAssetEntity(toolId);
        if (optToolEntity.isPresent()) {
            // The project comes from the tool user's current settings, not from this service's
            // realm.
            Optional<CustomerProject> optProject = getToolProject(toolId);
            if (optProject.isPresent()) {
                return realmDAO.as(AttributeDAO.class).getAttributeValue(optToolEntity.get(),
                		optProject.get().getProjectConfiguration(), ToolAttribute.CONFIGURATION_VERSION, String.class);
            } else {
                logger.warn("{} is not assigned to any project", toolId);
            }
        } else {
            logger.warn("{} not registered in databse", toolId);
        }
        return Optional.empty();
    }

    /**
     * The raw JSON read here is the source that getConfigWrapper, getVlConfig and
     * getVlEntityConverter build on.
     */
    public Optional<String> getConfigString(String toolId) {
        Objects.requireNonNull(toolId);
        Optional<DataAcquisitionAssetEntity> optToolEntity = getToolDataAcquisitionAssetEntity(toolId);
        if (optToolEntity.isPresent()) {
            Optional<CustomerProject> toolProject = getToolProject(toolId);
            if (toolProject.isPresent()) {
                return realmDAO.as(AttributeDAO.class).getAttributeValue(optToolEntity.get(),
                		toolProject.get().getProjectConfiguration(), ToolAttribute.JSON_CONFIGURATION, String.class);
            } else {
                logger.warn("{} is not assigned to any project", toolId);
            }
        } else {
            logger.warn("{} not found in database", toolId);
        }
        return Optional.empty();
    }

    public Optional<VlConfigWrapper> getConfigWrapper(String toolId) {
        Objects.requireNonNull(toolId);
        Optional<String> optConfig = getConfigString(toolId);
        if (optConfig.isPresent()) {
            // Parse errors from VlConfigWrapper.create are not caught, so they reach the caller.
            return Optional.of(VlConfigWrapper.create(optConfig.get()));
        }
        // Logged for every empty result, including when a warning was already logged for a missing
        // asset or project.
        logger.info("{} has no vlx config set", toolId);
        return Optional.empty();
    }

    public Optional<VlConfig> getVlConfig(String toolId) {
        Objects.requireNonNull(toolId);
        Optional<VlConfigWrapper> optConfigWrapper = getConfigWrapper(toolId);
        if (optConfigWrapper.isPresent()) {
            VlConfigWrapper configWrapper = optConfigWrapper.get();
            VlConfigDTO configDTO = configWrapper.getConfig();
            // The VlConfig is built from both the parsed DTO and the wrapper it came from.
            return Optional.of(VlConfig.from(configDTO, configWrapper));
        }
        return Optional.empty();
    }
    
    public Optional<VlEntityConverter> getVlEntityConverter(String toolId) {
        Objects.requireNonNull(toolId);
        Optional<VlConfig> optVlConfig =  getVlConfig(toolId);
        // An empty config gives an empty converter result without constructing a converter.
        return optVlConfig.map( VlEntityConverter::new );
    }

    public Optional<List<ChannelMetaAssetEntity>> getToolEntityChannels(final String toolId) {
        Objects.requireNonNull(toolId);
        Optional<DataAcquisitionAssetEntity> optToolEntity = getToolDataAcquisitionAssetEntity(toolId);
        if (optToolEntity.isPresent()) {
            Optional<CustomerProject> toolProject = getToolProject(toolId);
            if (toolProject.isPresent()) {
                // Only ChannelMetaAssetEntity parts of the tool are kept. A tool with no channels
                // gives a present empty list, which differs from the empty Optional returned when
                // the tool or project is missing.
                return Optional.of(treeService.getPartsEntities(
                		EntityId.of(toolProject.get().getProjectConfiguration()), 
                		EntityId.of(optToolEntity.get()))
                        .filter(channelAsset -> channelAsset instanceof ChannelMetaAssetEntity)
                        .map(channelAsset -> (ChannelMetaAssetEntity) channelAsset)
                        .collect(Collectors.toList()));
            } else {
                logger.warn("{} is not assigned to any project", toolId);
            }
        } else {
            logger.warn("{} not found in database", toolId);
        }
        return Optional.empty();
    }
    
    /**
     * Hides the identical static method inherited from ToolConnectorService and gives the same
     * output, for example "Tool abc".
     */
    public static String getToolIdString(String toolId) {
        return "Tool " + toolId;
    }

	/**
	 * The converter derives the characteristic URL from the tool id and both indices, and the
	 * asset is looked up in this service's realm through a new ConfigurationDAO that is closed
	 * afterwards. The result is empty when no asset has that URL.
	 */
	public Optional<AssetEntity> getCharacteristicByConfig(String toolId, int channelIndex,
			int characteristicIndex, VlEntityConverter configConverter) {
		Objects.requireNonNull(toolId);
		Objects.requireNonNull(configConverter);
		try (ConfigurationDAO dao = new ConfigurationDAO(realmDAO.getRealm())) {
		    String characteristicAssetUrl = configConverter.getCharacteristicAssetUrl(toolId, channelIndex, characteristicIndex);
			return dao.getAsset(characteristicAssetUrl);
		}
	}
}
