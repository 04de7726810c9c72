/*
 * Spring Data repository for configuration items that link a subject asset to an object asset
 * within a configuration set under a PropertyValue type. Derived queries look up links from either
 * side, page and filter them by the subject asset's default name, test for existence and count
 * them, and one JPQL query finds links touching an asset URL on either side.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.type.PropertyValue;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface AssetToAssetConfigurationItemRepository extends JpaRepository<AssetToAssetConfigurationItem, Long> {

    List<AssetToAssetConfigurationItem> findBySetIdAndSubjectAssetIdAndType(final Long setId, final Long subjectAssetId, final PropertyValue type);

    List<AssetToAssetConfigurationItem> findBySetIdAndObjectAssetIdAndType(final Long setId, final Long objectAssetId, final PropertyValue type);

    /**
     * Same filter as the method above, with the Pageable limiting and ordering the result.
     */
    List<AssetToAssetConfigurationItem> findBySetIdAndObjectAssetIdAndType(final Long setId, final Long objectAssetId, final PropertyValue type, Pageable pageable);

    /**
     * Containing matches defaultName as a substring of the subject asset's default name; the count
     * method further down uses the same filter for the total.
     */
    List<AssetToAssetConfigurationItem> findBySetIdAndObjectAssetIdAndTypeAndSubjectAssetDefaultNameContaining(final Long setId, final Long objectAssetId, final PropertyValue type, final String defaultName, Pageable pageable);

    boolean existsBySetIdAndSubjectAssetIdAndType(final Long setId, final Long subjectAssetId, final PropertyValue type);

    int countBySetIdAndObjectAssetIdAndType(final Long setId, final Long objectAssetId, final PropertyValue type);

    /**
     * Counts links whose object asset is any of the given ids and whose type is any of the given
     * types.
     */
    int countBySetIdAndObjectAssetIdInAndTypeIn(final Long setId, final Collection<Long> objectAssetIds, final PropertyValue ... types);

    int countBySetIdAndObjectAssetIdAndTypeAndSubjectAssetDefaultNameContaining(final Long setId, final Long objectAssetId, final PropertyValue type, final String defaultName);

    List<AssetToAssetConfigurationItem> findBySetIdAndSubjectAssetIdAndTypeIn(final Long setId, Long subjectAssetId, PropertyValue ... types);

    List<AssetToAssetConfigurationItem> findBySetIdAndObjectAssetIdAndTypeIn(final Long setId, final Long objectAssetId, PropertyValue ... types);

    List<AssetToAssetConfigurationItem> findBySetIdAndObjectAssetIdInAndTypeIn(final Long setId, final Collection<Long> objectAssetIds, PropertyValue ... types);

    Collection<AssetToAssetConfigurationItem> findBySetIdAndTypeIn(final Long setId, PropertyValue ... types);

    /**
     * The URL parameter ?2 is used twice, so a link matches when the asset is either its object or
     * its subject.
     */
    @Query("SELECT item FROM AssetToAssetConfigurationItem item WHERE item.set.id = ?1 AND (item.objectAsset.url=?2 or item.subjectAsset.url=?2)")
    Collection<AssetToAssetConfigurationItem> findUsedAssetBySetIdAndAssetUrl(final Long setId, final String assetUrl);

    Collection<AssetToAssetConfigurationItem> findBySetId(final Long setId);
}
