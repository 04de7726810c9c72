/*
 * Reads chunks of FST-serialized geo coordinates into a serialized collection keyed by sample
 * index, and writes such collections in the same layout. The layout is an int count followed, for
 * each entry, by a long index and a GeoCoordinate object. init must run before add: it checks that
 * the signal's sensor property is the geo coordinate property and creates the collection that add
 * fills and convert returns.
 */
package de.selsavel.server.data.conversion;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.SerializedAdcCollection;
import de.selsavel.tools.DebugTools;
import de.selsavel.type.GeoCoordinate;
import de.selsavel.type.PropertyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * converts a record chunk to geo coordinates. The chunk content must be a
 * serialized java GeoCoordinate. This result is a serialized collection of
 * {@link GeoCoordinate} instances
 *
 */
public class GeoCoordinateConverter implements ChunkConverter<GeoCoordinate> {

	private static Logger logger = LoggerFactory.getLogger(GeoCoordinateConverter.class);

	protected SerializedAdcCollection<GeoCoordinate> result;
	private final SignalMetaData meta;

	/**
	 * create a geo coordinate converter using the provided meta information.
	 * meta must include the geo coordinate property
	 * @param meta
	 */
	public GeoCoordinateConverter(SignalMetaData meta) {
		this.meta = meta;
	}

	@Override
	public boolean add(SelsavelRecordingChunk chunk) {
		logger.debug("convert chunk starting at: " + chunk.getStartSample() + "; len: " + chunk.getSize());
		// add returns true whatever the read outcome, because convert reports problems only
		// through the log.
		convert(chunk.getData(), result);
		return true;
	}

	/**
	 * Reads exactly the layout serializeCollection writes. Any exception is logged and swallowed,
	 * so entries read before the failure stay in result and nothing is thrown to the caller.
	 */
	public static final void convert(byte[] data, SerializedAdcCollection<GeoCoordinate> result) {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
				FSTObjectInput in = new FSTObjectInput(bis);) {
			int size = in.readInt();
			for(int i=0 ; i<size ; i++) {
				long idx = in.readLong();
				GeoCoordinate coord = (GeoCoordinate) in.readObject(GeoCoordinate.class);
				result.add(idx, coord);
			}
		} catch (Exception e) {
			logger.error("error reading", e);
		}
	}

	@Override
	public void init(int samples) throws MetaContentException {
		logger.debug(DebugTools.entry());

		// Compares against the property of HasGeoCoordinate, so any other sensor property stops
		// init before the collection exists.
		if(!meta.getSensorProperty().equals(PropertyValue.HasGeoCoordinate.getProperty())) {
			throw new MetaContentException(
					"Meta content Error: only geo coordinates are supported here");
		}
		result = new SerializedAdcCollection<>(samples, GeoCoordinate.class);
		result.setMetaData(meta);
		SignalMetaData newMeta = result.getMetaData(false);
		newMeta.setSensorProperty(PropertyValue.HasGeoCoordinate);

		logger.debug(DebugTools.exit());
	}

	@Override
	public RawAdcCollection<GeoCoordinate> convert() {
		return result;
	}

	/**
	 * Returns null when writing fails; otherwise the bytes can be read back by convert(byte[],
	 * ...).
	 */
	public static byte[] serializeCollection(DataCollection2D<Long, GeoCoordinate> collection) {
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream();
				FSTObjectOutput oos = new FSTObjectOutput(bos)) {
			oos.writeInt(collection.size());
			for(GenericDataPoint<Long, GeoCoordinate> dp : collection) {
				oos.writeLong(dp.getIndex());
				oos.writeObject(dp.getValue(), GeoCoordinate.class);
			}
			oos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			logger.error("could not serialize collection", e);
			return null;
		}
	}
}
