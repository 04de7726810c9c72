/*
 * Orders four conditions, OPTIMAL through SHUTDOWN, by a numeric state 0 to 3 and supports index
 * and ID lookups plus merging two conditions into the higher-ranked one.
 */
package de.selsavel.server.logic.conditionEvaluation.enums;

import de.selsavel.type.Compressible;
import de.selsavel.type.Localizable;

public enum ISO14694Condition implements Compressible<ISO14694Condition>, Localizable {
    OPTIMAL(0),
    STARTUP(1),
    ALARM(2),
    SHUTDOWN(3);

    private final int numericState;

    ISO14694Condition(int numericState) {
        this.numericState = numericState;
    }

    /**
     * Positive when the argument ranks higher: OPTIMAL.compareStateTo(ALARM) is 2,
     * ALARM.compareStateTo(OPTIMAL) is -2.
     */
    public int compareStateTo(ISO14694Condition condition) {
        return condition.numericState - this.numericState;
    }

    /**
     * Accepts only 0 to 3, matching each constant's numeric state; anything else throws
     * IllegalArgumentException.
     */
    public static ISO14694Condition fromIndex(int index) {
        switch (index) {
            case 0:
                return OPTIMAL;
            case 1:
                return STARTUP;
            case 2:
                return ALARM;
            case 3:
                return SHUTDOWN;
            default:
                throw new IllegalArgumentException("Invalid ISO 14694 state number: " + index);
        }
    }

    public int getNumericState() {
        return numericState;
    }

    public String getID() {
        return this.getClass().getSimpleName() + "." + toString();
    }

    /**
     * Matches IDs such as "ISO14694Condition.ALARM"; unmatched or null input returns null rather
     * than throwing.
     */
    public static ISO14694Condition fromID(String id) {
        for (ISO14694Condition condition : ISO14694Condition.values()) {
            if (condition.getID().equals(id)) {
                return condition;
            }
        }
        return null;
    }

    @Override
    public ISO14694Condition compress(ISO14694Condition compressibleValue) {
        // A null partner leaves this condition as the result; on ties or a lower state the
        // argument is returned, so STARTUP with SHUTDOWN yields SHUTDOWN.
        if (compressibleValue == null) {
            return this;
        }
        boolean compare = this.numericState - compressibleValue.numericState > 0;
        return compare ? this : compressibleValue;
    }
}
