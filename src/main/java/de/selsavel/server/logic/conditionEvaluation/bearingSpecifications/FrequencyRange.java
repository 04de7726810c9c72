package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * The class FrequencyRange.
 */
@Deprecated
public enum FrequencyRange {
	
	/** Header for error state. */
	Header(0, 0), 
	
	/** The full range. */
	FullRange(0, Double.POSITIVE_INFINITY), 
	
	/** The range from 1kHz to 2kHz. */
	Range1kTo2k(1000, 2000), 
	
	/** The range from 2kHz to 5kHz. */
	Range2kTo5k(2000, 5000),
	
	/** The range from 5kHz to 10kHz. */
	Range5kTo10k(5000, 10000), 
	
	/** The range from 10kHz to 20kHz. */
	Range10kTo20k(10000, 20000), 
	
	/** The range from 1kHz to 20kHz. */
	Range1kTo20k(1000, 20000);
	
	/** The lower frequency of a range */
	private double lowerFrequency;
	
	/** The upper frequency of a range */
	private double upperFrequency;
	
	/**
	 * Instantiates a new frequency range.
	 * @param lowerFreq the lower frequency
	 * @param upperFreq the upper frequency
	 */
	FrequencyRange(double lowerFreq, double upperFreq) {
		// Bounds are in Hz; FullRange uses positive infinity as its upper bound, and Header uses 0
		// to 0 as an empty range.
		this.lowerFrequency = lowerFreq;
		this.upperFrequency = upperFreq;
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
		// The ID is "FrequencyRange." plus the constant name.
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * Searches for the enum with the id.
	 *
	 * @param id the id of the enum
	 * @return the frequency range
	 */
	public static FrequencyRange fromID(String id) {
		// An unknown id returns null.
		for (FrequencyRange ms : FrequencyRange.values()) {
			if (ms.getID().equals(id)) {
				return ms;
			}
		}
		return null;
	}
	
	/**
	 * Gets the lower frequency.
	 *
	 * @return the lower frequency
	 */
	public double getLowerFrequency() {
		return lowerFrequency;
	}
	
	/**
	 * Gets the upper frequency.
	 *
	 * @return the upper frequency
	 */
	public double getUpperFrequency() {
		return upperFrequency;
	}
}
