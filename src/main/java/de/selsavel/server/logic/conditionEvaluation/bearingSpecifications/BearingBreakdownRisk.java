package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

import de.selsavel.type.Compressible;

/**
 * The class BearingBreakdownRisk.
 */
public enum BearingBreakdownRisk implements Compressible<BearingBreakdownRisk> {	
	
	/** The antifriction bearing works healthy without any problems. */
	NO(1),
	
	/** The status of the antifriction bearing is unknown. */
	UNKNOWN(2),
	
	/** The status of the antifriction bearing is unclear. */
	UNCLEAR(3),
	
	/** There is a low risk that the bearing fails by wear in the long term. */
	LONG_TERM(4),
	
	/** There is a medium risk that the bearing fails by fracture. */
	MEDIUM_TERM(5),
	
	/** There is a high risk that the bearing fails by fracture. */
	SHORT_TERM(6),
	
	/** The exact time of failure cannot be predicted. Any time can trigger the failure. */
	UNPREDICTABLE(7);
	
	/** The urgency to compress the message */
	private final int urgency;
	
	/**
	 * Initializes the enum with a specified urgency.
	 *
	 * @param urgency the urgency
	 */
	BearingBreakdownRisk(int urgency) {
		this.urgency = urgency;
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
	 * Gets the urgency.
	 *
	 * @return the urgency
	 */
	public int getUrgency() {
		return urgency;
	}
	
	/**
	 * search for the enum with the id
	 *
	 * @param id of the enum
	 * @return BearingBreakdownRisk
	 */
	public static BearingBreakdownRisk fromID(String id) {
		for (BearingBreakdownRisk ms : BearingBreakdownRisk.values()) {
			if (ms.getID().equals(id)) {
				return ms;
			}
		}
		return null;
	}

	@Override
	public BearingBreakdownRisk compress(BearingBreakdownRisk compressibleValue) {
		// A null argument leaves this unchanged, so null acts as the neutral start value of a
		// fold.
		if (compressibleValue == null)
			return this;

		// Only a strictly higher urgency keeps this; on a tie the argument wins, which is the same
		// constant anyway.
		boolean compare = (urgency -compressibleValue.getUrgency()) > 0; 

		BearingBreakdownRisk value1 = compare ? this : compressibleValue;
		BearingBreakdownRisk value2 = compare ? compressibleValue : this;

		// Every constant in every branch returns value1, the one with the higher urgency, e.g.
		// NO(1) with SHORT_TERM(6) gives SHORT_TERM. UNCLEAR is the only constant that reaches
		// default and throws when it is the lower-urgency side.
		switch (value2) {			
			case UNKNOWN:
			case NO:
			case UNPREDICTABLE:
				return value1;				
			case SHORT_TERM:
			case MEDIUM_TERM:
			case LONG_TERM:
				return value1;
			default:
				throw new IllegalArgumentException(String.format("Aggregation can't be done for type %s", value2)); 			
		}	
	}
}
