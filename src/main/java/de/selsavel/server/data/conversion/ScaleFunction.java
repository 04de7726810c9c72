/*
 * Maps each scaling kind to its function class and to the class of its parameters. BeckhoffScaling
 * has null as its parameter class, so getParamClass returns null for it.
 */
package de.selsavel.server.data.conversion;

import de.selsavel.server.data.types.InvertibleScalingFunction;
import de.selsavel.server.data.types.LinearScaling;
import de.selsavel.type.LinearScalingParams;

/**
 * enum of functions available in mass data conversion
 */
public enum ScaleFunction {
	DoubleToIntLinearScaling(LinearScaling.DoubleToIntLinearScaling.class, LinearScalingParams.class),
	BeckhoffScaling(LinearScaling.BeckhoffScaling.class, null);

	private Class<? extends InvertibleScalingFunction> funcClass;
	private Class<?> classParams;

	@SuppressWarnings("rawtypes")
	ScaleFunction(Class<? extends InvertibleScalingFunction> funcClass, Class<?> classParams) {
		this.funcClass = funcClass;
		this.classParams = classParams;
	}

	@SuppressWarnings("unchecked")
	public <I extends Number, O extends Number> Class<InvertibleScalingFunction<I, O>> getScaleClass() {
		return (Class<InvertibleScalingFunction<I, O>>) funcClass;
	}

	public Class<?> getParamClass() {
		return classParams;
	}
}
