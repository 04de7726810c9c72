/*
 * Reads stored aggregate KPI values for the controller's current asset and wraps each value set as
 * a BaseAggregateKpiViewResult, named by its KPI and stamped with its end time. Each query first
 * resolves the current asset. It then finds the currently active KPI-to-asset assignment through a
 * KpiToAssetAssignmentService built on a project DAO, and only then asks the DAO for values. A
 * missing asset, KPI or assignment yields an empty stream rather than an error. Each project DAO
 * is opened in try-with-resources and closed when the method returns.
 */
package de.selsavel.server.logic.kpi.view;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.kpi.AbstractAggregateKpiDao;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.KpiToAssetAssignmentService;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAggregateMonitoringKpiView implements KpiView {
    private final static Logger logger = LoggerFactory.getLogger(BasicAggregateMonitoringKpiView.class);

    protected UserInteractionController uiController;

    /**
     * The controller is read on every call, so results follow whatever asset and project it holds
     * at that moment.
     */
    public BasicAggregateMonitoringKpiView(UserInteractionController uiController) {
        super();
        this.uiController = uiController;
    }

    @Override
    public Stream<KpiViewResult> streamLatestKpiValues() {
        logger.debug("streamLatestKpiValues: {}", uiController.getCurrentAsset());
        Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
        // A missing current asset gives an empty stream. Otherwise getResultStreamForLatest yields
        // at most one result, for the asset's measurement-location assignment.
        return optAsset.map(this::getResultStreamForLatest).orElse(Stream.empty());
    }

    /**
     * Shared converter for every query here; being final, subclasses cannot override it.
     */
    public final KpiViewResult abstractValueSetToKpiResult(final AbstractAggregateKpiValueSet vals) {
        // The value set itself becomes the result object, named by its assignment's KPI and timed
        // by its end date-time.
        return new BaseAggregateKpiViewResult(vals.getKpiToAssetAssignment().getKpi(), vals, vals.getEndDateTime());
    }

    /**
     * Gets aggregated values equally spaced in the given interval 
     * 
     * @param optStartDateTime optional start date
     * @param optEndDateTime optional end date
     * @param aggregationInterval interval that the value will be aggregated by
     * @param maxResults maximum number of results
     * @return
     */
    public Stream<KpiViewResult> getAggregatedValuesInIntervals(Optional<OffsetDateTime> optStartDateTime, Optional<OffsetDateTime> optEndDateTime,
            final ChronoUnit aggregationInterval, final int maxResults) {
        Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
        // Without a current asset there is nothing to query, so no DAO is opened.
        if (!optAsset.isPresent()) {
            return Stream.empty();
        }
        try (AbstractAggregateKpiDao dao = uiController.getProjectDao(AbstractAggregateKpiDao.class)) {
            // The cast requires the project DAO to be an AbstractRealmDAO at runtime, otherwise it
            // throws ClassCastException.
            KpiToAssetAssignmentService assignmentService = EntityServiceFactory.create(KpiToAssetAssignmentService.class, (AbstractRealmDAO) dao);
            // Without an active assignment for the asset in the project configuration, the result
            // is an empty stream. Otherwise the DAO is asked for interval aggregates with the
            // given bounds, interval and result cap.
            Stream<AbstractAggregateKpiValueSet> aggregatedValuesInIntervalStream = assignmentService
                    .getCurrentlyActiveVersionForAsset(optAsset.get(), uiController.getCurrentProject().getProjectConfiguration())
                    .map(assignmentEntity -> (Stream<AbstractAggregateKpiValueSet>) dao.streamAggregatedValuesInIntervals(assignmentEntity,
                            uiController.getCurrentProject().getProjectConfiguration(), optStartDateTime, optEndDateTime, aggregationInterval,
                            maxResults, false))
                    .orElseGet(Stream::empty);
            return aggregatedValuesInIntervalStream.map((Function<AbstractAggregateKpiValueSet, KpiViewResult>) this::abstractValueSetToKpiResult);
        }
    }

    @Override
    public Stream<KpiViewResult> getKpiValueTrendDescending(String kpiId, OffsetDateTime toTime, int maxResult) {
        // Only an upper bound is set. Optional.of throws NullPointerException if toTime is null.
        return getKpiValueTrendDescending(kpiId, Optional.empty(), Optional.of(toTime), maxResult);
    }

    /**
     * Gets values of the given kpi between the optional dates, descending
     * 
     * @param kpiId key of the kpi entity
     * @param fromTime
     * @param toTime
     * @param maxResult 
     * @return
     */
    @Override
    public Stream<KpiViewResult> getKpiValueTrendDescending(String kpiId, Optional<OffsetDateTime> fromTime, Optional<OffsetDateTime> toTime,
            final int maxResult) {
        logger.debug("getKpiValueTrend: {}, {}", uiController.getCurrentAsset(), kpiId);
        Objects.requireNonNull(kpiId);
        Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
        if (!optAsset.isPresent()) {
            return Stream.empty();
        }
        try (AbstractAggregateKpiDao setDao = uiController.getProjectDao(AbstractAggregateKpiDao.class)) {
            // The same DAO is viewed as a KpiDAO to resolve the KPI key within the current
            // project.
            KpiDAO hasKpiDao = setDao.as(KpiDAO.class);
            // Either lookup may come back empty, through an unknown KPI key or no active
            // assignment for this asset and KPI, and either case yields an empty stream.
            return hasKpiDao.getKpiOptional(uiController.getCurrentProject(), kpiId)
                    .flatMap(kpiEntity -> EntityServiceFactory.create(KpiToAssetAssignmentService.class, (AbstractRealmDAO) setDao)
                            .getCurrentlyActiveVersionForAsset(optAsset.get(), kpiEntity, uiController.getCurrentProject().getProjectConfiguration()))
                    .map(assignmentEntity -> setDao.streamValuesDescendingFromDate(assignmentEntity, uiController.getCurrentProject().getProjectConfiguration(),
                            fromTime, toTime, maxResult, true))
                    .orElseGet(Stream::empty).map((Function<AbstractAggregateKpiValueSet, KpiViewResult>) this::abstractValueSetToKpiResult);
        }
    }

    @Override
    public Stream<KpiViewResult> getKpiValueTrendAscending(KpiEntity kpi, OffsetDateTime fromTime, int maxResult) {
        // Only a lower bound is set. Optional.of throws NullPointerException if fromTime is null.
        return getKpiValueTrendAscending(kpi, Optional.of(fromTime), Optional.empty(), maxResult);
    }

    /**
     * Gets values of the given kpi between the optional dates
     * 
     * @param kpi the {@link KpiEntity}
     * @param fromTime from which date 
     * @param toTime 
     * @param maxResult 
     * @return
     */
    @Override
    public Stream<KpiViewResult> getKpiValueTrendAscending(KpiEntity kpi, Optional<OffsetDateTime> fromTime, Optional<OffsetDateTime> toTime, int maxResult) {
        logger.debug("getKpiValueTrend: {}, {}", uiController.getCurrentAsset(), kpi);
        Objects.requireNonNull(kpi);
        Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
        if (!optAsset.isPresent()) {
            return Stream.empty();
        }
        try (AbstractAggregateKpiDao setDao = uiController.getProjectDao(AbstractAggregateKpiDao.class)) {
            KpiToAssetAssignmentService kpiAssignmentService = EntityServiceFactory.create(KpiToAssetAssignmentService.class, (AbstractRealmDAO) setDao);
            // Unlike the descending variant, the KPI entity is passed in directly, so no key
            // lookup is needed before finding the assignment.
            Optional<KpiToAssetAssignmentEntity> kpiAssignmentEntity = kpiAssignmentService.getCurrentlyActiveVersionForAsset(optAsset.get(), kpi, uiController.getCurrentProject().getProjectConfiguration());
            // Uses the ascending DAO query, so callers receive values in ascending order.
            return kpiAssignmentEntity.
            		map(assignmentEntity -> setDao.streamValuesAscendingFromDate(assignmentEntity, uiController.getCurrentProject().getProjectConfiguration(),
                            fromTime, toTime, maxResult, true))
                    .orElseGet(Stream::empty)
                    .map((Function<AbstractAggregateKpiValueSet, KpiViewResult>) this::abstractValueSetToKpiResult);
        }
    }

    @SuppressWarnings("unchecked")
    private Stream<KpiViewResult> getResultStreamForLatest(AssetEntity asset) {
        Objects.requireNonNull(asset);
        // The latest value is only looked up through a measurement-location assignment; any other
        // asset gives an empty stream.
        Optional<KpiToAssetAssignmentEntity> assignment = this.getMeasurementLocationAssignment(asset);
        if (!assignment.isPresent()) {
            return Stream.empty();
        }
        try (AbstractAggregateKpiDao dao = uiController.getProjectDao(AbstractAggregateKpiDao.class)) {
            // Each newest value set is cast to IDSAggregateKpiValueSet and keyed by its KPI key. A
            // set of another type throws ClassCastException, and two sets with the same key make
            // toMap throw IllegalStateException.
            Map<String, IDSAggregateKpiValueSet> rawResult = dao.getNewestValue(assignment.get(), uiController.getCurrentProject().getProjectConfiguration()).stream()
                    .collect(Collectors.toMap(set -> set.getKpiToAssetAssignment().getKpi().getKey(), set -> (IDSAggregateKpiValueSet) set));
            // Only the value for the assignment's own KPI is used; other entries are ignored.
            IDSAggregateKpiValueSet vals = rawResult.get(assignment.get().getKpi().getKey());
            final KpiViewResult result;
            if (vals != null) {
                result = this.abstractValueSetToKpiResult(vals);
            } else {
                // A missing stored value still produces one result, carrying NaN and the
                // assignment's KPI, built without a timestamp.
                result = new BaseAggregateKpiViewResult(assignment.get().getKpi(), Double.NaN);
            }
            // Once an assignment is found, the stream always holds exactly one result.
            return Stream.of(result);
        }
    }

    /**
     * Gets current configured assignment for the location measurement
     * 
     * @param asset
     * @return
     */
    public Optional<KpiToAssetAssignmentEntity> getMeasurementLocationAssignment(AssetEntity asset) {
        // Only MeasurementLocation assets, and only while a current project is set, can have an
        // assignment here; anything else returns empty.
        if (asset.isA(new EntityType[]{EntityType.FixedEntityType.MeasurementLocation})) {
            if (uiController.getCurrentProject() != null) {
                final CustomerProject project = this.uiController.getCurrentProject();
                // Runs inside a DAO scope opened on the project's realm.
                return DAOs.with(KpiDAO.class, project.getRealm(), dao -> EntityServiceFactory.create(KpiToAssetAssignmentService.class, (AbstractRealmDAO) dao)
                        .getCurrentlyActiveVersionForAsset(asset, project.getProjectConfiguration()));
            }
        }
        return Optional.empty();
    }
}
