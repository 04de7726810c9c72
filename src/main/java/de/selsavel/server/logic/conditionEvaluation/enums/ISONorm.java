/*
 * Lists the supported norms, each tagged with its ISONormGroup; four variants belong to ISO10816
 * and only ISO_14694 belongs to ISO14694.
 */
package de.selsavel.server.logic.conditionEvaluation.enums;

import de.selsavel.type.Localizable;

public enum ISONorm implements Localizable {
    ISO_10816_1(ISONormGroup.ISO10816),
    ISO_10816_3(ISONormGroup.ISO10816),
    ISO_20816_1(ISONormGroup.ISO10816),
    ISO_10816(ISONormGroup.ISO10816),
    ISO_14694(ISONormGroup.ISO14694);

    private final ISONormGroup isoNormGroup;

    ISONorm(ISONormGroup isoNormGroup) {
        this.isoNormGroup = isoNormGroup;
    }

    public ISONormGroup getIsoNormGroup() {
        return isoNormGroup;
    }
}
