/*
 * Base for parsers that read recording data from a URL and turn each channel into an ADC
 * collection. Subclasses supply format detection, reading, reset and collection, while this class
 * keeps the recording metadata, the source URL and the timestamp column setting. setMeta must be
 * called before setSamplingRate or setDatetime, which iterate the channels of that metadata.
 * Static helpers convert double-valued channels to integer or byte collections, fitting the
 * channel's value range onto the full int range.
 */
package de.selsavel.server.data.dataimport;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.conversion.LongTransformedCollection;
import de.selsavel.server.data.conversion.ScaleFunction;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.types.ByteAdcCollection;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.DoubleArrayCollection;
import de.selsavel.server.data.types.IntegerAdcCollection;
import de.selsavel.server.data.types.LinearScaling;
import de.selsavel.server.logic.PropertyUtil;
import de.selsavel.type.LinearScalingParameters;
import de.selsavel.type.PropertyScalingFunction;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.math3.stat.descriptive.rank.Max;
import org.apache.commons.math3.stat.descriptive.rank.Min;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRawDataParser {



	///
	/// FIELDS
	///

	protected RecordingMetaData meta;

	/**
	 * Format chosen for the source; assigned by subclasses.
	 */
	protected UrlImporter.Format f;

	protected final URL url;

	protected Logger logger = LoggerFactory.getLogger(getClass().getName());




	///
	/// CONSTRUCTORS
	///

	public AbstractRawDataParser(URL url) {
		this.url = url;
	}




	///
	/// ABSTRACT INTERFACE
	///

	protected abstract UrlImporter.FormatResult checkFormat();

	/**
	 * Reads sampleCount samples for the given channel.
	 */
	public abstract void readData(SignalMetaData channelMeta, int sampleCount) throws IOException;

	protected abstract void resetParser();

	public abstract RawAdcCollection<? extends Number> collect();

	protected abstract RecordingMetaData getMeta(String url, ChannelUrlMapper urlMap);


	/// 
	/// COMMON INTERFACE
	///

	protected int timestampColumn = -1;
	protected PropertyUnit timestampUnit = null;
	
	/**
	 * Default returns the text N/A for every cell; subclasses may override it.
	 */
	public Object getValue(int index, int channel) {
		return "N/A";
	}

	public int getTimestampColumn() {
		// A column without a unit counts as no timestamp column, so -1 is returned until
		// setTimestampColumn supplies a unit.
		if(timestampUnit == null) return -1;
		return timestampColumn;
	}

	public void setTimestampColumn(int i, PropertyUnit unit) {
		timestampColumn = i;
		timestampUnit  = unit;
	}

	public PropertyUnit getTimestampUnit() {
		return timestampUnit;
	}

	public void setSamplingRate(double sampleRate) {

		for(SignalMetaData smd : meta.getChannels()) {
			// Channels that are null or have no sensor property are skipped.
			if(smd != null && smd.getSensorProperty()!=null)
				smd.setSampleRate(sampleRate);
		}
	}

	public void setDatetime(Date date) {

		for(SignalMetaData smd : meta.getChannels()) {
			if(smd != null && smd.getSensorProperty()!=null)
				smd.setDateKey(date);
		}
	}


	/// 
	/// GENERIC CAST FUNCTIONS
	/// 

	public static RawAdcCollection<? extends Number> scaleChannelToInt(DataCollection2D<Long, Double> collIntern, double channelMin, double channelMax) {
		
		// If the channel carries a SCALE parameter, its input property is checked against the
		// collection and its output property is passed on to the result; otherwise outProp stays
		// null.
		final Optional<PropertyScalingFunction> optScale = collIntern.getMetaData().getPropertyParameter(SignalMetaData.MetaParameter.SCALE, PropertyScalingFunction.class);
		PropertyValue outProp	= null;
		if(optScale.isPresent()) {
			PropertyUtil.verifyProperty(collIntern, optScale.get().getInputProperty());
			outProp				= optScale.get().getOutProperty();			
		}
		LinearScalingParameters scaleParams;
		// Parameters are computed from the channel minimum paired with Integer.MIN_VALUE and the
		// maximum paired with Integer.MAX_VALUE, so the channel's range spans the whole int range.
		scaleParams	= LinearScalingParameters.calculate(channelMin, Integer.MIN_VALUE, channelMax, Integer.MAX_VALUE);
		
		LinearScaling.DoubleToIntegerLinearScaling valScale	= new LinearScaling.DoubleToIntegerLinearScaling(scaleParams);
		LongTransformedCollection<Double, Integer> trans;
		trans	= new LongTransformedCollection<>(collIntern, valScale);
		
		// The inverted parameters go along so integer samples can be mapped back to channel
		// values.
		return IntegerAdcCollection.from(trans, outProp, valScale.getParams().getInverted());
	}



	public static RawAdcCollection<? extends Number> scaleChannelToBinary(PropertyValue propVal, DataCollection2D<Long, Double> collIntern) {
		// No scale function is passed, unlike the integer path.
		return ByteAdcCollection.from(collIntern, propVal, (ScaleFunction)null);
	}



	public void setMeta(RecordingMetaData meta) {
		this.meta						= meta;
	}



	public static RawAdcCollection<? extends Number> scaleChannelToInt(DoubleArrayCollection<Long> raw) {
		// Bounds are taken from the whole backing array, so the integer range is spread over the
		// actual minimum and maximum of the data.
		double min	= new Min().evaluate(raw.getArray());
		double max	= new Max().evaluate(raw.getArray());
		return scaleChannelToInt(raw, min, max);
	}

}
