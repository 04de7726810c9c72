/*
 * The contract of a plugin: it accepts a config, checks it in sanitize, and computes a result in
 * run.
 */
package de.selsavel.server.logic.kpi;

public interface PluginCalculator<R, C> {
	boolean configure(C config);
	void sanitize() throws CalculatorConfigurationException;
	R run() throws CalculatorExecutionException;
	Class<C> getConfigClass();
	Class<? super R> getResultClass();
	C getConfiguration();
}
