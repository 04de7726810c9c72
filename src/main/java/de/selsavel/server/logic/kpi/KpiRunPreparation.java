/*
 * A step that fills calculator configuration from a run context, typed Parameter, Dependency or
 * Supplier.
 */
package de.selsavel.server.logic.kpi;

public interface KpiRunPreparation {
	public static enum Type {
		Parameter,
		Dependency,
		Supplier
	}
	void run(KpiRunContext context) throws CalculatorConfigurationException;
	Type getType();
	boolean isKeyPart();
	void setKeyPart(boolean keyPart);
}
