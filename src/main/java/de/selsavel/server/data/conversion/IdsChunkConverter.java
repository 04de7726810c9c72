/*
 * Decodes chunks of packed three-byte big-endian samples into an integer collection whose meta
 * data is marked as vibration acceleration. init must run first, because it requires a scale
 * parameter in the meta data and creates the collection that add appends to.
 */
package de.selsavel.server.data.conversion;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.types.IntegerAdcCollection;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.VibrationScale;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdsChunkConverter implements ChunkConverter<Integer> {

	protected Logger logger = LoggerFactory.getLogger(getClass().getName());
	protected IntegerAdcCollection result;
	private final SignalMetaData meta;

	public IdsChunkConverter(SignalMetaData meta) {
		this.meta = meta;
	}

	@Override
	public void init(int samples) throws MetaContentException {
		Optional<VibrationScale> vibScale = meta.getPropertyParameter(SignalMetaData.MetaParameter.SCALE, VibrationScale.class);
		if(!vibScale.isPresent()) {
			throw new MetaContentException("scaling missing");
		}
		result = new IntegerAdcCollection(samples);
		result.setMetaData(meta);
		result.getMetaData(false).setSensorProperty(PropertyValue.VibrationAcceleration);
	}

	@Override
	public RawAdcCollection<Integer> convert() {
		return result;
	}

	@Override
	public boolean add(SelsavelRecordingChunk chunk) {
		logger.debug("convert chunk starting at: " + chunk.getStartSample() + "; len: " + chunk.getData().length);
		byte[] src = chunk.getData();
		if(src.length%3!=0) {
			logger.error("invalid chunk size!");
			return false;
		}

		// The three sample bytes go into the low three bytes of this word while the top byte stays
		// zero, so get(0) yields an unsigned value. For example, bytes 0x00 0x00 0x05 give 5,
		// which is then shifted by MIN_INT_24. get(0) is an absolute read, so the view needs no
		// reset between samples.
		byte[] convArr = new byte[4];
		IntBuffer convBuf = ByteBuffer.wrap(convArr).asIntBuffer();
		// 24 bit big endian to 32 bit
		int len = src.length/3;
		for(int i=0 ; i<len ; i++) {

			System.arraycopy(src, (i*3),
					convArr, 1, 3);

			result.add(convBuf.get(0)+RawDataConversion.MIN_INT_24);
		}
		return true;
	}
}
