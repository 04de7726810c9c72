/*
 * Looks up assets and builds readable paths and values for them within a configuration set. Path
 * methods join the ancestor chain from AssetEntityTreeService with the asset itself from
 * AssetRepository. The reduced-path methods shorten the joined names to a length limit by keeping
 * the outer names and replacing the middle with "...". Other methods search a realm by exact name,
 * partial name or URL, fetch the first image of the IMAGES gallery, read a core attribute through
 * a short-lived AttributeDAO, and stream scalar parameters, optionally parsed from JSON with Gson.
 * All fields are final and set in the constructor, so each call reads the repositories afresh.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.dtos.AssetDTO;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetIdEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.GalleryItemEntity;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.mass.jpa.repositories.AssetIdRepository;
import de.selsavel.server.data.mass.jpa.repositories.AssetRepository;
import de.selsavel.server.data.mass.jpa.repositories.CustomerProjectRepository;
import de.selsavel.server.data.mass.jpa.repositories.ScalarParameterItemRepository;
import de.selsavel.tools.FileTools;
import de.selsavel.type.MediaGalleries;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.ScalarValue;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManagerFactory;

import org.assertj.core.util.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provides a collection of interfaces to search assets.
 *
 */
@Service
public class AssetService {
    
    private static final Logger logger = LoggerFactory.getLogger(AssetService.class);

    private final AssetRepository assetRepository;
    
    private final CustomerProjectRepository projects;
    
    private final AssetEntityTreeService assetTreeService;
	/**
	 * Used only to open a new SelsavelEntityManager for each getCoreAttributeString call; that
	 * manager is closed along with its AttributeDAO.
	 */
	private final EntityManagerFactory entityManagerFactory;

	private final AssetIdRepository assetIDs;

	private final ScalarParameterItemRepository scalarItems;

    
    @Autowired
    public AssetService(
            AssetRepository assetRepository, AssetEntityTreeService assetTreeService, CustomerProjectRepository projects, AssetIdRepository assetIDs, ScalarParameterItemRepository scalarItems, EntityManagerFactory entityManagerFactory) {
        this.assetRepository = assetRepository;
        this.assetTreeService = assetTreeService;
        this.projects = projects;
		this.assetIDs = assetIDs;
		this.scalarItems = scalarItems;
		this.entityManagerFactory = entityManagerFactory;
    }
    
    /**
     * Builds the DTO path (ancestors plus the asset) and joins the DTO names with the delimiter,
     * e.g. [Plant, Hall, Motor] with "/" gives "Plant/Hall/Motor".
     */
    public String getAssetPath(Long configSetID, Long assetID, String delimiter) {
        return getAssetPath(getAssetPath(configSetID, assetID), delimiter);
    }
    
    public String getAssetPath(List<AssetDTO> assets, String delimiter) {
        // An empty list yields "", and a single element yields its name with no delimiter.
        return assets.stream().map(AssetDTO::getName).collect(Collectors.joining(delimiter));
    }
    
    public List<String> getFullAssetPathNames(EntityId<ConfigurationSet> configSetID, EntityId<? extends AssetEntity> assetID) {
        // The asset is loaded first so that an unknown id gives an empty list and a warning,
        // without any tree lookup.
        Optional<AssetEntity> asset = assetRepository.findById(assetID.getId());
        if (asset.isEmpty()) {
        	logger.warn("The given asset did not exist: {}", assetID);
            return List.of();
        }
        // Ancestors come first and the asset itself is appended last, so the list reads from the
        // root down to the asset.
        return Stream.concat(
                assetTreeService.getAssetPathEntities(configSetID, assetID).stream(),
                asset.stream()
        )
                .map(AssetEntity::getDefaultName)
                .collect(Collectors.toList());
    }
    
    /**
     * Unlike getFullAssetPathNames, the asset itself is not appended and its existence is not
     * checked.
     */
    public List<String> getAssetPathNames(EntityId<ConfigurationSet> configSetID, EntityId<? extends AssetEntity> assetID) {
        return assetTreeService.getAssetPathEntities(configSetID, assetID).stream()
                .map(AssetEntity::getDefaultName)
                .collect(Collectors.toList());
    }
    
    public List<AssetDTO> getAssetPath(Long configSetID, Long assetID) {
        List<AssetDTO> containerPath = assetTreeService.getAssetPath(new EntityId<>(configSetID, ConfigurationSet.class), new EntityId<>(assetID, AssetEntity.class));
        // If the asset id is not found, only the container path is returned, without the asset's
        // own entry.
        return Stream.concat(
                containerPath.stream(),
                assetRepository.findById(assetID).stream().map(AssetEntity::toDTO)
                )
                .collect(Collectors.toList());
    }
    
    /**
     * Wraps the measure and the limit into a predicate; a string passes when its measured length
     * is at most maximumLength, so a length equal to the limit is allowed.
     */
    public String getReducedAssetPath(Long configSetID, Long assetID, String delimiter, int maximumLength, ToIntFunction<String> stringLengthMeasure) {
        Predicate<String> lengthCheck = string -> {
            return stringLengthMeasure.applyAsInt(string) <= maximumLength;
        };
        
        List<AssetDTO> pathAssets = getAssetPath(configSetID, assetID);
        
        return getReducedAssetPath(pathAssets, delimiter, lengthCheck);
    }
    
    public String getReducedAssetPath(List<AssetDTO> assetPath, String delimiter, int maximumLength, ToIntFunction<String> stringLengthMeasure) {
        Predicate<String> lengthCheck = string -> {
            return stringLengthMeasure.applyAsInt(string) <= maximumLength;
        };
        
        return getReducedAssetPath(assetPath, delimiter, lengthCheck);
    }
    
    private String getReducedAssetPath(final List<AssetDTO> fullAssetPath, final String delimiter, final Predicate<String> lengthCheck) {
        // Worked example with "/", a limit of 20 and String::length: [Plant, Hall, Line, Motor]
        // joins to 21 characters, so it is reduced. "Plant/.../Motor" (15) fits. Adding Hall on
        // the left gives "Plant/Hall/.../Motor" (20), which fits. Adding Line on the right gives
        // 25, so Line is removed. The left side is then tried again with Line (25) and undone. The
        // result is "Plant/Hall/.../Motor".
        String fullAssetPathString = getAssetPath(fullAssetPath, delimiter);
        
        if (lengthCheck.test(fullAssetPathString)) {
            return fullAssetPathString;
        }
        
        // Reduction needs at least two names. With none, the result is ""; with one, that single
        // name is returned even if it is longer than the limit.
        switch(fullAssetPath.size()) {
            case 0:
                logger.warn("Asset path of zero length");
                return "";
            case 1:
                return fullAssetPath.get(0).getName();
        }
        
        // The two lists are mutable, and the lambdas below read and change them in place. The left
        // list holds a prefix of the path and the right list holds a suffix.
        List<AssetDTO> leftHandAssets = Lists.newArrayList(fullAssetPath.get(0));
        List<AssetDTO> rightHandAssets = Lists.newArrayList(fullAssetPath.get(fullAssetPath.size() - 1));
        
        Supplier<String> reducedAssetPathGenerator = () -> {
            String leftHandAssetPath = getAssetPath(leftHandAssets, delimiter);
            String rightHandAssetPath = getAssetPath(rightHandAssets, delimiter);
            return leftHandAssetPath + delimiter + "..." + delimiter + rightHandAssetPath;
        };
        
        BooleanConsumer removeLastElement = removeLeft -> {
            if (removeLeft) {
                leftHandAssets.remove(leftHandAssets.size() - 1);
            } else {
                rightHandAssets.remove(0);
            }
        };
        
        BooleanConsumer addNextElement = toLeft -> {
            if (toLeft) {
                // The left list's size is the index of the next unused element from the start,
                // e.g. size 2 takes index 2.
                leftHandAssets.add(fullAssetPath.get(leftHandAssets.size()));
            } else {
                // For a path of 5 with 1 element on the right, index 5 - 1 - 1 = 3 is inserted at
                // the front of the right list.
                rightHandAssets.add(0, fullAssetPath.get(fullAssetPath.size() - rightHandAssets.size() - 1));
            }
        };
        
        String reducedAssetPath = reducedAssetPathGenerator.get();
        
        // If even "first/.../last" is too long, only the last name (the asset itself) is returned,
        // without further checks.
        if (!lengthCheck.test(reducedAssetPath)) {
            return fullAssetPath.get(fullAssetPath.size() - 1).getName();
        }
        
        boolean addToLeft = false;
        boolean added = false;
        
        // Adds one element at a time, alternating sides and starting on the left, until the string
        // fails the check. This loop always runs at least once, because the string passed the
        // check just above.
        while (lengthCheck.test(reducedAssetPath)) {
            addToLeft = ! addToLeft;
            addNextElement.accept(addToLeft);
            reducedAssetPath = reducedAssetPathGenerator.get();
            added = true;
        }
        
        if (added) {
            // addToLeft still names the side of the add that broke the limit, so exactly that
            // element is taken back.
            removeLastElement.accept(addToLeft);
            reducedAssetPath = reducedAssetPathGenerator.get();
        }
        
        // Switches to the other side, which may still have room for more elements even though the
        // failed side did not.
        addToLeft = ! addToLeft;
        added = false;
        
        while (lengthCheck.test(reducedAssetPath)) {
            addNextElement.accept(addToLeft);
            reducedAssetPath = reducedAssetPathGenerator.get();
            added = true;
        }
        
        if (added) {
            removeLastElement.accept(addToLeft);
            reducedAssetPath = reducedAssetPathGenerator.get();
        }
        
        return reducedAssetPath;
    }
    
    /**
     * Exact match on default name within the given realm; each entity is converted to a DTO lazily
     * as the stream is consumed.
     */
    public Stream<AssetDTO> getByName(Long customerManagerID, String name) {
        return assetRepository.findByRealmIdAndDefaultName(customerManagerID, name)
                .stream()
                .map(AssetEntity::toDTO);
    }
    
    /**
     * Matches default names that contain nameQuery anywhere.
     */
    public Stream<AssetDTO> getLikeName(Long realmID, String nameQuery) {
        return assetRepository.findByRealmIdAndDefaultNameContaining(realmID, nameQuery)
                .stream()
                .map(AssetEntity::toDTO);
    }
    
    public Optional<AssetDTO> getByUrl(Long customerManagerID, String url) {
        return assetRepository.findByRealmIdAndUrl(customerManagerID, url)
                .map(AssetEntity::toDTO);
    }

    /**
     * 
     * @param assetId
     * @return Optional.empty() if the asset could not be found
     *      or the asset does not have a media gallery for the
     *      {@link de.selsavel.type.MediaGalleries#IMAGES images} or
     *      a media gallery exists but no items are present or empty. 
     *      Otherwise the first found item of the IMAGES gallery.
     */
    public Optional<BinaryValueEntity> getFirstImageFromDefaultGallery(EntityId<AssetEntity> assetId) {
        Optional<AssetEntity> asset = assetRepository.findById(assetId.getId());
        if (! asset.isPresent()) {
            return Optional.empty();
        }

        // The gallery is looked up by the name of the IMAGES constant.
        MediaGalleryEntity gallery = asset.get().getMediaGallery(MediaGalleries.IMAGES.name());
        if (gallery == null) {
            return Optional.empty();
        }
        // Takes the first element in the iteration order of getItems.
        return gallery.getItems().stream().findFirst().map(GalleryItemEntity::getValue);
    }
    
    public Optional<String> getCoreAttributeString(EntityId<AssetEntity> assetId, EntityId<CustomerProject> projectId, String attributeURL) {
    	
    	// An unknown URL throws IllegalArgumentException before any repository lookup.
    	Attributes.CoreAttribute attribute = Arrays.stream(Attributes.CoreAttribute.values())
    		.filter(coreAttribute -> coreAttribute.getUrl().equals(attributeURL))
    		.findFirst()
    		.orElseThrow(() -> new IllegalArgumentException("invalid attribute url"));
    	
    	Optional<AssetEntity> asset = assetRepository.findById(assetId.getId());
    	Optional<CustomerProject> project = projects.findById(projectId.getId());
    	// Both the asset and the project must exist; otherwise the result is empty and no DAO is
    	// created.
    	if (! asset.isEmpty() && ! project.isEmpty()) {
			
    		// The DAO is scoped to the asset's realm and closed by try-with-resources right after
    		// the value is read; the value is looked up in the project's configuration.
    		try (AttributeDAO dao = new AttributeDAO(asset.get().getRealm(), new SelsavelEntityManager(entityManagerFactory))) {
    			return dao.getAttributeValue(asset.get(), project.get().getProjectConfiguration(), attribute, String.class);
    		}
    	}
    	return Optional.empty();
    }

	/**
     * Shortcut for {@link AssetIdRepository#findByConfigSetIdAndAssetId(Long, Long)}.
	 */
	public List<AssetIdEntity> getAssetIds(EntityId<ConfigurationSet> configSet, EntityId<? extends AssetEntity> assetID) {
		return assetIDs.findByConfigSetIdAndAssetId(configSet.getId(), assetID.getId());
	}
	
	public Stream<ScalarValue<String>> getStringParameters(EntityId<ConfigurationSet> configSet, EntityId<? extends AssetEntity> assetID, PropertyValue relation) {
		return scalarItems.findBySetIdAndSubjectAssetIdAndType(configSet.getId(), assetID.getId(), relation)
				.stream()
				.map(item -> {
					Object value = item.getValue();
					// Because of erasure, this cast checks only ScalarValue at runtime; the String
					// content type is checked only where the value is read as a String.
					return (ScalarValue<String>) value;
				});
	}
	
	public <T> Stream<T> getObjectParameters(EntityId<ConfigurationSet> configSet, EntityId<? extends AssetEntity> assetID, PropertyValue relation, Class<T> clazz) {
		Stream<ScalarValue<String>> streamAsJson = getStringParameters(configSet, assetID, relation);
		// The stream is lazy, so each JSON string is parsed into clazz only when the returned
		// stream is consumed.
		return streamAsJson.map(scalString -> FileTools.gson().fromJson(scalString.get(), clazz));
	}
}
