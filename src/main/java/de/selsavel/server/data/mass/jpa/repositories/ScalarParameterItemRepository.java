/*
 * Spring Data repository for scalar parameter configuration items.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.ScalarParameterConfigurationItem;
import de.selsavel.type.PropertyValue;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ScalarParameterItemRepository extends JpaRepository<ScalarParameterConfigurationItem, Long> {

    /**
     * Lists the items of one configuration set for a subject asset and PropertyValue type, empty
     * when none.
     */
    List<ScalarParameterConfigurationItem> findBySetIdAndSubjectAssetIdAndType(final Long setId, final Long subjectAssetId, final PropertyValue type);

}
