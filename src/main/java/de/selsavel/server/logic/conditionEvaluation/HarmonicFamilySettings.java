/*
 * Holds the tuning values that harmonic-family search and spectrum interpretation read, each field
 * with its default and a getter and setter pair. The setters assign without any check, so nothing
 * here computes or validates; what a value means is decided by the code that reads it. Instances
 * are plain mutable beans and Serializable, so they can be stored or passed along with the other
 * condition-evaluation settings. toString renders the values as a multi-line text for inspection.
 */
package de.selsavel.server.logic.conditionEvaluation;

import java.io.Serializable;

public class HarmonicFamilySettings implements Serializable {
	/**
	 * A fixed serialVersionUID lets Java serialization read earlier stored instances after fields
	 * are added or removed, as long as kept fields keep compatible types; changing this number
	 * makes those stored instances unreadable.
	 */
	private static final long serialVersionUID = -990836280114573163L;
	/**
	 * The default 99999999 sits far above every other count limit in this class (2, 3, 5, 10, 100,
	 * 200).
	 */
	private int harmonicFamilyCountByFirstAmplitude = 99999999; // basic approach to find harmonic families. I.e. get the spectrum's N-highest peaks and search for harmonics of them.
	private int remainingPeaksHighest = 2; // Search harmonics of the 2 highest peaks of a spectrum
	/**
	 * Kept as a double so fractional values such as the default 0.3 are possible; the setter
	 * stores zero or negative values unchanged.
	 */
	private double minFreqHarmonicFamily = 0.3; // minimal allowed base frequency of a harmonic family
	private int harmonicFamilyMaxHarmonics = 10; // Max Harmonics for one harmonicfamily

	/**
	 * Defaults to false, so the element stays hidden until a caller sets the flag through
	 * setShowFrequencyInterpretation.
	 */
	private boolean showFrequencyInterpretation = false; // show the expandable frontend element for interpretation data

	/**
	 * The ratio form suggests a value between 0 and 1, but no bound is enforced here; the default
	 * is 0.2.
	 */
	private double impulseToShockPatternMinRatio = 0.2; // Min ratio to keep the spectrum as impulse or change to shock-spectrum.

	private double unknownSignificantPeakWarnLevel = 0.08; // Peaks over this level of the whole spectrum are reported as warning.

    // interpretation for specific component vibrations with higher priorities
	private double priorityCorrectionFactorInnerRing = 2.0;  // Correction factor for f_IR, f_OR, f_OR+IR etc.
	/**
	 * Of the three priority factors only this one defaults to zero, against 2.0 for the inner ring
	 * and 1.5 for the rolling element.
	 */
	private double priorityCorrectionFactorCage = 0.0;  // Correction factor for f_C, f_C/I+ROT etc.
	private double priorityCorrectionFactorRollingElement = 1.5;  // Correction factor for f_R etc.
	/**
	 * Carries no unit or comment of its own; its default is 1.8, and its meaning is fixed only by
	 * the code that reads it through the getter.
	 */
	private double harmonicFamilyMinOverRotationFrequency = 1.8;
	private int maxUVOHarmonicFamilies = 3; // Max harmonic families of the UVO frequency analysis
	/**
	 * Written as a fraction, 0.05, while the relative-amplitude field below is written as 5.0 with
	 * Percent in its name; by those names both express five per hundred, and mixing the two scales
	 * would shift a limit a hundredfold.
	 */
	private double sidebandMinRatio = 0.05;
	/**
	 * Defaults to false, so without a call to setOnlyOneInterpretedHarmonicFamily the limit it
	 * names is not switched on.
	 */
	private boolean onlyOneInterpretedHarmonicFamily = false;
	private double harmonicFamilyMinRelativeAmplitudeOfFirstHarmonicPercent = 5.0;
	/**
	 * This and the next field are count caps labelled as performance limits, defaulting to 100
	 * high peaks and 200 low-frequency peaks; any int, including zero or a negative, is stored as
	 * given.
	 */
	private int performanceMaxHighPeaksInUnknownSpectrumPeakCalculator = 100;
	private int performanceMaxLowFrequencyPeaksInUnknownSpeactrumPeakCalculator = 200;
	/**
	 * Three separate upper frequency limits, one each for envelope, base and velocity spectra, so
	 * each can be changed alone even though all three default to 1000.
	 */
	private double maxFrequencyEnvelopeSpectrum = 1000;
	private double maxFrequencyBaseSpectrum = 1000;
	private double maxFrequencyVelocitySpectrum = 1000;

	/**
	 * These three settings belong together around base peaks: a minimum amplitude of 0.02, a
	 * significance threshold of 0.8 and a count of 5 neighbouring peaks.
	 */
	private double minAmplitudeOfBasePeaks = 0.02;
	private double thresholdAroundBasePeakForSignificance = 0.8;
	private int numberOfPeaksAroundBasePeak = 5;


	/**
	 * Builds one string by plain concatenation, the class name and first value on the opening line
	 * and each further name=value on its own tab-indented line; labels are literal text, so a new
	 * field appears here only if added by hand.
	 */
	@Override
	public String toString() {
		return "HarmonicFamilySettings[harmonicFamilyCountByFirstAmplitude=" + harmonicFamilyCountByFirstAmplitude + "\n\tremainingPeaksHighest=" + remainingPeaksHighest +
	           "\n\tminFreqHarmonicFamily=" + minFreqHarmonicFamily + "\n\tshowFrequencyInterpretation=" + showFrequencyInterpretation + "\n\timpulseToShockPatternMinRatio=" + impulseToShockPatternMinRatio +
	           "\n\tmaxUVOHarmoncFamilies=" + maxUVOHarmonicFamilies + "\n\tunknownSignificantPeakWarnLevel=" + unknownSignificantPeakWarnLevel +
	           "\n\tpriorityCorrectionFactorInnerRing=" + priorityCorrectionFactorInnerRing + "\n\tpriorityCorrectionFactorCage=" + priorityCorrectionFactorCage +
	           "\n\tpriorityCorrectionFactorRollingElement=" + priorityCorrectionFactorRollingElement + "\n\tharmonicFamilyMinOverRotationFrequency=" + harmonicFamilyMinOverRotationFrequency +
	           "\n\tmaxUVOHarmoncFamilies=" + maxUVOHarmonicFamilies + "\n\tsidebandMinRatio=" + sidebandMinRatio +
	           "\n\tonlyOneInterpretedHarmonicFamily=" + onlyOneInterpretedHarmonicFamily + "\n\tharmonicFamilyMinRelativeAmplitudeOfFirstHarmonicPercent=" + harmonicFamilyMinRelativeAmplitudeOfFirstHarmonicPercent +
	           "\n\tperformanceMaxHighPeaksInUnknownSpectrumPeakCalculator=" + performanceMaxHighPeaksInUnknownSpectrumPeakCalculator +
	           "\n\tperformanceMaxLowFrequencyPeaksInUnknownSpeactrumPeakCalculator=" + performanceMaxLowFrequencyPeaksInUnknownSpeactrumPeakCalculator +
	           "\n\tmaxFrequencyEnvelopeSpectrum=" + maxFrequencyEnvelopeSpectrum + "\n\tmaxFrequencyBaseSpectrum=" + maxFrequencyBaseSpectrum + "\n\tmaxFrequencyVelocitySpectrum=" + maxFrequencyVelocitySpectrum +
	           "\n\tminAmplitudeOfBasePeaks=" + minAmplitudeOfBasePeaks + "\n\tthresholdAroundBasePeakForSignificance=" + thresholdAroundBasePeakForSignificance + "\n\tnumberOfPeaksAroundBasePeak=" + numberOfPeaksAroundBasePeak +
	           "]";
	}



	public int getHarmonicFamilyCountByFirstAmplitude() {
		return harmonicFamilyCountByFirstAmplitude;
	}

	/**
	 * Like every setter in this class it assigns the argument directly, with no range check and no
	 * effect on any other field.
	 */
	public void setHarmonicFamilyCountByFirstAmplitude(int harmonicFamilyCountByFirstAmplitude) {
		this.harmonicFamilyCountByFirstAmplitude = harmonicFamilyCountByFirstAmplitude;
	}

	public int getRemainingPeaksHighest() {
		return remainingPeaksHighest;
	}

	public void setRemainingPeaksHighest(int remainingPeaksHighest) {
		this.remainingPeaksHighest = remainingPeaksHighest;
	}

	public double getMinFreqHarmonicFamily() {
		return minFreqHarmonicFamily;
	}

	public void setMinFreqHarmonicFamily(double minFreqHarmonicFamily) {
		this.minFreqHarmonicFamily = minFreqHarmonicFamily;
	}

	public int getHarmonicFamilyMaxHarmonics() {
		return harmonicFamilyMaxHarmonics;
	}

	public void setHarmonicFamilyMaxHarmonics(int harmonicFamilyMaxHarmonics) {
		this.harmonicFamilyMaxHarmonics = harmonicFamilyMaxHarmonics;
	}

	/**
	 * The boolean settings use is-prefixed getters, following JavaBeans naming, so bean-style
	 * lookup by property name finds them.
	 */
	public boolean isShowFrequencyInterpretation() {
		return showFrequencyInterpretation;
	}

	public void setShowFrequencyInterpretation(boolean showFrequencyInterpretation) {
		this.showFrequencyInterpretation = showFrequencyInterpretation;
	}

	public double getImpulseToShockPatternMinRatio() {
		return impulseToShockPatternMinRatio;
	}

	public void setImpulseToShockPatternMinRatio(double impulseToShockPatternMinRatio) {
		this.impulseToShockPatternMinRatio = impulseToShockPatternMinRatio;
	}

	public double getUnknownSignificantPeakWarnLevel() {
		return unknownSignificantPeakWarnLevel;
	}

	public void setUnknownSignificantPeakWarnLevel(double unknownSignificantPeakWarnLevel) {
		this.unknownSignificantPeakWarnLevel = unknownSignificantPeakWarnLevel;
	}

	public double getPriorityCorrectionFactorInnerRing() {
		return priorityCorrectionFactorInnerRing;
	}

	public void setPriorityCorrectionFactorInnerRing(double priorityCorrectionFactorInnerRing) {
		this.priorityCorrectionFactorInnerRing = priorityCorrectionFactorInnerRing;
	}

	public double getPriorityCorrectionFactorCage() {
		return priorityCorrectionFactorCage;
	}

	public void setPriorityCorrectionFactorCage(double priorityCorrectionFactorCage) {
		this.priorityCorrectionFactorCage = priorityCorrectionFactorCage;
	}

	public double getPriorityCorrectionFactorRollingElement() {
		return priorityCorrectionFactorRollingElement;
	}

	public void setPriorityCorrectionFactorRollingElement(double priorityCorrectionFactorRollingElement) {
		this.priorityCorrectionFactorRollingElement = priorityCorrectionFactorRollingElement;
	}

	public double getHarmonicFamilyMinOverRotationFrequency() {
		return harmonicFamilyMinOverRotationFrequency;
	}

	public void setHarmonicFamilyMinOverRotationFrequency(double harmonicFamilyMinOverRotationFrequency) {
		this.harmonicFamilyMinOverRotationFrequency = harmonicFamilyMinOverRotationFrequency;
	}

	public int getMaxUVOHarmonicFamilies() {
		return maxUVOHarmonicFamilies;
	}

	public void setMaxUVOHarmonicFamilies(int maxUVOHarmonicFamilies) {
		this.maxUVOHarmonicFamilies = maxUVOHarmonicFamilies;
	}

	public double getSidebandMinRatio() {
		return sidebandMinRatio;
	}

	public void setSidebandMinRatio(double sidebandMinRatio) {
		this.sidebandMinRatio = sidebandMinRatio;
	}

	public boolean isOnlyOneInterpretedHarmonicFamily() {
		return onlyOneInterpretedHarmonicFamily;
	}

	public void setOnlyOneInterpretedHarmonicFamily(boolean onlyOneInterpretedHarmonicFamily) {
		this.onlyOneInterpretedHarmonicFamily = onlyOneInterpretedHarmonicFamily;
	}

	public double getHarmonicFamilyMinRelativeAmplitudeOfFirstHarmonicPercent() {
		return harmonicFamilyMinRelativeAmplitudeOfFirstHarmonicPercent;
	}

	public void setHarmonicFamilyMinRelativeAmplitudeOfFirstHarmonicPercent(double harmonicFamilyMinRelativeAmplitudeOfFirstHarmonicPercent) {
		this.harmonicFamilyMinRelativeAmplitudeOfFirstHarmonicPercent = harmonicFamilyMinRelativeAmplitudeOfFirstHarmonicPercent;
	}

	public int getPerformanceMaxHighPeaksInUnknownSpectrumPeakCalculator() {
		return performanceMaxHighPeaksInUnknownSpectrumPeakCalculator;
	}

	public void setPerformanceMaxHighPeaksInUnknownSpectrumPeakCalculator(int performanceMaxHighPeaksInUnknownSpectrumPeakCalculator) {
		this.performanceMaxHighPeaksInUnknownSpectrumPeakCalculator = performanceMaxHighPeaksInUnknownSpectrumPeakCalculator;
	}

	public int getPerformanceMaxLowFrequencyPeaksInUnknownSpeactrumPeakCalculator() {
		return performanceMaxLowFrequencyPeaksInUnknownSpeactrumPeakCalculator;
	}

	public void setPerformanceMaxLowFrequencyPeaksInUnknownSpeactrumPeakCalculator(int performanceMaxLowFrequencyPeaksInUnknownSpeactrumPeakCalculator) {
		this.performanceMaxLowFrequencyPeaksInUnknownSpeactrumPeakCalculator = performanceMaxLowFrequencyPeaksInUnknownSpeactrumPeakCalculator;
	}

	public double getMaxFrequencyEnvelopeSpectrum() {
		return maxFrequencyEnvelopeSpectrum;
	}

	public void setMaxFrequencyEnvelopeSpectrum(double maxFrequencyEnvelopeSpectrum) {
		this.maxFrequencyEnvelopeSpectrum = maxFrequencyEnvelopeSpectrum;
	}

	public double getMaxFrequencyBaseSpectrum() {
		return maxFrequencyBaseSpectrum;
	}

	public void setMaxFrequencyBaseSpectrum(double maxFrequencyBaseSpectrum) {
		this.maxFrequencyBaseSpectrum = maxFrequencyBaseSpectrum;
	}

	public double getMaxFrequencyVelocitySpectrum() {
		return maxFrequencyVelocitySpectrum;
	}

	public void setMaxFrequencyVelocitySpectrum(double maxFrequencyVelocitySpectrum) {
		this.maxFrequencyVelocitySpectrum = maxFrequencyVelocitySpectrum;
	}

	public double getMinAmplitudeOfBasePeaks() {
		return minAmplitudeOfBasePeaks;
	}

	public void setMinAmplitudeOfBasePeaks(double minAmplitudeOfBasePeaks) {
		this.minAmplitudeOfBasePeaks = minAmplitudeOfBasePeaks;
	}

	public double getThresholdAroundBasePeakForSignificance() {
		return thresholdAroundBasePeakForSignificance;
	}

	public void setThresholdAroundBasePeakForSignificance(double thresholdAroundBasePeakForSignificance) {
		this.thresholdAroundBasePeakForSignificance = thresholdAroundBasePeakForSignificance;
	}

	public int getNumberOfPeaksAroundBasePeak() {
		return numberOfPeaksAroundBasePeak;
	}

	public void setNumberOfPeaksAroundBasePeak(int numberOfPeaksAroundBasePeak) {
		this.numberOfPeaksAroundBasePeak = numberOfPeaksAroundBasePeak;
	}

}
