package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

import de.selsavel.type.Compressible;

/**
 * The class BearingFaultState.
 */
public enum BearingFaultState implements Compressible<BearingFaultState> { 

	/** The header identifier */
	Header(0),
	
	/** The bearing is determined with wear effects, which are always present on antifriction bearings.
	 * Furthermore the bearing is still in the target condition.
	 * Checks on antifriction bearing with fault are always recommened. 
	 * Serious fault states can always be determined already by star rating. */
	WithoutFaultFeatures(1),
	
	/** The bearing is determined with faults, its condition is at the limit of the target condition.
	 *  It is useful to perform an evaluation of the machine. 
	 *  Checks on the antifriction bearing with fault are always recommend. */
	BorderlineTargetCondition(2),
	
	/** The antifriction bearing works with an appearance of a fault.
	 * The machine or unit is NOT(!) affected by the fault. 
	 * Checks on the antifriction bearing with fault are always recommended, 
	 * as well as improvement measures on the vibration behavior/influence. */
	BearingFaultOperatingRange(3),
	
	/** The antifriction bearing works with an increasing fault.
	 * The machine or unit is affected by a low level vibration level by faults, 
	 * but the application of monitoring systems in office machines may be necessary.
	 * Checks on the antifriction bearing with fault are always recommend, 
	 * as well as improvement measures on the vibration behavior/influece. */
	BearingFaultLongTerm(4),
	
	/** The antifriction bearing works with an increasing fault.
	 * The machine or unit may be affected by an increased vibration level by faults, 
	 * but the application of monitoring systems in non-industrial environments may be necessary.
	 * Checks on the antifriction bearing with fault are always recommended, 
	 * as well as improvement measures on the vibration behavior/influence. */
	BearingFaultMediumTerm(5),
	
	/** The antifriction bearing works with a large damage and will fail. */
	BearingFaultShortTerm(6);
	
	/** The number to describe the damage. */
	final private int number;
	
	/**
	 * Initializes the enum with a specified number.
	 *
	 * @param number the number
	 */
	BearingFaultState(int number) {
		this.number = number;
	}
	
	/**
	 * Gets the localized message for the enum
	 *
	 * @return the localized message
	 */
	public String getLocalizedMessage() {
		return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
	}

	/**
	 * Gets the ID of the enum.
	 *
	 * @return the id
	 */
	public String getID() {
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * Search for the enum with the ID.
	 *
	 * @param id the id
	 * @return the bearing fault state
	 */
	public static BearingFaultState fromID(String id) {
		for (BearingFaultState ms : BearingFaultState.values()) {
			if (ms.getID().equals(id)) {
				return ms;
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the number to describe the damage
	 *
	 * @return the number
	 */
	public int asNumber() {
		return number;
	}
	
	@Override
	public BearingFaultState compress(BearingFaultState compressibleValue) {
		int value1 = this.asNumber();
		// A null argument counts as -1, below every number, so this is returned; e.g.
		// BearingFaultLongTerm(4) with null gives this.
		int value2 = compressibleValue == null ? -1 : compressibleValue.asNumber();
		
		int compare = value1 - value2;
		// Unlike the other states this never throws: the higher number wins, and on a tie the
		// argument is returned. Header(0) with any other state returns the other state.
		return compare > 0 ? this : compressibleValue;
	}
}
