/*
 * Pairs each rotation input property with a Number-to-Byte scaling function; every constant
 * reports BinaryRotationImpulse as its output.
 */
package de.selsavel.server.logic.conditionEvaluation.enums;

import de.selsavel.type.PropertyScalingFunction;
import de.selsavel.type.PropertyValue;

import java.util.function.Function;

public enum RotationScale implements PropertyScalingFunction<Number,Byte> {

	/**
	 * Thresholds at zero: 0.5 maps to 1, while 0 or -2 maps to 0.
	 */
	ROTATION_IMPULSE(d -> (byte) (d.doubleValue() > 0 ? 1 : 0), PropertyValue.RotationImpulse),
	/**
	 * byteValue narrows, so an Integer 300 wraps to 44 and a Double 2.9 truncates to 2.
	 */
	ANGULAR_MOMENTUM( d -> d.byteValue(), PropertyValue.AngularMomentum),
	BINARY_ROTATION_IMPULSE(d -> d.byteValue(), PropertyValue.BinaryRotationImpulse);

	private Function<Number, Byte> scale;
	private PropertyValue inputProperty;
	
	private RotationScale(Function<Number, Byte> scale, PropertyValue inputProperty) {
		this.scale = scale;
		this.inputProperty = inputProperty;
	}
	
	public PropertyValue getInputProperty() {
		return inputProperty;
	}
	
	public PropertyValue getOutProperty() {
		return PropertyValue.BinaryRotationImpulse;
	}

	public Function<Number, Byte> scale() {
		return this.scale;
	}
}
