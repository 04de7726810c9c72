package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum BearingDamageObject {
	
	/* The header */ Header,

	/* The rollingelement set. */ RollingelementSet,
	
	/* The cage. */ Cage,
	
	/* The rollingelement. */ Rollingelement,
	
	/* The inner ring. */ InnerRing,
	
	/* The outer ring. */ OuterRing,
	
	/* The rotation frequency/rotating axle. */ RotationFrequency;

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
	 * @return the id
	 */
	public String getID() {
		// The ID is the simple class name plus the constant name, e.g. "BearingDamageObject.Cage",
		// and it is used as the translation key.
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * Search for the enum with the id.
	 *
	 * @param id the id of the enum
	 * @return the bearing damage object
	 */
	public static BearingDamageObject fromID(String id) {
		// An id matching no constant returns null.
		for (BearingDamageObject ms : BearingDamageObject.values()) {
			if (ms.getID().equals(id)) {
				return ms;
			}
		}
		
		return null;
	}	
}
