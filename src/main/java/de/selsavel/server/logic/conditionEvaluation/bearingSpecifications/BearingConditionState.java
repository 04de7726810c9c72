package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

import de.selsavel.type.Compressible;

import java.util.List;

/**
 * The class BearingConditionState.
 */
public enum BearingConditionState implements Compressible<BearingConditionState> {

	/** The header identifier. */
	Header(-1),

	/**
	 * The antifriction bearing works without any failures and damages, the latest
	 * data was not checked, give evidence of an unusable status of the antifriction
	 * bearing.
	 */
	Unknown(0),
	
	/** The status of the antifriction bearing is unclear. */
	Unclear(1),

	/**
	 * The antifriction bearing works without any failures and damages, give
	 * evidence of the target condition of the antifriction bearing.
	 */
	TargetCondition(2),

	/**
	 * A fault is detected on the antifriction bearing that may lead to a damage.
	 */
	BearingFault(3),

	/**
	 * A damage is detected near a rolling elements contact point that will change
	 * the condition state from TC to BF within about 50 hours.
	 */
	BearingDamage(4),

	/**
	 * A damage is detected near a rolling elements contact point that has exceeded
	 * a severity level of 4 and will change the system state within about 50 hours
	 * from one healthy state to another, with a high possibility of a system error.
	 */
	BearingDamageAndFault(5);

	/** The number to describe the order */
	private final int order;

	/**
	 * Initializes the enum with a specified order.
	 *
	 * @param order the order
	 */
	BearingConditionState(int order) {
		this.order = order;
	}

	/**
	 * Gets the localized message for the enum
	 *
	 * @return the localized message
	 */
	public String getLocalizedMessage() {
		return EnumUtil.bearingSpecUtil.getLocalizedMessage(this.getID());
	}

	/**
	 * Gets the ID of the enum.
	 *
	 * @return the id
	 */
	public String getID() {
		return getClass().getSimpleName() + "." + this.toString();
	}

	/**
	 * search for the enum with the id
	 *
	 * @param id of the enum
	 * @return BearingConditionState
	 */
	public static BearingConditionState fromID(String id) {
		for (BearingConditionState ms : BearingConditionState.values()) {
			if (ms.getID().equals(id)) {
				return ms;
			}
		}
		return null;
	}

	/**
	 * Gets the order as number
	 * 
	 * @return order
	 */
	public int getOrder() {
		return order;
	}

	@Override
	public BearingConditionState compress(BearingConditionState compressibleValue) {
		if (compressibleValue == null)
			return this;

		// value1 is the state with the higher order, value2 the lower; on equal order both are
		// this.
		boolean compare = (order - compressibleValue.getOrder()) > 0;
		
		BearingConditionState value1 = compare ? this : compressibleValue;
		BearingConditionState value2 = compare ? compressibleValue : this;

		switch (value2) {			
			case Unclear:
				// Unclear throws whenever it is the lower-order side, e.g. Unclear with
				// BearingFault. Unclear paired with Header puts Header on the lower side, which
				// throws too.
				throw new IllegalArgumentException("Unclear values can not be compressed!");
			case Unknown:
			case TargetCondition:
				return value1;
			case BearingFault:
				// A fault combined with a damage merges into BearingDamageAndFault; otherwise the
				// fault is returned, even if value1 ranks higher.
				return List.of(BearingDamage, BearingDamageAndFault).contains(value1) ? BearingDamageAndFault : value2;
			case BearingDamage:
				// A damage combined with a fault merges into BearingDamageAndFault; otherwise the
				// damage itself is returned.
				return List.of(BearingFault, BearingDamageAndFault).contains(value1) ? BearingDamageAndFault : value2;
			case BearingDamageAndFault:
				return value2;
			default:
				// Header(-1) reaches here whenever it is the lower-order side, so a Header cannot
				// be compressed with any other state.
				throw new IllegalArgumentException("Unknown condition state!");
		}
	}
}
