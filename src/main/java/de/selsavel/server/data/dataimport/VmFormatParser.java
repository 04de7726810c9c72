/*
 * Parses a tab-separated text export with two header lines. The first line is "Zeit" followed by
 * channel names; the second holds units: "s" for time, then an empty unit or "m/s²" per channel.
 * checkFormat validates both lines and keeps their split fields, and getMeta turns these into one
 * signal per channel: rotation impulse for an empty unit, vibration acceleration otherwise.
 * processLine gathers one channel's values with nanosecond timestamps while tracking their min and
 * max. collect scales the gathered values into a raw ADC collection, and resetParser clears the
 * per-channel state between channels.
 */
package de.selsavel.server.data.dataimport;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.connect.messages.SignalMetaData.MetaParameter;
import de.selsavel.server.data.dataimport.UrlImporter.Format;
import de.selsavel.server.data.dataimport.UrlImporter.FormatResult;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.types.DataPoint2DCollection;
import de.selsavel.type.PropertyScalingFunction;
import de.selsavel.type.PropertyValue;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VmFormatParser  extends TextParser {

	/**
	 * Must match the whole first line: "Zeit", then one or more tab-led names of the form
	 * K<digits> - IBX2 <text>, optionally prefixed with IMP_.
	 */
	private static final Pattern p1 = Pattern.compile("Zeit(\\t((IMP_)?K[0-9]+\\s*\\-\\s*IBX2\\s+[^\\t]+))+");
	private String[] spl1,sp2;
	private DataPoint2DCollection<Long, Double> collIntern;
	/**
	 * Start at opposite extremes so the first value sets both; they later bound scaleChannelToInt.
	 */
	double channelMin = Double.MAX_VALUE, channelMax = -Double.MAX_VALUE;
	/**
	 * A negative value means no sample was seen yet; the first parsed line then sets it.
	 */
	private long channelStartTime = Long.MIN_VALUE;
	private int firstSampleLine = 0;
	private int indexWarning;


	public VmFormatParser(URL url, Charset charset) {
		super(url, charset, Format.VM_WITH_HEADER);
		// headers is set to 2: the name line and the unit line.
		headers = 2;
	}

	@Override
	protected FormatResult checkFormat() {
		if (startLines == null) {
			try {
				readHeader();
			} catch (IOException e) {
				logger.error("could not read header!", e);
				return FormatResult.READ_ERROR;
			}
		}

		if (startLines.size() < 2) {
			return FormatResult.NOT_ENOUGH_CONTENT;
		}
		String l1 = startLines.get(0),l2 = startLines.get(1);

		Matcher m1;

		m1 = p1.matcher(l1);
		if(!m1.matches()) return FormatResult.WRONG_FORMAT;

		spl1 = l1.split("\\t",-1);
		sp2 = l2.split("\\t",-1);

		// Each channel name needs a unit field, so both lines must split into the same count.
		if(spl1.length!=sp2.length) return FormatResult.WRONG_FORMAT;

		if(!"s".equals(sp2[0])) return FormatResult.WRONG_FORMAT;


		for(int i=1;i<spl1.length;i++) {
			if(sp2[i]==null)
				return FormatResult.WRONG_FORMAT;

			// Any unit other than empty or "m/s²" rejects the file.
			if(!sp2[i].isEmpty() && !sp2[i].equals("m/s²")) {
				return FormatResult.WRONG_FORMAT;
			}
		}
		return FormatResult.OK;
	}


	@Override
	protected boolean processLine(SignalMetaData smd, int channelNr, String line, int lineNr) {
		// Lines numbered below 3 hold no samples and are passed over.
		if(lineNr<3) return true;

		String [] spl = line.split("\\t");
		try{
			// Decimal commas are read by turning them into points.
			double t = Double.parseDouble(spl[0].replace(',', '.'));

			double val;
			// Column 0 is time, so channel n is in column n+1.
			val = Double.parseDouble(spl[channelNr+1].replace(',', '.'));
			if(Double.isNaN(val)) {
				skipped++;
				return true;
			}

			channelMax = Math.max(channelMax, val);
			channelMin = Math.min(channelMin, val);
			// Seconds to nanoseconds: t = 0.0015 gives 1,500,000.
			long lineIndex = Math.round(t*1000_000_000);
			if (channelStartTime < 0) {
				channelStartTime = lineIndex;
				firstSampleLine = lineNr;
			}
			int sampleNr = lineNr - firstSampleLine;
			

			// Expected timestamp from sample count and sample rate: at 96000 Hz, sample 3 is
			// 31,250 ns after the start.
			long useIndex = channelStartTime + Math.round(1E09 * sampleNr / smd.getSampleRate());
			// A computed index more than 100,000 ns away from the file's time is replaced by the
			// file's time. Only the first 25 such cases are logged and replaced; after that, the
			// computed index is kept.
			if (indexWarning < 25 && Math.abs(useIndex - lineIndex) > 100000) {
				logger.warn("butched indexes @ {}: {} <-> {}", lineNr, useIndex, lineIndex);
				useIndex = lineIndex;
				indexWarning++;
			}
			collIntern.add(useIndex, val);
		}
		catch( Exception e) {
			// Unparseable or short lines count as skipped and do not stop the read.
			this.skipped++;
		}

		return true;
	}



	@Override
	protected void initCollection(SignalMetaData smd) {
		collIntern = new DataPoint2DCollection<>();
		collIntern.setMetaData(smd);
	}



	@Override
	public RawAdcCollection<? extends Number> collect() {
		RawAdcCollection<? extends Number> result;
		PropertyValue propVal = null;
		try {
			propVal = PropertyValue.byKey(collIntern.getMetaData().getSensorProperty().getId());
		} catch (Exception e) {}
		result = null;
		switch (propVal) {
		// Rotation impulse channels are scaled to binary; all others are scaled to integers over
		// the observed min..max range.
		case BinaryRotationImpulse:
			result = scaleChannelToBinary(propVal, collIntern);
			break;
			
		default:
			result = scaleChannelToInt(collIntern, channelMin, channelMax);
			break;
		}
		return result;
	}



	@Override
	protected RecordingMetaData getMeta(String recId, ChannelUrlMapper mapper) {
		// Metadata is built once and cached.
		if (meta != null) return meta;
		RecordingMetaData newMeta = new RecordingMetaData(recId);
		for (int i = 1; i < sp2.length; i++) {
			String name = spl1[i];
			
			PropertyValue prop;
			
			prop = PropertyValue.VibrationAcceleration;

			if (sp2[i].isEmpty())
				prop = PropertyValue.BinaryRotationImpulse;
			
			Date recordDate = new Date();

			// Every channel gets a fixed 96000 Hz sample rate and the current time as record date.
			SignalMetaData smd = new SignalMetaData(prop, null, recordDate, 96000d); //sample rate
			smd.setChannelName(name);
			// distinct per recording: the signal table is unique on channel number and recording
			smd.setChannelNumber(i);
			if (prop == PropertyValue.BinaryRotationImpulse)
				smd.addPropertyParameters(MetaParameter.IMPULSESPERTURN, 1);
			Optional<String> optChannelUrl = mapper.map(smd);
			if (optChannelUrl.isPresent())
				smd.setChannelUrl(optChannelUrl.get());
			newMeta.addChannel(smd);
		}
		newMeta.setName(recId);
		meta = newMeta;
		return meta;
	}
	
	@Override
	public Object getValue(int i, int c) {
		// Formats the value for channel c from buffered start line i, applying the channel's SCALE
		// parameter if present; meta must already be built.
		String [] spl = startLines.get(i).split("\\t");
		
		SignalMetaData smd = meta.getChannels().get(c);
		
		Optional<PropertyScalingFunction> optScale = smd.getPropertyParameter(MetaParameter.SCALE, PropertyScalingFunction.class);
		
		Function<Double, Double> preScale = d -> d;
		if (optScale.isPresent()) {
			preScale = optScale.get().scale();
		}
		return df.format(preScale.apply(Double.parseDouble(spl[c + 1].replace(',', '.'))));
	}
	
	@Override
	protected void resetParser() {
		// Clears the per-channel state, so min, max, start time and warning count do not carry
		// over to the next channel.
		channelMin = Double.MAX_VALUE;
		channelMax = -Double.MAX_VALUE;
		channelStartTime = Long.MIN_VALUE;
		firstSampleLine = 0;
		skipped = 0;
		indexWarning = 0;
	}

}
