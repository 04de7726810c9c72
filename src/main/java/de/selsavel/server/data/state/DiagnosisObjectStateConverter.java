/*
 * Maps diagnostic states to display colors and reliability flags, and builds diagram view data
 * from state entities. Implementations supply the four abstract methods. The default methods build
 * their lookup tables from getColor alone, calling it once for each DiagnosticState value, and
 * they create fresh maps and lists on every call. Several states may share a color, which is why
 * the inverted map holds lists.
 */
package de.selsavel.server.data.state;

import de.selsavel.type.DiagnosticState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface DiagnosisObjectStateConverter {

    String getColor(DiagnosticState state);

    boolean isReliable(double reliability);

    BasicDiagnosisObjectStateViewData convertToData(DiagnosisObjectState stateEntity);

    DiagnosisObjectStateViewItem convertToViewItem(DiagnosisObjectState stateEntity);

    default Map<DiagnosticState, String> getConverterMap() {
        HashMap<DiagnosticState, String> converterMap = new HashMap<>();
        for (DiagnosticState state : DiagnosticState.values()) {
            String color = getColor(state);
            converterMap.put(state, color);
        }
        return converterMap;
    }

    /**
     * Groups the states by their color; each group's list is then sorted with compareUrgencyTo.
     */
    default Map<String, List<DiagnosticState>> getInvertedConverterMap() {
        Map<DiagnosticState, String> converterMap = getConverterMap();
        HashMap<String, List<DiagnosticState>> invertedConverterMap = new HashMap<>();
        converterMap.forEach((state, color) -> {
            if (invertedConverterMap.keySet().contains(color)) {
                invertedConverterMap.get(color).add(state);
            } else {
                ArrayList<DiagnosticState> stateList = new ArrayList<>();
                stateList.add(state);
                invertedConverterMap.put(color, stateList);
            }
        });
        invertedConverterMap.values().forEach(states -> states.sort(DiagnosticState::compareUrgencyTo));
        return invertedConverterMap;
    }

    /**
     * Collects distinct colors in enum declaration order, placing each color at its first state,
     * then reverses the list. Example: states A, B and C colored red, green and red collect as
     * red, green and return green, red.
     */
    default List<String> getOrderedColors() {
        ArrayList<String> orderedColors = new ArrayList<>();
        Arrays.stream(DiagnosticState.values())
                .sorted()
                .map(this::getColor)
                .forEachOrdered(color -> {
                    if (!orderedColors.contains(color)) {
                        orderedColors.add(color);
                    }
                });
        Collections.reverse(orderedColors);
        return orderedColors;
    }
}
