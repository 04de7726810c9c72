/*
 * Provides a static factory for channel parameter sets with vibration acceleration as the sensor
 * property; all other fields keep their defaults.
 */
package de.selsavel.server.data.dataimport.parametersets;

import de.selsavel.type.PropertyValue;

public class ChannelParameterSetGenerator {
	private ChannelParameterSetGenerator() {
	}

	public static ChannelParameterSet createDefaultChannelParameterSet() {
		ChannelParameterSet channelParameterSet = new ChannelParameterSet();
		channelParameterSet.setProperty(PropertyValue.VibrationAcceleration.getProperty());

		return channelParameterSet;
	}
}
