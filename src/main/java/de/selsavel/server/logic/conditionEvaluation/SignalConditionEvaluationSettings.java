/*
 * Holds eight thresholds and limits for judging signal condition, each with a default. The four
 * skislope and settling values have getters and setters, while the other four have only getters,
 * so no method here changes them after construction. toString lists all eight.
 */
package de.selsavel.server.logic.conditionEvaluation;

import java.io.Serial;
import java.io.Serializable;

/**
 * Settings for the evaluation of the signal condition.
 *
 */
public class SignalConditionEvaluationSettings implements Serializable {
	@Serial
	private static final long serialVersionUID = -2882417336985926656L;
	/**
	 * Frequency and threshold come in pairs: skislope defaults to 1 and 2, settling to 3 and 2.
	 */
	private double skislopeFrequency = 1D;
	private double skislopeThreshold = 2D;
	private double settlingFrequency = 3D;
	private double settlingThreshold = 2D;
	private int spectrumResolutionMaxHarmonics = 10;
	/**
	 * The difference count of 10 and the difference threshold of 0.001 form one pair, next to an
	 * int step count of 1000.
	 */
	private int minAmplitudesDifferenceCount = 10;
	private double minAmplitudesDifferenceThreshold = 0.001;
	private int minAmplitudeStepCount = 1000;

	/**
	 * The label reads SignalConditionSettings rather than the class name, since it is literal text
	 * and each value follows on its own tab-indented line.
	 */
	@Override
	public String toString() {
		return "SignalConditionSettings [skislopeFrequency=" + skislopeFrequency +
					"\n\tskislopeThreshold=" + skislopeThreshold +
					"\n\tsettlingFrequency=" + settlingFrequency +
					"\n\tsettlingThreshold=" + settlingThreshold +
					"\n\tspectrumResolutionMaxHarmonics=" + spectrumResolutionMaxHarmonics +
					"\n\tminAmplitudesDifferenceCount=" + minAmplitudesDifferenceCount +
		            "\n\tminAmplitudesDifferenceThreshold=" + minAmplitudesDifferenceThreshold +
		            "\n\tminAmplitudeStepCount=" + minAmplitudeStepCount + "]";
	}


	public double getSkislopeFrequency() {
		return skislopeFrequency;
	}

	public void setSkislopeFrequency(double skislopeFrequency) {
		this.skislopeFrequency = skislopeFrequency;
	}
	public double getSkislopeThreshold() {
		return skislopeThreshold;
	}
	public void setSkislopeThreshold(double skislopeThreshold) {
		this.skislopeThreshold = skislopeThreshold;
	}
	public double getSettlingFrequency() {
		return settlingFrequency;
	}
	public void setSettlingFrequency(double settlingFrequency) {
		this.settlingFrequency = settlingFrequency;
	}
	public double getSettlingThreshold() {
		return settlingThreshold;
	}
	public void setSettlingThreshold(double settlingThreshold) {
		this.settlingThreshold = settlingThreshold;
	}
	/**
	 * From here on only getters exist, so these four values keep the defaults set in their field
	 * declarations.
	 */
	public int getSpectrumResolutionMaxHarmonics() {
		return spectrumResolutionMaxHarmonics;
	}
	public int getMinAmplitudesDifferenceCount() {
		return minAmplitudesDifferenceCount;
	}

	public double getMinAmplitudesDifferenceThreshold() {
		return minAmplitudesDifferenceThreshold;
	}

	public int getMinAmplitudeStepCount() {
		return minAmplitudeStepCount;
	}

}
