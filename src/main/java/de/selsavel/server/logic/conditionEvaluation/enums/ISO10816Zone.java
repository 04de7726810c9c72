/*
 * Ranks the four zones A to D by a numeric state 0 to 3 and uses that rank for ordering, for index
 * and ID lookups, and for merging two zones into the higher-ranked one.
 */
package de.selsavel.server.logic.conditionEvaluation.enums;

import de.selsavel.type.Compressible;
import de.selsavel.type.Localizable;

public enum ISO10816Zone implements Compressible<ISO10816Zone>, Localizable {
    ZONE_A(0),
    ZONE_B(1),
    ZONE_C(2),
    ZONE_D(3);

    private int numericState;

    ISO10816Zone(int numericState) {
        this.numericState = numericState;
    }

    /**
     * Returns the argument's state minus this one, so it is positive when the argument ranks
     * higher: ZONE_A.compareStateTo(ZONE_C) is 2.
     */
    public int compareStateTo(ISO10816Zone state) {
        return state.numericState - this.numericState;
    }

    public static ISO10816Zone fromIndex(int index) {
        switch (index) {
            case 0:
                return ZONE_A;
            case 1:
                return ZONE_B;
            case 2:
                return ZONE_C;
            case 3:
                return ZONE_D;
            default:
                throw new IllegalArgumentException("Invalid ISO 10816 state number: " + index);
        }
    }

    public int getNumericState() {
        return numericState;
    }

    public String getID() {
        return this.getClass().getSimpleName() + "." + toString();
    }

    /**
     * Linear scan comparing against getID values such as "ISO10816Zone.ZONE_B"; an unknown or null
     * id yields null.
     */
    public static ISO10816Zone fromID(String id) {
        for (ISO10816Zone zone : ISO10816Zone.values()) {
            if (zone.getID().equals(id)) {
                return zone;
            }
        }
        return null;
    }

    @Override
    public ISO10816Zone compress(ISO10816Zone compressibleValue) {
        if (compressibleValue == null) {
            return this;
        }
        // Keeps this only when its state is strictly higher, otherwise the argument wins: ZONE_B
        // with ZONE_D gives ZONE_D.
        boolean compare = this.numericState - compressibleValue.numericState > 0;
        return compare ? this : compressibleValue;
    }
}
