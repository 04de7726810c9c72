package de.selsavel.server.data.services;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.kpi.AbstractAggregateKpiDao;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.type.PropertyValue;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This service takes care of assigning KPIs to Assets.
 */
public class KpiToAssetAssignmentService extends AbstractEntityService {

    @Autowired
    private final AssetEntityTreeService assetTreeService = SpringContext.getBean(AssetEntityTreeService.class);

    protected KpiToAssetAssignmentService(AbstractRealmDAO<?> realmDAO) {
        super(realmDAO);
    }

    /**
     * Returns all available versions for a given Asset - the versions are sorted by version start date descending, thus the current version is the first element of the list.
     */
    public Stream<KpiToAssetAssignmentEntity> getAllAvailableVersionsForAsset(AssetEntity asset, ConfigurationSet configSet) {
        // The DAO is relied on to order versions newest first; the single-element lookups below
        // depend on that.
        Objects.requireNonNull(asset);
        Objects.requireNonNull(configSet);
        return realmDAO.as(KpiDAO.class).getKpiAssignments(configSet, asset);
    }

    /**
     * @see #getAllAvailableVersionsForAsset(AssetEntity, ConfigurationSet)
     *
     * @param kpi the KPI to filter for
     * @return the KPIs matching the filters, sorted descending by version start date
     */
    public Stream<KpiToAssetAssignmentEntity> getAllAvailableVersionsForAsset(AssetEntity asset, ConfigurationSet configSet, KpiEntity kpi) {
        Objects.requireNonNull(asset);
        Objects.requireNonNull(configSet);
        return realmDAO.as(KpiDAO.class).getKpiAssignments(configSet, asset, kpi);
    }

    /**
     * Returns all assignments for this asset in the given time range
     * @see #getAllAvailableVersionsForAsset(AssetEntity, ConfigurationSet)
     *
     * @param endDate the end date, maybe null
     */
    public Stream<KpiToAssetAssignmentEntity> getAvailableVersionsForAssetAndTimeRange(AssetEntity asset, ConfigurationSet configSet, OffsetDateTime startDate, OffsetDateTime endDate) {
        Objects.requireNonNull(asset);
        Objects.requireNonNull(configSet);
        Objects.requireNonNull(startDate);
        // Both bounds are inclusive; a null end date leaves the range open upward.
        return realmDAO.as(KpiDAO.class).getKpiAssignments(configSet, asset)
                .filter(assignmentEntity -> {
                    final OffsetDateTime versionStartDate = assignmentEntity.getVersionStartDate();
                    //startDate <= versionStartDate <= endDate
                    return (endDate == null || versionStartDate.isBefore(endDate) || versionStartDate.isEqual(endDate)) &&
                            (versionStartDate.isAfter(startDate) || versionStartDate.isEqual(startDate));
                });
    }

    /**
     * @see #getAllAvailableVersionsForAsset(AssetEntity, ConfigurationSet)
     */
    public Optional<KpiToAssetAssignmentEntity> getCurrentlyActiveVersionForAsset(AssetEntity asset, ConfigurationSet configSet) {
        Objects.requireNonNull(asset);
        Objects.requireNonNull(configSet);
        // The first element is the newest version, so this is the active one; empty when the asset
        // has no assignment.
        return realmDAO.as(KpiDAO.class).getKpiAssignments(configSet, asset).findFirst();
    }

    /**
     * @see #getAllAvailableVersionsForAsset(AssetEntity, ConfigurationSet)
     * @return the KPIs matching the filters, sorted descending by version start date
     */
    public Optional<KpiToAssetAssignmentEntity> getCurrentlyActiveVersionForAsset(AssetEntity asset, KpiEntity kpiEntity, ConfigurationSet configSet) {
        Objects.requireNonNull(asset);
        Objects.requireNonNull(kpiEntity);
        Objects.requireNonNull(configSet);
        return realmDAO.as(KpiDAO.class).getKpiAssignments(configSet, asset, kpiEntity).findFirst();
    }

    /**
     * Delete a KPI assignment and all attached values
     */
    public void deleteAssignment(KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configurationSet) {
        Objects.requireNonNull(assignmentEntity);
        Objects.requireNonNull(configurationSet);
        //they are unmanaged, thus we have to retrieve the actual instance to be able to delete them
        realmDAO.inTransaction(em -> {
            // Integer.MAX_VALUE and empty date bounds fetch every stored value for the assignment.
            realmDAO.as(AbstractAggregateKpiDao.class).streamValuesAscendingFromDate(assignmentEntity, configurationSet,
                Optional.empty(), Optional.empty(), Integer.MAX_VALUE, true)
                    .forEach(em::remove);
            // The detached assignment must be merged to get a managed instance before remove
            // accepts it.
            em.remove(em.merge(assignmentEntity));
        });
    }

    /**
     * Collects all available Assignments of all Assets referenced via PartOf/LocatedAt/ArchivedAt Configuration items.
     *
     * @param archived if true, return archived sub assets too, otherwise active ones only
     * @param includeLinkedAssets if true, return linked assets, otherwise don't
     */
    public Stream<KpiToAssetAssignmentEntity> getAllAvailableVersionsForSubtree(CustomerProject project, AssetEntity rootAsset, boolean archived,
                                                                                boolean includeLinkedAssets) {
        PropertyValue[] childProperties;
        // Linked data sources are walked as additional edges only when requested.
        if (includeLinkedAssets) {
            childProperties = new PropertyValue[]{PropertyValue.PartOf, PropertyValue.LocatedAt, PropertyValue.ArchivedAt, PropertyValue.DataSourceForMeasurementLocation};
        } else {
            childProperties = new PropertyValue[]{PropertyValue.PartOf, PropertyValue.LocatedAt, PropertyValue.ArchivedAt};
        }

        final PropertyValue leafProperty;
        // Active leaves (PartOf) are always kept, archived ones (ArchivedAt) only when asked for.
        if (archived) {
            leafProperty = PropertyValue.ArchivedAt;
        } else {
            leafProperty = PropertyValue.PartOf;
        }

        return assetTreeService.getLeafItems(EntityId.of(project.getProjectConfiguration()), EntityId.of(rootAsset),
                childProperties)
                .stream()
                .filter(assetToAssetConfigurationItem -> assetToAssetConfigurationItem.getType() == leafProperty
                        || assetToAssetConfigurationItem.getType() == PropertyValue.PartOf)
                .map(AbstractConfigurationItem::getSubjectAsset)
                .flatMap(assetEntity ->
                        getAllAvailableVersionsForAsset(assetEntity, project.getProjectConfiguration()))
                .sorted((assignment1, assignment2) -> assignment1.getVersionStartDate().compareTo(assignment2.getVersionStartDate()));
    }

    /**
     * @see #getAllAvailableVersionsForSubtree(CustomerProject, AssetEntity, boolean, boolean)
     */
    public Stream<KpiToAssetAssignmentEntity> getAllAvailableVersionsForSubtree(CustomerProject project, AssetEntity rootAsset, boolean archived) {
        return getAllAvailableVersionsForSubtree(project, rootAsset, archived, false);
    }

}
