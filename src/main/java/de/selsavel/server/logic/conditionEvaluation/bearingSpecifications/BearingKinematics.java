package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * The class BearingKinematics
 */
public enum BearingKinematics {

	/** The header. */
	Header,

	/** The cycling frequencies and the corresponding defect frequencies are unknown. */
	Unknown, 
	
	/** The cycling frequencies of the shaft are known or calculated from the shaft kinematics. */
	KnownShaft, 
	
	/** The antifriction bearing and manufacture is known. */
	KnownBearingAndManufacture, 
	
	/** The antifriction bearing, manufacture and date is known. */
	KnownBearingAndManufactureAndDate, 
	
	/** The described target kinematics of the antifriction bearing and the determined cycling frequencies are different. 
	 * An analysis are carried out according to the target kinematic. */
	DifferentCyclingFrequencyAndTargetKinematics
}
