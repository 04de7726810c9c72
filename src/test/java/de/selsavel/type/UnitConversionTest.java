/*
 * Checks that scalar values convert between units of one dimension through their scale factors:
 * seconds to milliseconds and nanoseconds, and g to m/s² in both directions. It also checks that
 * the rotational frequency dimension offers Hertz alone and that converting between different
 * dimensions throws IllegalArgumentException.
 */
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
		// A wider tolerance than in the millisecond case, since the result is of order 1e9.
		assertThat(Scalars.numeric(2.5, PropertyUnit.Second).translateUnit(PropertyUnit.NanoSecond).get().doubleValue())
				.isCloseTo(2.5e9, within(1e-3));
		// 1 g is 9.80665 m/s², and back
		assertThat(Scalars.d(1.0, PropertyUnit.G).translateUnit(PropertyUnit.MeterPerSquareSecond).get())
				.isCloseTo(9.80665, within(1e-12));
		// 19.6133 is exactly twice 9.80665, so the reverse conversion must give 2.0.
		assertThat(Scalars.d(19.6133, PropertyUnit.MeterPerSquareSecond).translateUnit(PropertyUnit.G).get())
				.isCloseTo(2.0, within(1e-12));
		// a rotational frequency may be given in Hertz, seconds never become m/s²
		assertThat(PropertyDimension.RotFreq.getAvailableUnits()).containsExactly(PropertyUnit.Hertz);
		assertThat(PropertyDimension.Time.getAvailableUnits()).contains(PropertyUnit.Second, PropertyUnit.NanoSecond);
		assertThatThrownBy(() -> Scalars.numeric(1.0, PropertyUnit.Second).translateUnit(PropertyUnit.MeterPerSquareSecond))
				.isInstanceOf(IllegalArgumentException.class);
	}
}
