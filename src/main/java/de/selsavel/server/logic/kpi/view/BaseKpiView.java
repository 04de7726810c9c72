package de.selsavel.server.logic.kpi.view;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.logic.kpi.AssetKpiConfigurationSet;
import de.selsavel.server.logic.kpi.CalculatorConfigurationException;
import de.selsavel.server.logic.kpi.CalculatorException;
import de.selsavel.server.logic.kpi.KpiEnvironment;
import de.selsavel.server.logic.kpi.KpiRunContext;
import de.selsavel.server.logic.kpi.impl.WidebandAggregateResult;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.tools.FileTools;
import de.selsavel.type.Scalars;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default kpi view based on the {@link KpiEnvironment} of the controller.
 * 
 * Reads the configured kpis of an asset via {@link BaseKpiView#getAssetKpiBaseConfig(AssetEntity, AttributeDAO)}
 * Executes the kpi calculation
 * 
 *
 */
public class BaseKpiView implements KpiView {
    private static Logger logger = LoggerFactory.getLogger(BaseKpiView.class);

    protected final UserInteractionController uiController;
    private KpiEnvironment configuredEnvironment;
    private KpiRunContext configuredContext;

    protected BaseKpiView(UserInteractionController uiController) {
        this.uiController = uiController;
    }

    @Override
    public Stream<KpiViewResult> streamLatestKpiValues() {
        throw new UnsupportedOperationException();
    }

    public Stream<KpiViewResult> streamKpiValues(RecordingMetaDataEntity rmde) {
        throw new UnsupportedOperationException();
    }

    public Stream<Stream<KpiViewResult>> streamAllKpiValues() {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks for the core attribute AssetKpiConfiguration of the asset in the current project configuration.
     * 
     * @param asset The asset to view
     * @param dao user dao to read from
     * @return {@link AssetKpiConfigurationSet} of the configured JSON configuration for the asset, or an empty optional, if none exists
     */
    public Optional<AssetKpiConfigurationSet> getAssetKpiBaseConfig(AssetEntity asset, AttributeDAO dao) {
        // The attribute is resolved against the current project's configuration, so the result
        // depends on which project the controller has selected.
        Optional<String> optJsonAttribute = dao.getAttributeValue(asset, uiController.getCurrentProject().getProjectConfiguration(), Attributes.CoreAttribute.AssetKpiConfiguration,
                String.class);
        // The JSON maps KPI names to configurations, and Gson fills the HashMap subclass directly.
        return optJsonAttribute.map(json -> FileTools.gson().fromJson(json, AssetKpiConfigurationSet.class));
    }

    public BaseKpiView setParameter(String paramName, Object value) {
        // Requires configure() to have succeeded first; otherwise configuredContext is null and
        // this throws a NullPointerException.
        this.configuredContext.setParameter(paramName, value);
        return this;
    }
    
    public <V> Optional<V> getKpiValue(RecordingMetaDataEntity rmde, String kpiId, Class<V> clazz) {
        Objects.requireNonNull(rmde);
        Objects.requireNonNull(kpiId);
        try {
            // The recording parameters must be set before initialize so the context is computed
            // for this recording. They stay set for later calls.
            this.setRecording(rmde);
            this.configuredContext.initialize();
            // Calculation errors are logged and turned into an empty Optional. The clazz argument
            // does not check the type of the result.
            return this.configuredContext.getOptionalResult(kpiId);
        } catch (CalculatorException e) {
            logger.error("error calculating " + kpiId, e);
        }
        return Optional.empty();
    }

    /**
     * Gets an optional kpi result of the currently set properties
     * 
     * @param <V>
     * @param kpiId
     * @param clazz
     * @return an empty optional if the kpi could not be calculated
     */
    public <V> Optional<V> getKpiValue(String kpiId, Class<V> clazz) {
        Objects.requireNonNull(kpiId);
        try {
            this.configuredContext.initialize();
            return this.configuredContext.getOptionalResult(kpiId);
        } catch (CalculatorException e) {
            logger.error("error calculating " + kpiId, e);
        }
        return Optional.empty();
    }

    public BaseKpiView configure() {
        this.configuredEnvironment = uiController.getKpiEnvironment();
        if (this.configuredEnvironment == null) {
            // Returns null rather than this when there is no environment or configuration fails,
            // so callers of create() must check for null.
            return null;
        }
        try {
            this.configuredContext = configuredEnvironment.configure();
            return this;
        } catch (CalculatorConfigurationException e) {
            logger.error("could not configure kpi view", e);
            // Cleared on failure so a half-configured environment is not kept.
            this.configuredEnvironment = null;
            return null;
        }
    }

    public void setRecording(RecordingMetaDataEntity rmd) {
        // Sets recording, project and asset in sequence. rmd must not be null.
        this.setParameter("currentRecording", rmd).setParameter("currentProject", rmd.getProject()).setParameter("currentAsset", rmd.getAsset());
    }

    /**
     * If possible converts the given kpi value into a number.
     * 
     * @throws UnsupportedOperationException if the kpi value cannot be converted. 
     * @param value
     * @return
     */
    public static Number convertKpiValueToScalar(final Object value) {
        Objects.requireNonNull(value, "Kpi value cannot be null");

        // The order matters: a wideband result yields its RMS value, and a plain Number is
        // returned as it is.
        if (value instanceof WidebandAggregateResult) {
            return ((WidebandAggregateResult) value).getMeanValue();
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Scalars.NumericQuantity) {
            // The quantity's content is assumed to be a Number; anything else throws
            // ClassCastException.
            return ((Scalars.NumericQuantity) value).get().doubleValue();
        }
        if (value instanceof IDSAggregateKpiValueSet) {
            return ((IDSAggregateKpiValueSet) value).getMaxValue();
        }

        throw new UnsupportedOperationException("Cannot convert " + (value.getClass().getName()) + " to scalar");
    }

    /**
     * Gets all names of all configured KPI's 
     * 
     * @param asset
     * @param dao 
     * @return
     */
    public Set<String> listKpiIds(AssetEntity asset, AttributeDAO dao) {
        // An asset with no configuration attribute gives an immutable empty set. Otherwise the set
        // is the live key view of the parsed map.
        return this.getAssetKpiBaseConfig(asset, dao).map(entry -> entry.keySet()).orElse(Collections.emptySet());
    }

    public static BaseKpiView create(UserInteractionController ctl) {
        // May return null; see configure().
        return new BaseKpiView(ctl).configure();
    }

    @Override
    public Stream<KpiViewResult> getKpiValueTrendAscending(KpiEntity kpi, OffsetDateTime fromTime, int maxResult) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Stream<KpiViewResult> getKpiValueTrendDescending(String kpi, OffsetDateTime toTime, int maxResult) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Stream<KpiViewResult> getKpiValueTrendDescending(String kpiId, Optional<OffsetDateTime> fromTime, Optional<OffsetDateTime> toTime, int maxResult) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Stream<KpiViewResult> getKpiValueTrendAscending(KpiEntity kpi, Optional<OffsetDateTime> fromTime, Optional<OffsetDateTime> toTime, int maxResult) {
        throw new UnsupportedOperationException();
    }
}
