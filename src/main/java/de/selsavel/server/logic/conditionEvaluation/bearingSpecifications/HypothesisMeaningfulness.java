package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * Enum that defines a reliability parameter for all hypothesis to show their quality
 */
public enum HypothesisMeaningfulness {
	
	/** We have not yet indicated whether this is a suspected meaningfulness */
	Header(0, -1),
	
	/** The hypothesis is likely to be wrong */
	Low(1, 0.25),
	
	/** The hypothesis has several pro and cons so the statement could be true */
	Med(2, 0.5),
	
	/** The hypothesis is likely to be true */
	High(3, 0.75),
	
	/** The hypothesis is a fact */
	Fact(100, 1.0);
	
	/** The number of the enum constant */
	final private int number;
	
	/** The reliability of the enum constant */
	final private double reliability;
	
	/**
	 * Initializes the enum with a specified number and reliability.
	 *
	 * @param number the number
	 * @param reliability the reliability
	 */
	HypothesisMeaningfulness(int number, double reliability) {
		this.number = number;
		this.reliability = reliability;
	}
	
	/**
	 * Search for the enum with the id.
	 *
	 * @param id The id of the enum.
	 * @return the hypothesis meaningfulness
	 */
	public static HypothesisMeaningfulness fromID(String id) {
		// A null or unmatched id returns null.
		for (HypothesisMeaningfulness ms : HypothesisMeaningfulness.values()) {
			if (ms.getID().equals(id)) {
				return ms;
			}
		}
		
		return null;
	}
	
	/**
	 * Search for the enum with the number.
	 *
	 * @param number the number of the enum.
	 * @param clipOnOverflow if true, low and high values will be returned if the number is below 1 or above 3.
	 * Otherwise null will be returned.
	 * @return the hypothesis meaningfulness as enum
	 */
	public static HypothesisMeaningfulness fromNumber(int number, boolean clipOnOverflow) {
		// Only 1 to 3 map directly. Fact(100) and Header(0) are never returned, even for 100 or 0.
		if (number == 2)
			return Med;
		else if (number == 3)
			return High;
		else if (number == 1)
			return Low;
		
		// With clipping, 7 gives High and -2 gives Low; without it, any value outside 1 to 3 gives
		// null.
		if (clipOnOverflow) {
			if (number > 3)
				return High;
			else if (number < 1)
				return Low;
		}

		return null;
	}
	
	/**
	 * Gets the localized message for the enum.
	 *
	 * @return The localized message.
	 */
	public String getLocalizedMessage() {
		return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
	}
	
	/**
	 * Gets the id of the enum.
	 *
	 * @return the ID
	 */
	public String getID() {
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * Gets the reliability.
	 *
	 * @return the reliability
	 */
	public double getReliability() {
		// Header carries -1 as an out-of-range reliability marker; the others run from 0.25 to
		// 1.0.
		return this.reliability;
	}
	
	/**
	 * Gets the number to describe the hypothesis meaningfulness.
	 *
	 * @return the number of the enum 
	 */
	public int asNumber() {
		return number;
	}
}
