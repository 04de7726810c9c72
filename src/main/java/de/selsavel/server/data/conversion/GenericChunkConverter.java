/*
 * Decodes raw big-endian sample bytes from recording chunks into one integer collection, guided by
 * the raw format and linear scaling parameters in the signal meta data. The constructor only reads
 * those parameters. init must run first, because it checks them against the sensor property and
 * creates the collection that add appends to. Each add appends every sample of its chunk in order,
 * and convert returns that same collection, so chunks must be added in sample order.
 */
package de.selsavel.server.data.conversion;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.server.data.types.IntegerAdcCollection;
import de.selsavel.tools.DebugTools;
import de.selsavel.type.LinearScalingParameters;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.VibrationScale;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericChunkConverter<T extends Serializable> implements ChunkConverter<T> {

	protected Logger logger = LoggerFactory.getLogger(getClass().getName());
	protected IntegerAdcCollection result;
	private final PropertyValue pVal;
	private final Optional<VibrationScale> vibScale;
	private final Optional<LinearScalingParameters> linScale;
	private final Optional<RawDataFormat> rawFormat;
	private final SignalMetaData meta;

	/**
	 * create a generic converter using the provided meta information.
	 * meta must include property as well as property parameter
	 * @param meta
	 */
	public GenericChunkConverter(SignalMetaData meta) {
		this.meta = meta;
		pVal = meta.getSensorPropertyValue();
		vibScale = meta.getPropertyParameter(SignalMetaData.MetaParameter.SCALE, VibrationScale.class);
		linScale = meta.getPropertyParameter(SignalMetaData.MetaParameter.LINEARSCALING, LinearScalingParameters.class);
		rawFormat = meta.getPropertyParameter(SignalMetaData.MetaParameter.RAWFORMAT, RawDataFormat.class);
	}

	@Override
	public boolean add(SelsavelRecordingChunk chunk) {
		logger.debug("convert chunk starting at: " + chunk.getStartSample() + "; len: " + chunk.getSize());
		byte[] src = chunk.getData();
		// Throws if the meta data has no raw format; init never succeeds without one, so a
		// successful init rules this out.
		int bytesPerSample = rawFormat.get().getByteSize();
		if(chunk.getSize()>0 && src==null) {
			logger.error("chunk size is: {} but data is null!", chunk.getSize());
			return false;
		}
		if(src!=null && (src.length%bytesPerSample!=0)) {
			logger.error("invalid chunk size!");
			return false;
		}

		// Each sample's bytes land at the front of this four-byte word and the last byte is never
		// written, so it stays zero. A three-byte sample 0xFF 0xFF 0xFE therefore reads as
		// 0xFFFFFE00, which is -512.
		byte[] convArr = new byte[4];
		ByteBuffer convBuf = ByteBuffer.wrap(convArr).order(ByteOrder.BIG_ENDIAN);
		int sourceVal, targetVal;
		RawDataFormat rdf = rawFormat.get();
		for(int i=0 ; i<chunk.getSampleCount() ; i++) {
			// Resetting the position to zero lets getInt read the word again; without it the
			// second sample would read past the buffer end.
			convBuf.clear();

			int destOffset = 0;
			System.arraycopy(src, (i*bytesPerSample),
					convArr, destOffset, bytesPerSample);

			sourceVal = convBuf.getInt();
			targetVal = sourceVal;
			if(rdf == RawDataFormat.Format24BitSigned) {
				// Dividing by 256 drops the zero low byte and keeps the sign, so -512 becomes -2.
				targetVal = sourceVal / 256;
			}
			result.add(targetVal);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public RawAdcCollection<T> convert() {
		return (RawAdcCollection<T>) result;
	}

	@Override
	public void init(int samples) throws MetaContentException {
		logger.debug(DebugTools.entry());

		// Each accepted property needs both raw format and linear scaling. The scale parameter is
		// read but not checked here, and any other property is rejected.
		switch(pVal) {
		case VibrationAcceleration:
		case Temperature:
		case VibrationRawVoltage:
			if(rawFormat.isPresent() && linScale.isPresent()) {
				result = new IntegerAdcCollection(samples);
				result.setMetaData(meta);
				SignalMetaData newMeta = result.getMetaData(false);
				// The collection's meta data is marked as vibration acceleration for all three
				// accepted properties.
				newMeta.setSensorProperty(PropertyValue.VibrationAcceleration);
				
				logger.debug(DebugTools.exit());

			} else {
				throw new MetaContentException(
						"Meta content Error: Property "+pVal+" set but Parameters missing; rawFormat: "+rawFormat.isPresent()+"; linScale: "+linScale.isPresent());
			}
			break;
		default:
			throw new MetaContentException("unknown property: "+pVal);
		}
	}
}
