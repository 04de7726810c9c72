package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * The class AveragingType.
 */
public enum AveragingType {  
	
	/** The is the header will be identified separately. */
	Header,
	
	/** The fft spectrum will not be averaged |X(f)|=|X(f)|. */
	NoMean,
	
	/** The arithmetic mean for averaging a  fft spectrum 
	 *  |X(f)|=1/i * (|X(f)|_1 + |X(f)|_2 + ...+ |X(f)|_i). */
	ArithmeticMean, 
	
	/** The geometic mean for averaging a  fft spectrum |X(f)|=(|X(f)|_1 * |X(f)|_2 * ... * |X(f)|_i) ^ (1/i). */
	GeometricMean, 
	
	/** The peak hold or max function  |X(f)|=max(|X(f)|_1, |X(f)|_2, ..., |X(f)|_i). */
	MaxOrPeakHold, 
	
	/** The the determination of a spectral minimum |X(f)|=min(|X(f)|_1, |X(f)|_2, ..., |X(f)|_i). */
	Min;
	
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
		// The ID is the simple class name plus the constant name, e.g.
		// "AveragingType.GeometricMean"; renaming a constant changes its ID and breaks any stored
		// ID or translation key.
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * searches for the enum with the id.
	 *
	 * @param id the ID
	 * @return the averaging type
	 */
	public static AveragingType fromID(String id) {
		// Linear scan over all constants; an unknown or null id falls through to null rather than
		// throwing, so callers must check.
		for (AveragingType at : AveragingType.values()) {
			if (at.getID().equals(id)) {
				return at;
			}
		}

		return null;
	}
}
