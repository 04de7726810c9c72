/*
 * Keeps, per asset, the KPI severity descriptors and answers which one is worst. Severities are
 * stored in mapSeverities as asset, then KPI key, then a list of descriptors. Every query first
 * reduces each list to its maximum and then compares across the KPIs. Descriptors are ranked only
 * by the priority threshold of their PriorityClass, which getPrioClass derives from an integer
 * priority. KPI_SEVERITY_COMPARATOR_DESC offers a finer ordering by enabled state, range severity
 * and percentage of range. The methods here only read mapSeverities, which is protected and
 * mutable.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.types.PriorityClass;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Based on an asset and a KpiEnvironment, generates the {@link KPISeverity}
 * 
 *
 * @param <T>
 */
public abstract class AbstractSeverityGenerator<T extends KpiEnvironment> implements SeverityGenerator {
    private static final Logger logger = LoggerFactory.getLogger(AbstractSeverityGenerator.class);

    protected final UserInteractionController controller;
    protected KpiRunContext runContext;
    /**
     * Maps asset to KPI key to every severity recorded for that KPI. The queries below call get()
     * on the maximum of each inner list, so each list must be non-empty.
     */
    protected final Map<AssetEntity, Map<String, List<KPISeverity>>> mapSeverities = new HashMap<>();

    /**
     * A KPI severity. 
     * Describes a KPI of an {@link AssetEntity} with its {@link PriorityClass}, its enabled state and its {@link KpiRangeValue}.
     * 
     * This class is a descriptor
     * 
     *
     */
    public static class KPISeverity {
        private final String kpi;
        private final boolean enabled;
        private final PriorityClass prioClass;
        /**
         * May be null. KPI_SEVERITY_COMPARATOR_DESC then treats the range severity as null and the
         * percentage as negative infinity.
         */
        private final KpiRangeValue<Number> value;
        private final AssetEntity asset;

        public KPISeverity(String kpi, AssetEntity asset, PriorityClass pClass, boolean kpiEnabled, KpiRangeValue<Number> value) {
            this.kpi = kpi;
            this.enabled = kpiEnabled;
            this.prioClass = pClass;
            this.value = value;
            this.asset = asset;
        }

        public boolean isKpiEnabled() {
            return enabled;
        }

        public KpiRangeValue<Number> getRangeValue() {
            return value;
        }

        public String getKpi() {
            return kpi;
        }

        public AssetEntity getAsset() {
            return asset;
        }

        public PriorityClass getPriorityClass() {
            return prioClass;
        }

    }

    /**
     * Creates the instance given a controller and a results mapper 
     * 
     * @param controller
     * @param funcResult
     */
    public AbstractSeverityGenerator(UserInteractionController controller, Function<Object, Number> funcResult) {
        // A null controller fails here with NullPointerException, before any field is set.
        Objects.requireNonNull(controller);
        this.controller = controller;
    }

    /**
     * Gets a priority class given a prio integer
     * 
     * @param prio
     * @return 
     */
    protected PriorityClass getPrioClass(int prio) {
        // Each check is an inclusive upper bound, tried in order. For example, -3 gives DISABLED,
        // 0 gives NA, 1 or 2 give LOW, 3 or 4 give MEDIUM, and 5 or more give HIGH.
        if (prio <= -1) {
            return PriorityClass.DISABLED;
        }
        if (prio <= 0) {
            return PriorityClass.NA;
        }
        if (prio <= 2) {
            return PriorityClass.LOW;
        }
        if (prio <= 4) {
            return PriorityClass.MEDIUM;
        }
        return PriorityClass.HIGH;
    }


    /**
     * Does nothing by default; subclasses may override it.
     */
    protected void beforeAnalysis() {
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    protected void afterAssetLeafFirst(AssetEntity asset, int prio, Date latestD) {
    }

    /**
     * Gets all calculated max KPI severities for all assets
     * @return 
     */
    public Map<AssetEntity, KPISeverity> getMaxSeverities() {
        Map<AssetEntity, KPISeverity> mapResult = new HashMap<>();

        mapSeverities.keySet().forEach((asset) -> {
            // The per-KPI maxima from getKpiSeverities are reduced once more to a single maximum
            // per asset. get() throws NoSuchElementException if an asset maps to an empty KPI map.
            Optional<KPISeverity> maxStream = this.getKpiSeverities(asset).values().stream().max(AbstractSeverityGenerator::compareSeverities);
            mapResult.put(asset, maxStream.get());
        });
        return mapResult;
    }

    /**
     * Compares two KPI severities by prio threshold
     * @param s1
     * @param s2
     * @return 
     */
    public static int compareSeverities(KPISeverity s1, KPISeverity s2) {
        // Only the threshold counts, so two descriptors for different KPIs or values compare as
        // equal when their PriorityClass thresholds match.
        return Integer.compare(s1.prioClass.getPrioThreshhold(), s2.prioClass.getPrioThreshhold());
    }

    public KPISeverity getMaxSeverity(AssetEntity asset) {
        Function<List<KPISeverity>, KPISeverity> maxFunc = list -> list.stream().max(AbstractSeverityGenerator::compareSeverities).get();
        // Throws NullPointerException for an asset with no entry; getOptionalMaxSeverity is the
        // guarded variant of the same two-step maximum.
        return mapSeverities.get(asset).values().stream().map(maxFunc).max(AbstractSeverityGenerator::compareSeverities).get();
    }

    /**
     * Reduces one KPI's list to its highest-priority descriptor. It throws NoSuchElementException
     * on an empty list.
     */
    public static final Function<List<KPISeverity>, KPISeverity> maxFunc = list -> list.stream().max(AbstractSeverityGenerator::compareSeverities).get();

    @Override
    public Optional<KPISeverity> getOptionalMaxSeverity(AssetEntity asset) {
        // An unknown asset yields empty. A known asset with no KPIs also yields empty, through
        // max() on an empty stream.
        if(!mapSeverities.containsKey(asset)) {
            return Optional.empty();
        }
        return mapSeverities.get(asset).values().stream().map(maxFunc).max(AbstractSeverityGenerator::compareSeverities);
    }

    /**
     * Gets a map of all the measured KPIs and the descriptor with the highest severity for each
     * 
     * @param asset
     * @return 
     */
    public Map<String, KPISeverity> getKpiSeverities(AssetEntity asset) {
        Stream<KPISeverity> mappedToMax = mapSeverities.get(asset).values().stream().map(maxFunc);
        // Keyed by each descriptor's own kpi string. Collectors.toMap throws IllegalStateException
        // if two lists produce maxima with the same kpi.
        return mappedToMax.collect(Collectors.toMap(kpis -> kpis.kpi, kpis -> kpis));
    }

    /**
     * No longer supported.
     * @param doAsset
     * @return
     * @throws CalculatorConfigurationException
     * @throws UnsupportedOperationException always
     */
    @Deprecated
    public synchronized List<KPISeverity> calculateKpiSeverities(AssetEntity doAsset) throws CalculatorConfigurationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Before reversal the order is: disabled before enabled, then null range severity first, then
     * lower severity, then lower percentage of range. reversed() puts enabled, most severe,
     * highest-percentage descriptors first. The last thenComparing is added after the reversal, so
     * ties are broken by KPI name in ascending order.
     */
    protected static final Comparator<KPISeverity> KPI_SEVERITY_COMPARATOR_DESC = Comparator
            .comparing(KPISeverity::isKpiEnabled)
            .thenComparing(
                    (KPISeverity severity) -> {
                        if (severity.getRangeValue() != null && severity.getRangeValue().getRange() != null) {
                            return severity.getRangeValue().getRange().getSeverity();
                        }
                        return null;
                    },
                    Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparingDouble((KPISeverity severity) -> {
                if (severity.getRangeValue() != null && severity.getRangeValue().getRange() != null) {
                    return calculatePercentageOfRange(severity.getRangeValue());
                }
                // After the reversal, negative infinity puts descriptors without a range last
                // among those that tie on the earlier keys.
                return Double.NEGATIVE_INFINITY;
            })
            .reversed()
            .thenComparing(KPISeverity::getKpi);

    private static double calculatePercentageOfRange(KpiRangeValue<Number> rangeValue) {
        Objects.requireNonNull(rangeValue, "Ranges are undefined!");
        // Only the second limit is used. For example, with limits {0, 8} and value 6 the result is
        // 6 / 8 = 0.75.
        double[] limits = rangeValue.getRange().getRange().getVals();
        Number value = rangeValue.getValue();
        double upperBound = limits[1];
        return value.doubleValue() / upperBound;
    }

    /**
     * No longer supported.
     * 
     * @param asset
     * @return
     * @throws UnsupportedOperationException always
     */
    @Deprecated(forRemoval = true)
    public Stream<KPISeverity> getSortedKpiSeverities(AssetEntity asset) {
        throw new UnsupportedOperationException();
    }

}
