/*
 * Callback that fills a context object and may fail with a configuration exception.
 */
package de.selsavel.server.logic.kpi;

@FunctionalInterface
public interface KpiContextProvider<C> {
  void provide(C context) throws CalculatorConfigurationException;

}
