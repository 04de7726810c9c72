/*
 * Serializable holder for six frequency and amplitude thresholds with defaults, exposed through
 * plain getters and setters and nested inside ConditionEvaluationSettings.
 */
package de.selsavel.server.logic.conditionEvaluation;

import java.io.Serializable;

public class AxialLoadTestSettings implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -8853929204169711174L;
	private double minFrequency = 10; // 10Hz
	private double seperationFrequency = 1000; // 1000Hz
	private double maxFrequency = 10000; // 10000Hz
	private double thresholdAmplitude = 0.1;
	private double thresholdFrequency = 10000; // 10000Hz
	private double minCenterFrequency = 5000; // 5000Hz

	@Override
	public String toString() {
		// Puts each value on its own tab-indented line so the text nests inside
		// ConditionEvaluationSettings.toString output.
		return "ImpactSoundTestSettings [" + "minFrequency=" + minFrequency + "\n\t" + "separationFrequency="
				+ seperationFrequency + "\n\t" + "maxFrequency=" + maxFrequency + "\n\t" + "thresholdAmplitude="
				+ thresholdAmplitude + "\n\t" + "thresholdFrequency=" + thresholdFrequency + "\n\t"
				+ "minCenterFrequency=" + minCenterFrequency + "]";
	}

	public double getMinFrequency() {
		return minFrequency;
	}

	public void setMinFrequency(double minFrequency) {
		this.minFrequency = minFrequency;
	}

	public double getSeperationFrequency() {
		return seperationFrequency;
	}

	/**
	 * Setters store values unchecked, so the default order 10 < 1000 < 10000 of the minimum,
	 * separation and maximum frequencies is not enforced.
	 */
	public void setSeperationFrequency(double seperationFrequency) {
		this.seperationFrequency = seperationFrequency;
	}

	public double getMaxFrequency() {
		return maxFrequency;
	}

	public void setMaxFrequency(double maxFrequency) {
		this.maxFrequency = maxFrequency;
	}

	public double getThresholdAmplitude() {
		return thresholdAmplitude;
	}

	public void setThresholdAmplitude(double thresholdAmplitude) {
		this.thresholdAmplitude = thresholdAmplitude;
	}

	public double getThresholdFrequency() {
		return thresholdFrequency;
	}

	public void setThresholdFrequency(double thresholdFrequency) {
		this.thresholdFrequency = thresholdFrequency;
	}

	public double getMinCenterFrequency() {
		return minCenterFrequency;
	}

	public void setMinCenterFrequency(double minCenterFrequency) {
		this.minCenterFrequency = minCenterFrequency;
	}

}
