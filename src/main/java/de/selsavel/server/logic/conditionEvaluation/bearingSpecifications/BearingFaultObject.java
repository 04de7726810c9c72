package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * The class BearingFaultObject.
 */
public enum BearingFaultObject {
	/* Header - No object specification */
	Header,
	
	/* The LubricantViscosity. */                                    LubricantViscosity,
	/* The Temperature. */                                           Temperature, 
	/* The RadialLoad. */                                            RadialLoad, 
	/* The AxialLoad. */                                             AxialLoad, 
	/* The RadialLoad and AxialLoad. */      RadialLoadANDAxialLoad, 
	/* The ShaftSeat. */                                             ShaftSeat, 
	/* The OuterRingSeat. */                                         OuterRingSeat, 
	/* The HertzianContactArea. */           HertzianContactArea, 
	/* The LooseBearing. */                                          LooseBearing, 
	/* The FixedBearing. */                                          FixedBearing, 
	/* The RollingElementSet. */                          RollingElementSet, 
	/* The InnerRing. */                                             InnerRing, 
	/* The OuterRing. */                                             OuterRing, 
	/* The Looseness. */                                             Looseness, 
	/* The RotatingUnbalance. */                          RotatingUnbalance, 
	/* The Slip. */                                                  Slip; 
	
	/**
	 * Gets the localized message for the enum.
	 *
	 * @return the localized message
	 */
	public String getLocalizedMessage() {
		return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
	}
	
	/**
	 * Gets the ID for the enum.
	 *
	 * @return the id
	 */
	public String getID() {
		// The ID is "BearingFaultObject." plus the constant name, and it is looked up in the
		// translation bundle.
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * Search for the enum with the id.
	 *
	 * @param id the id
	 * @return the bearing fault object
	 */
	public static BearingFaultObject fromID(String id) {
		// A missing id yields null; the caller handles it.
		for (BearingFaultObject ms : BearingFaultObject.values()) {
			if (ms.getID().equals(id)) {
				return ms;
			}
		}
		
		return null;
	}
}
