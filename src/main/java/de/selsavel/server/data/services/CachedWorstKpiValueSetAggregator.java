package de.selsavel.server.data.services;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.dtos.AbstractAggregateDTO;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.repositories.AssetRepository;
import de.selsavel.server.data.mass.jpa.repositories.CustomerProjectRepository;
import de.selsavel.server.data.mass.jpa.repositories.KpiRepository;
import de.selsavel.type.PropertyValue;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.springframework.stereotype.Service;

/**
 * A service that deals with getting the worst aggregate KPI value for an asset and its related assets.
 * <br/><br/>
 * Only the {@link EntityType.FixedEntityType#Characteristic characteristic} assets among them are considered.
 * The value computed for each such asset is cached per asset and project configuration, and for an
 * interval lookup also per interval and page size.
 */
@Service
public class CachedWorstKpiValueSetAggregator {

	private final AssetRepository assetRepository;
	private final CustomerProjectRepository projectRepository;
	private final KpiRepository kpiRepository;
	/**
	 * Keys are the asset and the project configuration, followed by the interval and page size for
	 * an interval lookup. Empty results are cached too, so a missing assignment is not looked up
	 * again until that entry is cleared.
	 */
	private final ConcurrentMap<List<Object>, Optional<CachedWorstValue>> latestValueCache = new ConcurrentHashMap<>();
	private final AggregateComparatorService comparatorService;
	private final AbstractAggregateValueService aggregateService;
	
	@PersistenceUnit
	private EntityManagerFactory emf;
	private final AssetEntityTreeService treeService;

	public CachedWorstKpiValueSetAggregator(
			AssetRepository assetRepository,
			CustomerProjectRepository projectRepository,
			KpiRepository kpiRepository,
			AggregateComparatorService comparatorService,
			AbstractAggregateValueService aggregateService,
			AssetEntityTreeService treeService
	) {
	
		this.assetRepository = assetRepository;
		this.projectRepository = projectRepository;
		this.kpiRepository = kpiRepository;
		this.comparatorService = comparatorService;
		this.aggregateService = aggregateService;
		this.treeService = treeService;
	}


	/**
	 * Removes the entry of the given asset and project from the given cache.
	 * 
	 * @param cache
	 * @param projectId
	 * @param assetId
	 */
	public void clearCache(ConcurrentMap<List<Object>, Optional<CachedWorstValue>> cache, EntityId<CustomerProject> projectId, EntityId<AssetEntity> assetId) {
		Objects.requireNonNull(projectId);
		Objects.requireNonNull(assetId);
		CustomerProject project = projectRepository.findById(projectId.getId()).orElseThrow(IllegalArgumentException::new);
		AssetEntity assetEnt = assetRepository.findById(assetId.getId()).orElseThrow(IllegalArgumentException::new);
		cache.remove(Arrays.asList(assetEnt, project.getProjectConfiguration()));
	}
	
	public void clearCache() {
		this.latestValueCache.clear();
	}
	
	/**
	 * Removes the cached entries of the given asset and project, those of interval lookups too.
	 * 
	 * @param projectId
	 * @param assetId
	 */
	public void clearCache(EntityId<CustomerProject> projectId, EntityId<AssetEntity> assetId) {
		Objects.requireNonNull(projectId);
		Objects.requireNonNull(assetId);
		CustomerProject project = projectRepository.findById(projectId.getId()).orElseThrow(IllegalArgumentException::new);
		AssetEntity assetEnt = assetRepository.findById(assetId.getId()).orElseThrow(IllegalArgumentException::new);
		// The keys start with the asset and configuration, as built in computeIfAbsent.
		latestValueCache.keySet().removeIf(key -> key.subList(0, 2).equals(Arrays.asList(assetEnt, project.getProjectConfiguration())));
	}
	
	
	/**
	 * Returns the {@link CachedWorstValue} for the given asset and its relevant {@link AssetEntity subassets} 
	 * for the currently active {@link KpiToAssetAssignmentEntity kpi assignment} and 
	 * then also the newest aggregate value for that assignment.
	 * 
	 * @param projectId the project to search in
	 * @param assetId the asset of interest's id
	 * @param kpiId an optional restriction of the {@code KPI}
	 * @return the element of any of the subasset's aggregates with the highest value
	 */
	public Optional<CachedWorstValue> getCachedWorstAggregateKpiValueSet(EntityId<CustomerProject> projectId, EntityId<AssetEntity> assetId, EntityId<KpiEntity> kpiId) {
		Objects.requireNonNull(projectId);
		CustomerProject project = projectRepository.findById(projectId.getId()).orElseThrow(IllegalArgumentException::new);
		// An unknown KPI id is treated like no restriction, since a null kpi lets every value pass
		// the filter.
		KpiEntity kpi = kpiId != null ? kpiRepository.findById(kpiId.getId()).orElse(null) : null;
		
		try(SelsavelEntityManager selsavelEm = new SelsavelEntityManager(emf)) {
			ConfigurationDAO realmDAO = new ConfigurationDAO(project.getRealm(), selsavelEm);
			KpiToAssetAssignmentService service = EntityServiceFactory.create(KpiToAssetAssignmentService.class, realmDAO);
			
			Stream<AssetEntity> relatedAssets = treeService.getRelatedAssetsOfObjectTransitive(
			        EntityId.of(project.getProjectConfiguration()),
			        assetId,
			        PropertyValue.PartOf,
			        PropertyValue.LocatedAt,
			        PropertyValue.DataSourceForMeasurementLocation
			);
			
		
	    	return selsavelEm.getInTransaction(em -> {
	    		
				// The asset itself is added to its related assets. Only Characteristic assets
				// contribute values.
				return Stream.concat(
					relatedAssets,
					Stream.of(assetRepository.getOne(assetId.getId()))
				)
				.filter(assetEntity -> assetEntity.isA(EntityType.FixedEntityType.Characteristic))
				.flatMap(asset -> {
					// Once cached, an entry is reused until it is cleared explicitly, so newer
					// aggregates do not show until eviction.
					return latestValueCache.computeIfAbsent(
							Arrays.asList(asset, project.getProjectConfiguration()),
							(assetKey) -> {
								return service.getCurrentlyActiveVersionForAsset(asset, project.getProjectConfiguration())
								.flatMap(assignment -> {
									return aggregateService.getNewestValue(EntityId.of(assignment), EntityId.of(project.getProjectConfiguration()));
								}).map(aggregate -> {
									return comparatorService.getCacheableValueSet(aggregate);
								});
							}).stream();
				}).filter(worstCachedValue -> kpi == null || worstCachedValue.getKpiId() == kpi.getId())
				.max(comparatorService::compareAggregates);
	    	});
		}
	}
		
	/**
	 * Returns the {@link CachedWorstValue} for the given asset and its relevant {@link AssetEntity subassets} 
	 * for the currently active {@link KpiToAssetAssignmentEntity kpi assignment} and then from that
	 * the worst aggregate value in the given interval.
	 * 
	 * @param projectId
	 * @param assetId
	 * @param maxResults the page size
	 * @param kpiId an optional restriction on the {@link KpiEntity KPI}
	 * @return the element of any of the subasset's aggregates with the highest value
	 */
	public Optional<CachedWorstValue> getCachedWorstAggregateKpiValueSetInInterval(EntityId<CustomerProject> projectId, EntityId<AssetEntity> assetId, OffsetDateTime startTime, OffsetDateTime endTime, int maxResults, EntityId<KpiEntity> kpiId) {
		CustomerProject project = projectRepository.findById(projectId.getId()).orElseThrow(IllegalArgumentException::new);
		KpiEntity kpi = kpiId != null ? kpiRepository.findById(kpiId.getId()).orElse(null) : null;
		
		try(SelsavelEntityManager selsavelEm = new SelsavelEntityManager(emf)) {
			ConfigurationDAO realmDAO = new ConfigurationDAO(project.getRealm(), selsavelEm);
			KpiToAssetAssignmentService service = EntityServiceFactory.create(KpiToAssetAssignmentService.class, realmDAO);
			
			
			
	    	return selsavelEm.getInTransaction(em -> {
	    		
				return treeService.getSubtreeAssets(
				        EntityId.of(project.getProjectConfiguration()),
				        EntityId.of(assetRepository.getOne(assetId.getId())),
				        PropertyValue.PartOf,
				        PropertyValue.LocatedAt,
				        PropertyValue.DataSourceForMeasurementLocation
				    )
				.filter(asset ->
					asset.isA(EntityType.FixedEntityType.Characteristic)
				)
				.flatMap(asset -> {
					// The interval and maxResults are part of the key, so this entry is not the one
					// of getCachedWorstAggregateKpiValueSet nor one of another interval.
					return latestValueCache.computeIfAbsent(Arrays.asList(asset, project.getProjectConfiguration(), startTime, endTime, maxResults), (assetKey) -> {
						return service.getCurrentlyActiveVersionForAsset(asset, project.getProjectConfiguration())
						.flatMap(assignment -> {
							
							Stream<AbstractAggregateDTO> aggregates = aggregateService.streamValuesInInterval(
									EntityId.of(assignment),
									EntityId.of(project.getProjectConfiguration()),
									Optional.ofNullable(startTime),
									Optional.ofNullable(endTime),
									maxResults,
									true,
									true,
									false
							);
							
							// Within the interval, the aggregate with the highest worst value is
							// taken. No aggregates means no entry for this asset.
							return aggregates.max(Comparator.comparingDouble(comparatorService::getWorstValue))
							.map(aggregate -> comparatorService.getCacheableValueSet(aggregate));
						});
					}).stream();
				}).filter(worstCachedValue -> kpi == null || worstCachedValue.getKpiId() == kpi.getId())
				.max(comparatorService::compareAggregates);
	    	});
		}
	}

	
}
