package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

import de.selsavel.type.Compressible;

/**
 * The class BearingDamageState.
 */
public enum BearingDamageState implements Compressible<BearingDamageState> {
	
	/** The header identifier */
	Header(0),
	
	/** The antifriction bearing works without any failures, the latest data was not checked,
	 * give evidence of an unusable state of the antifriction bearing. */
	Unknown(1),
	
	/** The status of the antifriction bearing is unclear. */
	Unclear(2),
	
	/** The antifriction bearing works without any damages. */
	Undamaged(3),
	
	/** The antifriction bearing works with an appearance of a damage.
	 * The antifriction bearing is in permissible operating condition. */
	Appearance(4),
	
	/** The antifriction bearing works with an increasing damage.
	 * The antifriction bearing is in permissible operating condition. */
	Growth(5),
	
	/** The antifriction bearing works with an increasing damage.
	 * The antifriction bearing may be in permissible operating condition. */
	Transition(6),
	
	/** The antifriction bearing works with a large damage and will fail. */
	EndStage(7);
	
	/** The number to describe the damage. */
	final private int number;
	
	/**
	 * Initializes the enum with a specified number.
	 *
	 * @param number the number
	 */
	BearingDamageState(int number) {
		this.number = number;
	}
	
	/**
	 * Gets the localized message for the enum.
	 *
	 * @return the localized message
	 */
	public String getLocalizedMessage() {
		return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
	}

	/**
	 * Gets the ID of the enum.
	 *
	 * @return the id of the enum.
	 */
	public String getID() {
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * Searches for the enum with the id.
	 *
	 * @param id the id of the enum
	 * @return the bearing damage state
	 */
	public static BearingDamageState fromID(String id) {
		for (BearingDamageState ms : BearingDamageState.values()) {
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
	public BearingDamageState compress(BearingDamageState compressibleValue) {
		if (compressibleValue == null)
			return this;
		if (compressibleValue == this)
			return this;

		// The higher number wins; on a tie the argument is kept, which equals this.
		boolean compare = (number -compressibleValue.asNumber()) > 0; 

		BearingDamageState value1 = compare ? this : compressibleValue;
		BearingDamageState value2 = compare ? compressibleValue : this;

		// Every listed case returns the more severe state. Only Header and Unclear throw, and only
		// when they are the lower-numbered side: Header with anything else, or Unclear with a
		// state above Unclear.
		switch (value2) {			
			case Unknown:
			case Undamaged:
			case Growth:
			case Appearance:
			case Transition:
			case EndStage:
				return value1; 
			default:
				throw new IllegalArgumentException(String.format("Aggregation can't be done for type %s", value2)); 			
		}	
	}
}
