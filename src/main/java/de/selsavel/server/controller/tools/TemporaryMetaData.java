/*
 * Combines a persisted bearing configuration and a bearing frequency set with a user's estimated
 * mean rotation frequency and its tolerance. The four shared bearing properties (manufacturer,
 * identifier, type, rolling element type) are read through both objects, preferring the
 * configuration's value and falling back to the frequency set, and are written to both. Either
 * object may be unset: any NullPointerException raised while reading or writing is swallowed, so
 * getters yield null and setters skip that target.
 */
package de.selsavel.server.controller.tools;

import de.selsavel.server.data.mass.jpa.entities.BearingConfigEntity;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingRollingelementTyp;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingType;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Uses one bearing frequency set to obtain general information of a bearing and additionally includes all bearing configuration entity parameters as well as an estimated mean
 * rotation frequency and related tolerance.
 */
public class TemporaryMetaData {
    /**
     * Boxed so that null means no estimate has been given; toString's %f prints "null" in that
     * case.
     */
    private Double userEstimatedMeanRotationFrequency;
    private Double toleranceOfUserEstimatedMeanRotationFrequency;
    /**
     * Primary source for the shared bearing properties; may be null.
     */
    private BearingConfigEntity bearingConfig;
    /**
     * Fallback source for the shared bearing properties and a second write target; may be null.
     */
    private BearingFrequenciesSet bearingFrequencies;

    public Double getUserEstimatedMeanRotationFrequency() {
        return userEstimatedMeanRotationFrequency;
    }

    public void setUserEstimatedMeanRotationFrequency(Double userEstimatedMeanRotationFrequency) {
        this.userEstimatedMeanRotationFrequency = userEstimatedMeanRotationFrequency;
    }

    public Double getToleranceOfUserEstimatedMeanRotationFrequency() {
        return toleranceOfUserEstimatedMeanRotationFrequency;
    }

    public void setToleranceOfUserEstimatedMeanRotationFrequency(Double toleranceOfUserEstimatedMeanRotationFrequency) {
        this.toleranceOfUserEstimatedMeanRotationFrequency = toleranceOfUserEstimatedMeanRotationFrequency;
    }

    public BearingConfigEntity getBearingConfig() {
        return bearingConfig;
    }

    public void setBearingConfig(BearingConfigEntity bearingConfig) {
        this.bearingConfig = bearingConfig;
    }

    public BearingFrequenciesSet getBearingFrequencies() {
        return bearingFrequencies;
    }

    public void setBearingFrequencies(BearingFrequenciesSet bearingFrequencies) {
        this.bearingFrequencies = bearingFrequencies;
    }

    public String getManufacturer() {
        // With bearingConfig null or its manufacturer null, the frequency set's manufacturer is
        // returned; if that is missing too, the result is null.
        return getValue(() -> bearingConfig.getManufacturer(), () -> bearingFrequencies.getManufacturer());
    }

    public void setManufacturer(String manufacturer) {
        // Each target is written in its own guarded call, so a null bearingConfig does not stop
        // the frequency set from being updated.
        acceptIfNoNPE(manu -> bearingConfig.setManufacturer(manu), manufacturer);
        acceptIfNoNPE(manu -> bearingFrequencies.setManufacturer(manu), manufacturer);
    }

    public String getIdentifier() {
        return getValue(() -> bearingConfig.getIdentifier(), () -> bearingFrequencies.getIdentifier());
    }

    public void setIdentifier(String identifier) {
        acceptIfNoNPE(id -> bearingConfig.setIdentifier(id), identifier);
        acceptIfNoNPE(id -> bearingFrequencies.setIdentifier(id), identifier);
    }

    public BearingType getBearingType() {
        return getValue(() -> bearingConfig.getType(), () -> bearingFrequencies.getBearingType());
    }

    public void setBearingType(BearingType bearingType) {
        acceptIfNoNPE(type -> bearingConfig.setType(type), bearingType);
        acceptIfNoNPE(type -> bearingFrequencies.setBearingType(type), bearingType);
    }

    public BearingRollingelementTyp getBearingRollingElementTyp() {
        return getValue(() -> bearingConfig.getRollingElementType(), () -> bearingFrequencies.getBearingRollingElementTyp());
    }

    public void setBearingRollingElementTyp(BearingRollingelementTyp bearingRollingElementTyp) {
        acceptIfNoNPE(type -> bearingConfig.setRollingElementType(type), bearingRollingElementTyp);
        acceptIfNoNPE(type -> bearingFrequencies.setBearingRollingElementTyp(type), bearingRollingElementTyp);
    }

    /**
     * Returns the first non-null value, trying the configuration first; a NullPointerException
     * from either supplier is treated as no value.
     */
    private <T> T getValue(Supplier<T> configValueSupplier, Supplier<T> frequenciesValueSupplier) {
        T configValue = null;
        try {
            configValue = configValueSupplier.get();
        } catch (NullPointerException e) {
            // do nothing
        }

        // A null value from an existing configuration falls through to the frequency set just as a
        // missing configuration does.
        if (configValue != null) {
            return configValue;
        }

        try {
            return frequenciesValueSupplier.get();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Applies the consumer and ignores a NullPointerException, such as one from dereferencing an
     * unset target object.
     */
    private <T> void acceptIfNoNPE(Consumer<T> consumer, T value) {
        try {
            consumer.accept(value);
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    @Override
    public String toString() {
        // The null checks avoid calling toString on an unset object; the rotation values print
        // with six decimals by %f.
        return String.format("TemporaryMetaData:%n -BearingFrequency=%s %n -BearingConfig=%s %n -rotation frequency=%f %n -rotation frequency tolerance=%f", (bearingFrequencies == null ? null : bearingFrequencies.toString()) , (bearingConfig == null ? null : bearingConfig.toString()), userEstimatedMeanRotationFrequency, toleranceOfUserEstimatedMeanRotationFrequency);
    }


}
