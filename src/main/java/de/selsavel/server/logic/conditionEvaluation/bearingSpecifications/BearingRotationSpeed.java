package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum BearingRotationSpeed {  

	/** The header */Header,  

	/* Fix nominal speed and fixed gear ratio with known/ measured cycle frequencies */              FixAndKnownCyclingFrequency,

	/* State of an unknown cycle frequency ratio between inner ring and cage with a varying, fixed nominal speed */      FixAndMesuredCyclingFrequency,

	/* Fixed nominal speed and fixed gear ratio between inner ring and cage when exceeding one of the two cycle frequencies over magnitudes */      FixAndAbnormalCyclingFrequency , 

	/* While alternating nominal cycles engages a transfer from the inner ring between the cage and an unknown gear ratio */                                          AlternatingCyclingFrequencyTarget, 

	/* While alternating nominal cycles engages a transfer from the inner ring between the cage and an unknown gear ratio */                                          AlternatingCyclingFrequency, 

	/* Any controlled nominal speed of the inner ring and the cage resulting in any resulting gear ratio. The frequency of the inner ring is between 15-120 Hz. */   ControledCyclingFrequency,

	/* The cage cycle frequency has exceeded 2000Hz */ CageCyclingFrequencyAboveTarget,

	/* The cage cycle frequency has fallen under 2000Hz */ CageCyclingFrequencyUnderTarget,

	/* The shaft cycle frequency has exceeded 2000Hz */ ShaftCyclingFrequencyAboveTarget,

	/* The shaft cycle frequency has fallen under 2000Hz */ ShaftCyclingFrequencyUnderTarget;

	/**
	 * Gets the localized message for the enum
	 *
	 * @return the localized message
	 */
	public String getLocalizedMessage() {
		// A missing translation comes back as an error text, not null.
		return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
	}

	/**
	 * Gets the ID of the enum.
	 *
	 * @return the id
	 */
	public String getID() {
		// The ID is "BearingRotationSpeed." plus the constant name; renaming a constant breaks its
		// translation key.
		return getClass().getSimpleName() + "." + toString();
	}

	/**
	 * search for the enum with the id
	 *
	 * @param id of the enum
	 * @return BearingRotationSpeed
	 */
	public static BearingRotationSpeed fromID(String id) {
		// A linear scan; a null or unknown id returns null.
		for (BearingRotationSpeed ms : BearingRotationSpeed.values()) {
			if (ms.getID().equals(id)) {
				return ms;
			}
		}
		return null;
	}
}
