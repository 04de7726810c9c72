/*
 * Names two norm families; getISONorms rebuilds its set on each call by filtering
 * ISONorm.values(), so ISO14694 yields just {ISO_14694}.
 */
package de.selsavel.server.logic.conditionEvaluation.enums;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum ISONormGroup {
    ISO10816, ISO14694;

    Set<ISONorm> getISONorms() {
        return Stream.of(ISONorm.values()).filter(norm -> norm.getIsoNormGroup().equals(this)).collect(Collectors.toSet());
    }
}
