/*
 * Contract for setting up KPI calculation: it registers calculators by KPI method name, along with
 * units and name mappings. configure then produces a KpiRunContext or fails with a
 * CalculatorConfigurationException.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.type.PropertyUnit;

import java.util.Optional;

public interface KpiCalculationEnvironment {

  KpiRunContext configure() throws CalculatorConfigurationException;
  void putMapping(String target, String source);
  boolean putKpi(String kpiMethod,Class<? extends PluginCalculator<?,?>> calculator);
  void putKpiUnit(String kpiMethod,PropertyUnit label);
  Optional<PropertyUnit> getKpiUnit(String kpiMethod);
  KpiCalculationEnvironment init();

  boolean containsCalculator(String name);


}
