/*
 * Converts chunks of big-endian doubles into an int collection keyed by nanosecond index. init
 * must run before add, because it creates the result and copies in the metadata whose sample rate
 * add reads.
 */
package de.selsavel.server.data.conversion;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.types.IntegerAdcCollection;
import de.selsavel.type.PropertyValue;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * chunk conversion with read Double values. Stores  {@link IntegerAdcCollection}.
 */
public class SimpleDoubleChunkToIntConverter implements ChunkConverter<Integer> {

	protected Logger logger = LoggerFactory.getLogger(getClass().getName());
	protected IntegerAdcCollection result;
	private final SignalMetaData meta;

	public SimpleDoubleChunkToIntConverter(SignalMetaData meta) {
		this.meta = meta;

	}

	@Override
	public boolean add(SelsavelRecordingChunk chunk) {
		// TODO use scaling from meta
		DoubleBuffer db = ByteBuffer.wrap(chunk.getData()).asDoubleBuffer();
		for(int i=0;i<chunk.getSampleCount();i++) {
			// The index is nanoseconds since sample 0: start sample 100 at 1000 Hz gives
			// 100,000,000.
			long idx = Math.round(1E09*(chunk.getStartSample() + i)/result.getMetaData().getSampleRate());
			// The cast truncates toward zero (2.9 becomes 2, -2.9 becomes -2) and saturates at the
			// int limits. A chunk with fewer doubles than its sample count throws
			// BufferUnderflowException.
			result.add(idx, (int)db.get());
		}
		return true;
	}

	@Override
	public RawAdcCollection<Integer> convert() {
		return result;
	}

	@Override
	public void init(int size) {
		result = new IntegerAdcCollection(size);
		result.setMetaData(meta);
		result.getMetaData(false).setSensorProperty(PropertyValue.VibrationAcceleration);
	}

}
