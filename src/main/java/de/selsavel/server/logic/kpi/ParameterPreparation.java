/*
 * A preparation that copies the current value of a named run parameter into a field of a plugin
 * configuration, using reflection.
 */
package de.selsavel.server.logic.kpi;

import java.lang.reflect.Field;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterPreparation extends AbstractPreparation {

	private final String name;
	private static final Logger logger = LoggerFactory.getLogger(ParameterPreparation.class);

	public ParameterPreparation(Object config, String name, Field field) {
		super(config, field);
		Objects.requireNonNull(name);
		this.name = name;
		this.originalName = name;
	}

	@Override
	public void run(KpiRunContext context) throws CalculatorConfigurationException {
		// An unknown name throws IllegalArgumentException here, before the try; a value the field
		// cannot take is reported by Field.set and wrapped in a CalculatorConfigurationException.
		Object value = context.getParameter(name);
		logger.debug("set field <{}> to {}", field, value);
		try {
			field.set(config, context.getParameter(name));
		} catch (IllegalArgumentException | IllegalAccessException e) {
			logger.error("error preparing field {} of {} with\n\t{}", field.getName(), field.getDeclaringClass().getName(), context.getParameter(name), e);
			throw new CalculatorConfigurationException(e);
		}
	}

	@Override
	public KpiRunPreparation.Type getType() {
		return KpiRunPreparation.Type.Parameter;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "ParameterPreparation: [name=" + name + "]";
	}
}
