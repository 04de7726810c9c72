/*
 * Turns a single pair of thresholds, warn and error, into the three severity bands of a KPI range
 * for one project, asset and KPI id, and reads that pair back out of stored bands. The static
 * helpers only change the KpiRange objects in memory. The instance methods also persist each band
 * through KpiRangeDAO.applyRange, either in their own transaction or on the EntityManager of a
 * caller's DAO. createRange builds the initial OK, MILD and SEVERE bands with the same project,
 * asset and kpiId.
 */
package de.selsavel.server.logic.assetEvaluation;

import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.KpiRangeDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.logic.kpi.KpiRange;

import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleValueKPILimitHelper {

    private final AssetEntity asset;
    private final CustomerProject project;
    private final String kpiId;

    private static final Logger logger = LoggerFactory.getLogger(SingleValueKPILimitHelper.class);

    /**
     * Any null argument throws a NullPointerException here, so the instance methods can use all
     * three fields without checks.
     */
    public SingleValueKPILimitHelper(CustomerProject project, AssetEntity asset, String kpiId) {
        Objects.requireNonNull(project);
        Objects.requireNonNull(asset);
        Objects.requireNonNull(kpiId);

        this.project = project;
        this.asset = asset;
        this.kpiId = kpiId;
    }

    /**
     * Plain holder for the two thresholds. It has no setters, so a value stays as it was when it
     * was built.
     */
    public static class SingleValueKPILimits {
        private double warn;
        private double error;

        public SingleValueKPILimits(double warn, double error) {
            this.warn = warn;
            this.error = error;
        }

        public double getWarn() {
            return warn;
        }

        public double getError() {
            return error;
        }
    }

    /**
     * Only changes the bands in memory. Persisting them needs saveSingleValueLimits or its
     * transactionless variant.
     */
    public static void setSingleValueLimits(AssetKPIRange range, double warn, double error) {
        for (KpiRange r : range.getKpiRanges()) {
            setSingleValueRange(r, warn, error);
        }
    }

    public static void setSingleValueRange(KpiRange r, double warn, double error) {
        // With warn 50 and error 80: OK runs from -infinity to 50, MILD from 50 to 80, and SEVERE
        // from 80 to +infinity. A band with any other severity is left untouched.
        if (r.getSeverity() == KpiRange.KpiRangeSeverity.OK)
            r.setRange(Double.NEGATIVE_INFINITY, warn);
        else if (r.getSeverity() == KpiRange.KpiRangeSeverity.MILD )
            r.setRange(warn, error);
        else if (r.getSeverity() == KpiRange.KpiRangeSeverity.SEVERE )
            r.setRange(error, Double.POSITIVE_INFINITY);
    }

    public void saveSingleValueLimits(AssetKPIRange range, double warn, double error) {
        // Every band is updated and applied inside one transaction that DAOs.with opens for the
        // project's realm. Each band is applied with the range's current enabled flag.
        DAOs.with(KpiRangeDAO.class, project.getRealm(), dao ->
                dao.inTransaction(em -> {
                    for (KpiRange r : range.getKpiRanges()) {
                        setSingleValueRange(r, warn, error);
                        dao.applyRange(project, asset, kpiId, r, range.isEnabled());
                    }
                }));
    }

    public void saveSingleValueLimitsTransactionless(AbstractRealmDAO<?> inDao, AssetKPIRange range, double warn, double error) {
        // Builds a KpiRangeDAO on the EntityManager of the caller's DAO and opens no transaction,
        // so the caller owns the commit and the rollback.
        KpiRangeDAO dao = new KpiRangeDAO(project.getRealm(), inDao.getEm());
        for (KpiRange r : range.getKpiRanges()) {
            setSingleValueRange(r, warn, error);
            dao.applyRange(project, asset, kpiId, r, range.isEnabled());
        }
    }


    /**
     * Both thresholds start at +infinity, so a missing MILD or SEVERE band comes back as
     * +infinity. Each threshold is the band's first stored value; when a severity occurs more than
     * once, the last one wins.
     */
    public static SingleValueKPILimits getSingleValueLimits(AssetKPIRange range) {
        double warn = Double.POSITIVE_INFINITY;
        double error = Double.POSITIVE_INFINITY;

        for (KpiRange r : range.getKpiRanges()) {
            if (r.getSeverity() == KpiRange.KpiRangeSeverity.MILD)
                warn = r.getRange().getVals()[0];
            else if (r.getSeverity() == KpiRange.KpiRangeSeverity.SEVERE)
                error = r.getRange().getVals()[0];
        }
        return new SingleValueKPILimits(warn, error);
    }

    /**
     * Same reading as above, but for stored entities, where getLowerLimit supplies the threshold.
     */
    public static SingleValueKPILimits getSingleValueLimits(KpiRangesEntity range) {
        double warn = Double.POSITIVE_INFINITY;
        double error = Double.POSITIVE_INFINITY;

        for (KpiRangeEntity r : range.getRanges()) {
            if (r.getSeverity() == KpiRange.KpiRangeSeverity.MILD)
                warn = r.getLowerLimit();
            else if (r.getSeverity() == KpiRange.KpiRangeSeverity.SEVERE)
                error = r.getLowerLimit();
        }
        return new SingleValueKPILimits(warn, error);
    }

    public void saveLimitEnabled(AssetKPIRange range) {
        // Leaves the bounds unchanged and re-applies every band with range.isEnabled(). Any
        // exception, including the one for a null range, is only logged, so the caller gets no
        // sign of a failure.
        try {
            Objects.requireNonNull(range);
            DAOs.with(KpiRangeDAO.class, project.getRealm(), dao ->
                    dao.inTransaction(em -> {
                        for (KpiRange r : range.getKpiRanges()) {
                            dao.applyRange(project, asset, kpiId, r, range.isEnabled());
                        }
                    }));
        }
        catch (Exception ex) {
            logger.error("error", ex);
        }
    }

    public AssetKPIRange createRange() {
        // The bands are created in the order OK, MILD, SEVERE. They are not persisted here.
        return new AssetKPIRange(Arrays.asList(createSingleRange(KpiRange.KpiRangeSeverity.OK), createSingleRange(KpiRange.KpiRangeSeverity.MILD), createSingleRange(KpiRange.KpiRangeSeverity.SEVERE)));
    }

    private KpiRangeEntity createSingleRange(KpiRange.KpiRangeSeverity severity) {
        return new KpiRangeEntity(project, asset, kpiId, severity);
    }

}
