/*
 * Holds the state a KpiEnvironment works on: calculator classes by id, field-name renames, the set
 * of KPI ids, KPI units and stored parameter values. The getters return the live collections,
 * which KpiEnvironment changes directly; the LinkedHashMaps keep insertion order, so calculators
 * are configured in the order they were registered.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.type.PropertyUnit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class KpiEnvironmentConfiguration implements Serializable, Cloneable {
	private static final long serialVersionUID = 7037853113880627707L;
	private final Map<String, Class<? extends PluginCalculator<?, ?>>> calculators = new LinkedHashMap<>();
	private final Map<String, String> mapNames = new LinkedHashMap<>();
	private final Set<String> kpis = new HashSet<>();
	private final Map<String, PropertyUnit> kpiUnits = new HashMap<>();
	private final Map<String, ParameterValue> mapParameters = new LinkedHashMap<>();

	public KpiEnvironmentConfiguration() {
		// pass
	}

	/**
	 * Copies each collection's entries into new collections; the ParameterValue and class objects
	 * themselves stay shared with the source.
	 */
	public KpiEnvironmentConfiguration(KpiEnvironmentConfiguration configuration) {
		calculators.putAll(configuration.calculators);
		mapNames.putAll(configuration.mapNames);
		mapParameters.putAll(configuration.mapParameters);
		kpis.addAll(configuration.kpis);
		kpiUnits.putAll(configuration.kpiUnits);
	}

	public Map<String, PropertyUnit> getKpiUnits() {
		return kpiUnits;
	}

	public Map<String, Class<? extends PluginCalculator<?, ?>>> getCalculators() {
		return calculators;
	}

	public Set<String> getKpis() {
		return kpis;
	}

	public Map<String, String> getMapNames() {
		return mapNames;
	}

	public Map<String, ParameterValue> getMapParameters() {
		return mapParameters;
	}

}
