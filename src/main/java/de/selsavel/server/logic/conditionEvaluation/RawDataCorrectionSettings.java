/*
 * Collects raw-data correction and resampling parameters as public, non-final instance fields with
 * defaults, read and assigned directly because there are no accessors. The object is Serializable,
 * and toString lists the values for inspection.
 */
package de.selsavel.server.logic.conditionEvaluation;

import java.io.Serial;
import java.io.Serializable;

/**
 * Here all settings for the resampling process are collected, such that all these parameters can easily be seen.
 *
 */
public class RawDataCorrectionSettings implements Serializable {
	@Serial
	private static final long serialVersionUID = -6983460653980929043L;

	public double exactFrequencyExtractorTolerancePercent = 90;
	public int estimatedRotationFrequencyCurveWindows = 5;
	/**
	 * Despite constant-style upper-case names, these are mutable instance fields, so each instance
	 * can hold its own values.
	 */
	public double ORDER_ANALYSIS_RECOMMEND_EXACTNESS = 4;
	public double ORDER_ANALYSIS_RECOMMEND_DELTA = 4;
	/**
	 * This limit is a double defaulting to 500, while the shortened length below is an int
	 * defaulting to 5.
	 */
	public double MAX_SECONDS_FOR_RAW_DATA_CORRECTION = 500;
	public int SHORTENED_SECONDS_FOR_RAW_DATA_CORRECTION = 5;
	public boolean ROTATION_FREQUENCY_ESTIMATION_USE_CEPSTRUM = false;
	/**
	 * Together with the maximum below it bounds the estimation range to 4 through 200 by default;
	 * a minimum above the maximum is not rejected here.
	 */
	public double ROTATION_FREQUENCY_ESTIMATION_MIN_FREQ = 4; // Min rot frequency estimation
	public double ROTATION_FREQUENCY_ESTIMATION_MAX_FREQ = 200; // Max rot frequency estimation
	public double MAX_STANDARD_DEVIATION_PERCENT = 0.2; // max standard deviation for the fine tuner estimation
	public int RESAMPLING_OVERSAMPLING_FACTOR = 1;
	public int RESAMPLING_ANTI_ALIASING_FILTER_ORDER = 4;
	public double RESAMPLING_ANTI_ALIASING_RELATIVE_BANDWIDTH = 0.93;
	public double TOLERANCE_PERCENT_FOR_MEAN_FREQENCY_ESTIMATION_AFTER_RESAMPLING = 2;
	public boolean FINE_TUNE_BY_VELOCITY_SPECTRUM = true;
	public double RESAMPLING_SAMPLES_PER_PULSE = 100;


	@Override
	public String toString() {
		// Labels are literal text, not derived from the field names, so log output must be
		// searched by the label as written, and renaming a field leaves its label unchanged.
		return "RawDataCorrectionSettings [" +
				"exactFrequencyExtractorTolerancePercent=" + exactFrequencyExtractorTolerancePercent +
				"\n\testimatedRotationFrequencyCurveWindows=" + estimatedRotationFrequencyCurveWindows +
				"ORDER_ANALYSIS_RECOMMAND_EXACTNESS=" + ORDER_ANALYSIS_RECOMMEND_EXACTNESS +
				"\n\tORDER_ANALYSIS_RECOMMAND_DELTA=" + ORDER_ANALYSIS_RECOMMEND_DELTA +
				"\n\tMAX_SECONDS_FOR_RAW_DATA_CORRECTION=" + MAX_SECONDS_FOR_RAW_DATA_CORRECTION +
				"\n\tSHORTENED_SECONDS_FOR_RAW_DATA_CORRECTION=" + SHORTENED_SECONDS_FOR_RAW_DATA_CORRECTION +
				"\n\tROTATION_FREQUENCY_ESTIMATION_USE_CEPSTRUM=" + ROTATION_FREQUENCY_ESTIMATION_USE_CEPSTRUM +
				"\n\tROTATION_FREQUENCY_ESTIMATION_MIN_FREQ=" + ROTATION_FREQUENCY_ESTIMATION_MIN_FREQ +
				"\n\tROTATION_FREQUENCY_ESTIMATION_MAX_FREQ=" + ROTATION_FREQUENCY_ESTIMATION_MAX_FREQ +
				"\n\tMAX_STANDARD_DEVIATION_PERCENT=" + MAX_STANDARD_DEVIATION_PERCENT +
				"\n\tRESAMPLING_OVERSAMPLING_FACTOR=" + RESAMPLING_OVERSAMPLING_FACTOR +
				"\n\tRESAMPLING_ANTI_ALIASING_FILTER_ORDER=" + RESAMPLING_ANTI_ALIASING_FILTER_ORDER +
				"\n\tREASAMPLING_ANTI_ALIASING_RELATIVE_BANDWIDTH=" + RESAMPLING_ANTI_ALIASING_RELATIVE_BANDWIDTH +
				"\n\tTOLERANCE_PERCENT_FOR_MEAN_FREQENCY_ESTIMATION_AFTER_RESAMPLING=" + TOLERANCE_PERCENT_FOR_MEAN_FREQENCY_ESTIMATION_AFTER_RESAMPLING +
				"\n\tFINE_TUNE_BY_VELOCITY_SPECTRUM=" + FINE_TUNE_BY_VELOCITY_SPECTRUM +
				"\n\tRESAMPLING_SAMPLES_PER_PULSE=" + RESAMPLING_SAMPLES_PER_PULSE +
           "]";
	}
}
