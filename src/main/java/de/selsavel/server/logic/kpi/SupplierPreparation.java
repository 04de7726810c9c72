/*
 * A preparation that computes a value from the run context with a function and stores it in a
 * configuration field using reflection. It runs in KpiValueCalculator.prepare, at result time, not
 * in initialize.
 */
package de.selsavel.server.logic.kpi;

import java.lang.reflect.Field;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupplierPreparation extends AbstractPreparation {
	
	private final static Logger logger = LoggerFactory.getLogger(SupplierPreparation.class);
	private final Function<KpiRunContext, ?> function;
	
	public SupplierPreparation(Object config, Field field, Function<KpiRunContext, ?> function) {
		super(config, field);
		this.function = function;
	}

	@Override
	public void run(KpiRunContext context) throws CalculatorConfigurationException {
		// Only reflection errors are wrapped; an exception thrown by the function propagates
		// unchanged.
		Object suppliedValue = null;
		try {
			suppliedValue = function.apply(context);
			field.set(config, suppliedValue);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			logger.error("error preparing field {} of {} with\n\t{}", field.getName(), field.getDeclaringClass().getName(), suppliedValue, e);
			throw new CalculatorConfigurationException(e);
		}
	}
	
	@Override
	public KpiRunPreparation.Type getType() {
		return KpiRunPreparation.Type.Supplier;
	}

}
