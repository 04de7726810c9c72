/*
 * Holds one measured characteristic for a channel and kpi: the measurement duration, per-alarm
 * counters and durations, and current, mean, min and max values. Fields are set once in the
 * constructor, and the arrays are kept and returned as passed in.
 */
package de.selsavel.server.connect.tool.vlx.message;

public class ChannelCharacteristicValueResponse {

	private int channelId;
	private int kpiId;

	private long measurementDuration;
	
	private int[] alarmCounter;
	private long[] alarmDuration;
	
	private float currentValue;
	private float meanValue;
	private float minValue;
	private float maxValue;

	/**
	 * The parameter order differs from the field order: alarmCounter comes before
	 * measurementDuration, and minValue before maxValue, so callers must follow this signature.
	 */
	public ChannelCharacteristicValueResponse(int channelId, int kpiId, int[] alarmCounter, 
			long measurementDuration, long[] alarmDuration,
			float currentValue, float meanValue, float minValue, float maxValue) 
	{
		this.channelId = channelId;
		this.kpiId = kpiId;
		
		this.alarmCounter = alarmCounter;

		this.measurementDuration = measurementDuration;
		this.alarmDuration = alarmDuration;
		
		this.currentValue = currentValue;
		this.meanValue = meanValue;
		this.maxValue = maxValue;
		this.minValue = minValue;
	}

	public int getChannelId() {
		return channelId;
	}

	public int getKpiId() {
		return kpiId;
	}

	public int[] getAlarmCounter() {
		return alarmCounter;
	}

	public long getMeasurementDuration() {
		return measurementDuration;
	}

	public long[] getAlarmDuration() {
		return alarmDuration;
	}

	public float getCurrentValue() {
		return currentValue;
	}

	public float getMeanValue() {
		return meanValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public float getMinValue() {
		return minValue;
	}
}
