package de.selsavel.type;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import org.junit.jupiter.api.Test;

class UnitConversionTest {

	@Test
	void unitsConvertThroughTheirScale() {
		// 2.5 s are 2500 ms and 2.5e9 ns
		assertThat(Scalars.numeric(2.5, PropertyUnit.Second).translateUnit(PropertyUnit.MilliSecond).get().doubleValue())
				.isCloseTo(2500.0, within(1e-9));
		assertThat(Scalars.numeric(2.5, PropertyUnit.Second).translateUnit(PropertyUnit.NanoSecond).get().doubleValue())
				.isCloseTo(2.5e9, within(1e-3));
		// 1 g is 9.80665 m/s², and back
		assertThat(Scalars.d(1.0, PropertyUnit.G).translateUnit(PropertyUnit.MeterPerSquareSecond).get())
				.isCloseTo(9.80665, within(1e-12));
		assertThat(Scalars.d(19.6133, PropertyUnit.MeterPerSquareSecond).translateUnit(PropertyUnit.G).get())
				.isCloseTo(2.0, within(1e-12));
		// a rotational frequency may be given in Hertz, seconds never become m/s²
		assertThat(PropertyDimension.RotFreq.getAvailableUnits()).containsExactly(PropertyUnit.Hertz);
		assertThat(PropertyDimension.Time.getAvailableUnits()).contains(PropertyUnit.Second, PropertyUnit.NanoSecond);
		assertThatThrownBy(() -> Scalars.numeric(1.0, PropertyUnit.Second).translateUnit(PropertyUnit.MeterPerSquareSecond))
				.isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void vibrationScaleTurnsVoltsIntoAcceleration() {
		// 100 mV/g: 0.2 V are 2 g
		assertThat(VibrationScale.s_100mVPerG.scale().apply(0.2)).isCloseTo(2 * 9.80665, within(1e-9));
		assertThat(VibrationScale.s_100mVPerG.getInputProperty()).isEqualTo(PropertyValue.VibrationRawVoltage);
		assertThat(PropertyValue.byKey(PropertyValue.VibrationAcceleration.getProperty().getId()))
				.isSameAs(PropertyValue.VibrationAcceleration);
		assertThat(PropertyValue.VibrationAcceleration.getProperty().getRangeUnit())
				.isEqualTo(PropertyUnit.MeterPerSquareSecond);
	}

	@Test
	void linearScalingMapsBothPointsAndInverts() {
		LinearScalingParameters p = LinearScalingParameters.calculate(-5, Integer.MIN_VALUE, 5, Integer.MAX_VALUE);
		assertThat(p.getFactor() * -5 + p.getOffset()).isCloseTo(Integer.MIN_VALUE, within(1e-3));
		assertThat(p.getFactor() * 5 + p.getOffset()).isCloseTo(Integer.MAX_VALUE, within(1e-3));

		LinearScalingParameters inv = p.getInverted();
		assertThat(inv.getFactor() * Integer.MIN_VALUE + inv.getOffset()).isCloseTo(-5.0, within(1e-9));
		assertThat(inv.getFactor() * Integer.MAX_VALUE + inv.getOffset()).isCloseTo(5.0, within(1e-9));
		assertThat(inv.getFactor() * (p.getFactor() * 1.25 + p.getOffset()) + inv.getOffset()).isCloseTo(1.25, within(1e-9));

		// a constant channel still maps onto its output point and back
		LinearScalingParameters constant = LinearScalingParameters.calculate(3, Integer.MIN_VALUE, 3, Integer.MAX_VALUE);
		assertThat(constant.getFactor() * 3 + constant.getOffset()).isEqualTo(Integer.MIN_VALUE);
		assertThat(constant.getInverted().getFactor() * Integer.MIN_VALUE + constant.getInverted().getOffset()).isEqualTo(3.0);
	}
}
