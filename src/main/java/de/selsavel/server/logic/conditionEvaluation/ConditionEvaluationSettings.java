/*
 * Gathers the tunables for condition evaluation: four nested settings objects plus public numeric
 * and boolean fields with defaults. get() builds a new instance from a classpath JSON resource.
 * The resource path comes from the application config key conditionevaluation.settings and
 * defaults to /conditionEvaluationSettings.json. If the resource is absent, unreadable or loads as
 * null, a default-constructed instance is returned instead, so callers never get null. Each call
 * rereads the resource; nothing is cached.
 */
package de.selsavel.server.logic.conditionEvaluation;

import config.AppConfig;

import de.selsavel.tools.FileTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionEvaluationSettings implements Serializable {
	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -6404773014239631965L;
	private static final Logger logger = LoggerFactory.getLogger(ConditionEvaluationSettings.class);
	/**
	 * The nested sections start non-null, so a default instance can be used without checks; a
	 * loaded file or a setter may replace them.
	 */
	private HarmonicFamilySettings harmonicFamilySettings = new HarmonicFamilySettings();
	private SignificantPeakSettings significantPeakSettings = new SignificantPeakSettings();
	private AxialLoadTestSettings axialLoadTestParameters = new AxialLoadTestSettings();
	private SignalConditionEvaluationSettings signalConditionSettings = new SignalConditionEvaluationSettings();

	/**
	 * These public fields are mutable despite their constant-style names, so a change made through
	 * one instance is seen by every holder of that same instance.
	 */
	public double UNCERTAINTY_PERCENT_FINE = 1.0; // 1%

	public double HIGHER_HARMONICS_WEIGHTING_FACTOR = 0.8;

	public double REMAINING_AREA_PERCENTAGE = 20.0; // 20%

	public int KIN_SIG_DISTRIBUTION_GRANULARITY = 61;

	public boolean KIN_SIG_DISTRIBUTION_SYMMETRIC = true; // true -> symmetric around 0

	public double IMPULSE_SERIES_TOLERANCE_PERCENT = 3.0; // 3%

	public int IMPULSE_SERIES_MIN_PEAKS = 4;
	public double MIN_AMPLITUDE_CORRECTION_FACTOR_PER_HZ = 0.01; // 1 per 100 Hz
	public int APPROPRIATE_SPECTRUM_PEAKS_RESOLUTION = 200;
	public int APPROPRIATE_TIME_SIGNAL_PEAKS_RESOLUTION = 5;
	public double ROTATION_FREQUENCY_UNCERTAINTY_PERCENT = 1.5; // 1.5%

	public double KINEMTATICS_TOLERANCE_IF_KNOWN_IN_PERCENT = 3.0;
	public double KINEMTATICS_TOLERANCE_WITH_LOOSENESS_IN_PERCENT = 10.0;
	public double SPECTRUM_NOISE_LOWBAND_HZ = 100.0;
	public double SPECTRUM_NOISE_THRESHOLD = 0.5; // 50%
	public int PERFORMANCE_MAX_PEAKS_IN_PERIOD_SEARCH = 20000;
	public int REMAINING_VALUE_LOWER_BOUND = 3000;
	public int LINEAR_RANGE_UPPER_BOUND = 3000;

	public double MAX_MARKER_FREQUENCY = 1000.0;
	public int PERFORMANCE_MAX_LENGTH_FOR_CONDITION_EVALUATION = 10000000;
	public boolean PERFORMANCE_ABORT_IF_TOO_LONG = true;

	/**
	 * Tries the configured resource first and builds a default instance only when that attempt
	 * produced nothing.
	 */
	public static ConditionEvaluationSettings get() {
		ConditionEvaluationSettings settingsFromFile = null;
		String settingsResource = AppConfig.get().get("conditionevaluation.settings",
				"/conditionEvaluationSettings.json");
		// With a leading slash, Class.getResourceAsStream resolves the path from the classpath
		// root; without one it would be relative to this package. The stream is closed by
		// try-with-resources.
		try (InputStream istr = ConditionEvaluationSettings.class.getResourceAsStream(settingsResource)) {
			// A null stream means the resource was not found; this is only logged at debug level,
			// and the defaults are used.
			if (istr != null) {
				settingsFromFile = FileTools.loadConfigResource(istr,
						ConditionEvaluationSettings.class);
			} else {
				logger.debug("error reading conditionevaluation settings from {}", settingsResource);
			}
		} catch (IOException e) {
			// Covers read or close failures; after logging, control falls through to the default
			// instance.
			logger.error("error reading conditionevaluation settings from {}", settingsResource, e);
		}
		if (settingsFromFile != null) {
			return settingsFromFile;
		}
		return new ConditionEvaluationSettings();
	}

	@Override
	public String toString() {
		// Nested sections print through their own toString, each on a tab-indented line.
		return "ConditionEvaluationSettings ["
				+ "harmonicFamilySettings=" + harmonicFamilySettings + "\n\t"
				+ "significantPeakSettings=" + significantPeakSettings + "\n\t"
				+ "axialLoadTestParameters=" + axialLoadTestParameters + "\n\t"
				+ "signalConditionSettings=" + signalConditionSettings + "\n\t"
				+ "UNCERTAINTY_PERCENT_FINE=" + UNCERTAINTY_PERCENT_FINE + "\n\t"
				+ "HIGHER_HARMONICS_WEIGHTING_FACTOR=" + HIGHER_HARMONICS_WEIGHTING_FACTOR + "\n\t"
				+ "REMAINING_AREA_PERCENTAGE=" + REMAINING_AREA_PERCENTAGE + "\n\t"
				+ "KIN_SIG_DISTRIBUTION_GRANULARITY=" + KIN_SIG_DISTRIBUTION_GRANULARITY + "\n\t"
				+ "KIN_SIG_DISTRIBUTION_SYMMETRIC=" + KIN_SIG_DISTRIBUTION_SYMMETRIC + "\n\t"
				+ "IMPULSE_SERIES_TOLERANCE_PERCENT=" + IMPULSE_SERIES_TOLERANCE_PERCENT + "\n\t"
				+ "IMPULSE_SERIES_MIN_PEAKS=" + IMPULSE_SERIES_MIN_PEAKS + "\n\t"
				+ "MIN_AMPLITUDE_CORRECTION_FACTOR_PER_HZ=" + MIN_AMPLITUDE_CORRECTION_FACTOR_PER_HZ + "\n\t"
				+ "APPROPRIATE_SPECTRUM_PEAKS_RESOLUTION=" + APPROPRIATE_SPECTRUM_PEAKS_RESOLUTION + "\n\t"
				+ "APPROPRIATE_TIME_SIGNAL_PEAKS_RESOLUTION=" + APPROPRIATE_TIME_SIGNAL_PEAKS_RESOLUTION + "\n\t"
				+ "ROTATION_FREQUENCY_UNCERTAINTY_PERCENT=" + ROTATION_FREQUENCY_UNCERTAINTY_PERCENT + "\n\t"
				+ "KINEMTATICS_TOLERANCE_IF_KNOWN_IN_PERCENT=" + KINEMTATICS_TOLERANCE_IF_KNOWN_IN_PERCENT + "\n\t"
				+ "KINEMTATICS_TOLERANCE_WITH_LOOSENESS_IN_PERCENT="
				+ KINEMTATICS_TOLERANCE_WITH_LOOSENESS_IN_PERCENT + "\n\t"
				+ "SPECTRUM_NOISE_LOWBAND_HZ=" + SPECTRUM_NOISE_LOWBAND_HZ + "\n\t"
				+ "SPECTRUM_NOISE_THRESHOLD=" + SPECTRUM_NOISE_THRESHOLD + "\n\t"
				+ "PERFORMANCE_MAX_PEAKS_IN_PERIOD_SEARCH=" + PERFORMANCE_MAX_PEAKS_IN_PERIOD_SEARCH + "\n\t"
				+ "REMAINING_VALUE_LOWER_BOUND=" + REMAINING_VALUE_LOWER_BOUND + "\n\t"
				+ "LINEAR_RANGE_UPPER_BOUND=" + LINEAR_RANGE_UPPER_BOUND + "\n\t"
				+ "MAX_MARKER_FREQUENCY=" + MAX_MARKER_FREQUENCY + "\n\t"
				+ "PERFORMANCE_MAX_LENGTH_FOR_CONDITION_EVALUATION="
				+ PERFORMANCE_MAX_LENGTH_FOR_CONDITION_EVALUATION + "\n\t"
				+ "PERFORMANCE_ABORT_IF_TOO_LONG=" + PERFORMANCE_ABORT_IF_TOO_LONG + "]";
	}

	/**
	 * Leaves every field at its declared default; get() relies on this for its fallback.
	 */
	public ConditionEvaluationSettings() {
	}

	public HarmonicFamilySettings getHarmonicFamilySettings() {
		return harmonicFamilySettings;
	}

	/**
	 * Like the other setters, this accepts null, which would replace the non-null default section.
	 */
	public void setHarmonicFamilySettings(HarmonicFamilySettings harmonicFamilySettings) {
		this.harmonicFamilySettings = harmonicFamilySettings;
	}

	public SignificantPeakSettings getSignificantPeakSettings() {
		return significantPeakSettings;
	}

	public void setSignificantPeakSettings(SignificantPeakSettings significantPeakSettings) {
		this.significantPeakSettings = significantPeakSettings;
	}

	public AxialLoadTestSettings getAxialLoadTestParameters() {
		return axialLoadTestParameters;
	}

	public void setAxialLoadTestParameters(AxialLoadTestSettings axialLoadTestParameters) {
		this.axialLoadTestParameters = axialLoadTestParameters;
	}

	public SignalConditionEvaluationSettings getSignalConditionSettings() {
		return signalConditionSettings;
	}

	public void setSignalConditionSettings(SignalConditionEvaluationSettings signalConditionSettings) {
		this.signalConditionSettings = signalConditionSettings;
	}

}
