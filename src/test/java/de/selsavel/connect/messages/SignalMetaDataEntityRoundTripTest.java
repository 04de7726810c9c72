/*
 * Checks that signal metadata survives a round trip through its persistence entity. A
 * SignalMetaData with a raw voltage property, channel data and four property parameters of
 * different kinds (a format enum, a scaling enum, a LinearScalingParameters object and an integer)
 * is written into a fresh SignalMetaDataEntity with updateMeta and read back with getMetaData, and
 * each field and parameter must come back equal.
 */
package de.selsavel.connect.messages;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.connect.messages.SignalMetaData.MetaParameter;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.type.LinearScalingParameters;
import de.selsavel.type.PropertyScalingFunction;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.VibrationScale;

import java.util.Date;

import org.junit.jupiter.api.Test;

class SignalMetaDataEntityRoundTripTest {

	@Test
	void propertyParametersSurviveTheEntity() {
		// The start time of 1_500_000_000_000 ms since the epoch is checked again below through
		// getDateTimeUTC().getMillis(); the rate 96000 is passed in but never asserted.
		SignalMetaData smd = new SignalMetaData(PropertyValue.VibrationRawVoltage, null, new Date(1_500_000_000_000L), 96000)
				.setChannelName("K1")
				.setChannelNumber(1)
				.addPropertyParameters(MetaParameter.RAWFORMAT, RawDataFormat.FormatInt)
				.addPropertyParameters(MetaParameter.SCALE, VibrationScale.s_100mVPerG)
				.addPropertyParameters(MetaParameter.LINEARSCALING, new LinearScalingParameters(0.5, -2))
				.addPropertyParameters(MetaParameter.IMPULSESPERTURN, 42);

		SignalMetaDataEntity entity = new SignalMetaDataEntity();
		entity.updateMeta(smd);
		SignalMetaData back = SignalMetaDataEntity.getMetaData(entity);

		assertThat(back.getSensorPropertyValue()).isEqualTo(PropertyValue.VibrationRawVoltage);
		assertThat(back.getChannelName()).isEqualTo("K1");
		assertThat(back.getDateTimeUTC().getMillis()).isEqualTo(1_500_000_000_000L);
		assertThat(back.getPropertyParameter(MetaParameter.RAWFORMAT, RawDataFormat.class)).contains(RawDataFormat.FormatInt);
		// SCALE is read back as the interface type, and the check requires the very same
		// VibrationScale constant to come back.
		assertThat(back.getPropertyParameter(MetaParameter.SCALE, PropertyScalingFunction.class))
				.contains(VibrationScale.s_100mVPerG);
		// This relies on LinearScalingParameters.equals comparing factor and offset with
		// Double.compare, so 0.5 and -2 must be restored exactly.
		assertThat(back.getPropertyParameter(MetaParameter.LINEARSCALING, LinearScalingParameters.class))
				.contains(new LinearScalingParameters(0.5, -2));
		assertThat(back.getPropertyParameter(MetaParameter.IMPULSESPERTURN, Integer.class)).contains(42);
		// a parameter read with the wrong type is absent, not a ClassCastException
		assertThat(back.getPropertyParameter(MetaParameter.IMPULSESPERTURN, String.class)).isEmpty();
		// Comparing the whole parameter collection makes an extra or lost parameter fail the test
		// even when every single read above passes.
		assertThat(back.getPropertyParameters()).isEqualTo(smd.getPropertyParameters());
	}
}
