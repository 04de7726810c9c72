package de.selsavel.server.config;

import de.selsavel.server.controller.tools.BearingFrequenciesSet;
import de.selsavel.server.data.mass.jpa.entities.BearingConfigEntity;
import de.selsavel.server.data.mass.jpa.entities.GearConfig;
import de.selsavel.server.data.mass.jpa.entities.MachineConfig;
import de.selsavel.server.data.mass.jpa.entities.OperatingConfig;

import java.io.Serializable;

/**
 * Data holder class that contains auxiliary information generated during a diagnosis workflow
 * for use in frequency calculation.
 *
 */
public class DiagnosisWorkflowMetaData implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable as long as the field layout is compatible.
	 */
	private static final long serialVersionUID = 8364870125854489233L;

	private BearingConfigEntity bearingConfig;
	private BearingFrequenciesSet bearingFrequencies;
	private GearConfig gearConfig;
	private MachineConfig machineConfig;
	private OperatingConfig operatingConfig;

	/**
	 * Mean RPM over some time specified for an entire time series. Can be NaN.
	 */
	private double meanRpm = Double.NaN;

	/**
	 * Rotation frequency given by operator. Can be NaN if none made.
	 */
	private double userEstimatedRotationFrequency = Double.NaN;
	
	/**
	 * Use this form when a bearing configuration is known; bearing frequencies start as null and
	 * can be set later.
	 */
	public DiagnosisWorkflowMetaData(
			BearingConfigEntity bearingConfig,
			GearConfig gearConfig,
			MachineConfig machineConfig,
			OperatingConfig operatingConfig) {
		this.bearingConfig = bearingConfig;
		this.bearingFrequencies = null;
		this.gearConfig=gearConfig;
		this.machineConfig=machineConfig;
		this.operatingConfig=operatingConfig;
	}
	
	/**
	 * Use this form when bearing frequencies are already computed; the bearing configuration then
	 * stays null.
	 */
	public DiagnosisWorkflowMetaData(
			BearingFrequenciesSet bearingFrequencies, GearConfig gearConfig,
			MachineConfig machineConfig,
			OperatingConfig operatingConfig) {
		this.bearingConfig = null;
		this.bearingFrequencies = bearingFrequencies;
		this.gearConfig=gearConfig;
		this.machineConfig=machineConfig;
		this.operatingConfig=operatingConfig;
	}
	
	

	/**
	 * Returns the mean RPM over some time. Note that this is very user-dependent. Can be NaN.
	 */
	public double getMeanRPM() {
		return meanRpm;
	}

	public double getMeanRotationFrequency() {
		// Converts RPM to revolutions per second, e.g. 1500 RPM gives 25 Hz; NaN stays NaN.
		return meanRpm / 60;
	}

	/**
	 * Returns the bearing configuration.
	 */
	public BearingConfigEntity getBearingConfig() {
		return bearingConfig;
	}

	/**
	 * Returns the gear configuration.
	 */
	public GearConfig getGearConfig() {
		return gearConfig;
	}

	public MachineConfig getMachineConfig() {
		return machineConfig;
	}

	/**
	 * Returns the operating configuration.
	 */
	public OperatingConfig getOperatingConfig() {
		return operatingConfig;
	}

	/**
	 * Returns the user estimated rotation frequency.
	 * Can be NaN, which has to be handled.
	 * 
	 * @return
	 */
	public double getUserEstimatedRotationFrequency() {
		return userEstimatedRotationFrequency;
	}

	public void setUserEstimatedRotationFrequency(double userEstimatedRotationFrequency) {
		this.userEstimatedRotationFrequency = userEstimatedRotationFrequency;
	}

	public void setMeanRotationFrequency(double freq) {
		// Inverse of getMeanRotationFrequency, e.g. 25 Hz is stored as 1500 RPM.
		meanRpm = freq * 60;
	}

	@Override
	public String toString() {
		return "DiagnosisWorkflowMetaData [bearingConfig=" + bearingConfig 
				+ "\n\tbearingFrequencies=" + bearingFrequencies 
				+ "\n\tgearConfig=" + gearConfig 
				+ "\n\tmachineConfig=" + machineConfig 
				+ "\n\toperatingConfig=" + operatingConfig 
				+ "\n\tmeanRpm=" + meanRpm 
				+ "\n\tuserEstimatedRotationFrequency=" + userEstimatedRotationFrequency + "]";
	}

	public BearingFrequenciesSet getBearingFrequencies() {
		return bearingFrequencies;
	}

	public void setBearingFrequencies(BearingFrequenciesSet bearingFrequencies) {
		this.bearingFrequencies = bearingFrequencies;
	}
	
	
}
