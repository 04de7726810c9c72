/*
 * Holds the tuning parameters for finding significant peaks in spectra and in time series, as a
 * mutable, serializable bean whose defaults are set in the field initialisers. Every field has a
 * plain getter and setter that stores the value without any check, so zero, negative or
 * inconsistent values (for example a low-resolution order larger than the normal one) are kept as
 * given. toString writes each field on its own line for logging.
 */
package de.selsavel.server.logic.conditionEvaluation;

import java.io.Serializable;

public class SignificantPeakSettings implements Serializable {

	/**
	 * Fixed so that serialized settings stay readable as long as the field set matches; changing
	 * it makes earlier serialized instances fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -1340338819869370151L;
	
	private boolean globalMean = false;

	/**
	 * <code>true</code> iff neighbouring peaks are to be merged.
	 *<p> Useful in specially processed data with broadened peaks, e.g
	 *when using a <code>WindowFunction</code>.
	 */
	private boolean combineNeighbouredPeaks = false;
	
	/**
	 * Two filter orders are stored side by side, 11 and 5 by default; this class does not choose
	 * between them, so the caller decides which resolution applies.
	 */
	private int spectrumPeakFilterOrderNormalResolution = 11;
	private int spectrumPeakFilterOrderLowResolution = 5;
	/**
	 * Default of 50, in Hz as stated on its getter.
	 */
	private double significantPeaksResolutionThreshold = 50;
	/**
	 * Spectrum peaks get a higher default threshold (1.4) than time-series peaks (1.1 below); the
	 * two are independent and are set separately.
	 */
	private double minSignificanceOfSignificantSpectrumPeaks = 1.4;

	private int timeSeriesPeakFilterOrder = 11;

	private double minSignificanceOfSignificantTimeSeriesPeaks = 1.1;
	
	private boolean timeSeriesPeaksOnlyPositive = true;
	
	/**
	 * In [Hz].
	 */
	private double significantPeaksMaxFrequency = 3000;
	
	/**
	 * Computed per instance at construction, so it starts at about 1.4142 and toString prints it
	 * as 1.4142135623730951.
	 */
	private double spectrumPeakFilterThresholdMultiple = Math.sqrt(2);

	@Override
	public String toString() {
		// The first field follows the opening bracket directly, while every later one is preceded
		// by a newline and a tab, and the closing bracket follows the last value with no newline.
		return "SignificantPeakSettings [" +
				"globalMean=" + globalMean + "\n" +
				"\tcombineNeighbouredPeaks=" + combineNeighbouredPeaks + "\n" +
				"\tspectrumPeakFilterOrderNormalResolution=" + spectrumPeakFilterOrderNormalResolution + "\n" +
				"\tspectrumPeakFilterOrderLowResolution=" + spectrumPeakFilterOrderLowResolution + "\n" +
				"\tsignificantPeaksResolutionThreshold=" + significantPeaksResolutionThreshold + "\n" +
				"\tminSignificanceOfSignificantSpectrumPeaks=" + minSignificanceOfSignificantSpectrumPeaks + "\n" +
				"\ttimeSeriesPeakFilterOrder=" + timeSeriesPeakFilterOrder + "\n" +
				"\tminSignificanceOfSignificantTimeSeriesPeaks=" + minSignificanceOfSignificantTimeSeriesPeaks + "\n" +
				"\ttimeSeriesPeaksOnlyPositive=" + timeSeriesPeaksOnlyPositive + "\n" +
				"\tsignificantPeaksMaxFrequency=" + significantPeaksMaxFrequency + "\n" +
				"\tspectrumPeakFilterThresholdMultiple=" + spectrumPeakFilterThresholdMultiple + "]";
	}
	

	public boolean isGlobalMean() {
		return globalMean;
	}

	public void setGlobalMean(boolean globalMean) {
		this.globalMean = globalMean;
	}
	

	public boolean isCombineNeighbouredPeaks() {
		return combineNeighbouredPeaks;
	}

	public void setCombineNeighbouredPeaks(boolean combineNeighbouredPeaks) {
		this.combineNeighbouredPeaks = combineNeighbouredPeaks;
	}

	public int getSpectrumPeakFilterOrderNormalResolution() {
		return spectrumPeakFilterOrderNormalResolution;
	}

	/**
	 * @param spectrumPeakFilterOrderNormalResolution length of the neighborhood to look for peaks in the spectrum
	 */
	public void setSpectrumPeakFilterOrderNormalResolution(int spectrumPeakFilterOrderNormalResolution) {
		// The value is stored unchecked; nothing here enforces a positive length.
		this.spectrumPeakFilterOrderNormalResolution = spectrumPeakFilterOrderNormalResolution;
	}

	public int getSpectrumPeakFilterOrderLowResolution() {
		return spectrumPeakFilterOrderLowResolution;
	}

	public void setSpectrumPeakFilterOrderLowResolution(int spectrumPeakFilterOrderLowResolution) {
		this.spectrumPeakFilterOrderLowResolution = spectrumPeakFilterOrderLowResolution;
	}

	/**
	 * In Hz.
	 */
	public double getSignificantPeaksResolutionThreshold() {
		return significantPeaksResolutionThreshold;
	}

	/**
	 * Peaks that are closer to each other than <code>significantPeaksResolutionThreshold</code> [Hz] apart in the
	 * spectrum are considered to be one peak.
	 * @param significantPeaksResolutionThreshold
	 */
	public void setSignificantPeaksResolutionThreshold(double significantPeaksResolutionThreshold) {
		// No check that the threshold is positive; a value of zero or less is stored as given.
		this.significantPeaksResolutionThreshold = significantPeaksResolutionThreshold;
	}

	public double getMinSignificanceOfSignificantSpectrumPeaks() {
		return minSignificanceOfSignificantSpectrumPeaks;
	}

	/**
	 * Sets the peak prominence threshold.
	 * @param minSignificanceOfSignificantSpectrumPeaks
	 */
	public void setMinSignificanceOfSignificantSpectrumPeaks(double minSignificanceOfSignificantSpectrumPeaks) {
		this.minSignificanceOfSignificantSpectrumPeaks = minSignificanceOfSignificantSpectrumPeaks;
	}

	public int getTimeSeriesPeakFilterOrder() {
		return timeSeriesPeakFilterOrder;
	}

	public void setTimeSeriesPeakFilterOrder(int timeSeriesPeakFilterOrder) {
		this.timeSeriesPeakFilterOrder = timeSeriesPeakFilterOrder;
	}

	public double getMinSignificanceOfSignificantTimeSeriesPeaks() {
		return minSignificanceOfSignificantTimeSeriesPeaks;
	}


	/**
	 * Sets the prominence threshold.
	 * @param minSignificanceOfSignificantTimeSeriesPeaks
	 */
	public void setMinSignificanceOfSignificantTimeSeriesPeaks(double minSignificanceOfSignificantTimeSeriesPeaks) {
		this.minSignificanceOfSignificantTimeSeriesPeaks = minSignificanceOfSignificantTimeSeriesPeaks;
	}

	public boolean isTimeSeriesPeaksOnlyPositive() {
		return timeSeriesPeaksOnlyPositive;
	}

	public void setTimeSeriesPeaksOnlyPositive(boolean timeSeriesPeaksOnlyPositive) {
		this.timeSeriesPeaksOnlyPositive = timeSeriesPeaksOnlyPositive;
	}


	/**
	 * In [Hz].
	 */
	public double getSignificantPeaksMaxFrequency() {
		return significantPeaksMaxFrequency;
	}


	/**
	 * Ignore peaks with higher frequencies than <code>significantPeaksMaxFrequency</code> [Hz].
	 */
	public void setSignificantPeaksMaxFrequency(double significantPeaksMaxFrequency) {
		// Stored unchecked; the default of 3000 Hz applies until this is called.
		this.significantPeaksMaxFrequency = significantPeaksMaxFrequency;
	}

	public double getSpectrumPeakFilterThresholdMultiple() {
		return spectrumPeakFilterThresholdMultiple;
	}

	public void setSpectrumPeakFilterThresholdMultiple(double spectrumPeakFilterThresholdMultiple) {
		// Replaces the sqrt(2) default; any double, including zero or NaN, is accepted.
		this.spectrumPeakFilterThresholdMultiple = spectrumPeakFilterThresholdMultiple;
	}
}
