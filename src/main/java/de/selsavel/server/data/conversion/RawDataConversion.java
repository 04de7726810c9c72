/*
 * Converts sensor data between recorded chunks, stored database blocks and packed byte arrays.
 * convertToRawDataCollection picks a ChunkConverter by the channel's sensor property, sizes it
 * with the summed sample count and feeds it the chunks. convertBlock rebuilds one stored block
 * into a typed collection according to its RAWFORMAT parameter. It then fills per-sample
 * nanosecond indexes, either through decodeIndices from the block's encoded index bytes or from
 * sample number and sample rate. The 24-bit helpers go the other way, scaling values to int and
 * packing three bytes per value, while getRawDataFormat reads the format from an entity's JSON
 * property parameters.
 */
package de.selsavel.server.data.conversion;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.RawDataBlockEntity;
import de.selsavel.server.data.mass.jpa.entities.RawDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.types.ByteAdcCollection;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.DoubleAdcCollection;
import de.selsavel.server.data.types.FloatAdcCollection;
import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.IntegerAdcCollection;
import de.selsavel.server.data.types.LinearScaling;
import de.selsavel.server.data.types.RawDataCollection;
import de.selsavel.server.data.types.SerializedAdcCollection;
import de.selsavel.tools.DebugTools;
import de.selsavel.type.GeoCoordinate;
import de.selsavel.type.PropertyValue;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawDataConversion {

	protected static Logger logger = LoggerFactory.getLogger(RawDataConversion.class);
	/**
	 * Math.pow(-2, 23) is -8388608 because the exponent is odd, so the two constants bound the
	 * signed 24-bit range -8388608 to 8388607.
	 */
	public static final int MIN_INT_24 = (int) Math.pow(-2.0, 23.0);
	public static final int MAX_INT_24 = (int)Math.pow(2.0, 23.0) - 1;

	public static <T extends Serializable> RawAdcCollection<T> convertToRawDataCollection(SignalMetaData channelMeta,
			Collection<SelsavelRecordingChunk> chunks) throws MetaContentException {
		logger.debug(DebugTools.entry());
		// TODO offer a generic mechanism to add own converters!
		int sampleCount = getChannelSampleCount(chunks);
		logger.debug("convert raw data channel: " + channelMeta + "; samples: " + sampleCount);
		// The property is resolved by its id; any property without a case below keeps the
		// GenericChunkConverter.
		PropertyValue propVal = PropertyValue.byKey(channelMeta.getSensorProperty().getId());
		// TODO can we avoid casting by a dynamically constructed converter?
		ChunkConverter<T> converter = new GenericChunkConverter<>(channelMeta); // seems we need to cast later
		switch (propVal) {
			case VibrationAccelerationDouble:
				converter = (ChunkConverter<T>)new SimpleDoubleChunkToIntConverter(channelMeta);
				break;
			case PackedBinaryRotationImpulse:
				converter = (ChunkConverter<T>)new PackedBinaryRotationImpulseConverter(channelMeta);
				break;
			case HasGeoCoordinate:
				converter = (ChunkConverter<T>)new GeoCoordinateConverter(channelMeta);
				break;
			default:
				break;
		}

		boolean added = true;
		// init must come before add, because the converters shown create their result collection
		// there, sized by the summed sample count.
		converter.init(sampleCount);
		for(SelsavelRecordingChunk chunk : chunks) {
			// The first rejected chunk ends the loop, so later chunks are not added and the method
			// returns null instead of a partial collection.
			if(!converter.add(chunk)) {
				added = false;
				break;
			}
		}
		RawAdcCollection<T> result = null;
		if(added) {
			result = converter.convert();
		}
		logger.debug(DebugTools.exit());
		return result;
	}

	/**
	 * Sums the sample counts of all chunks in an int; an empty collection gives 0.
	 */
	private static int getChannelSampleCount(Collection<SelsavelRecordingChunk> list) {
		int sum = 0;
		for(SelsavelRecordingChunk ch : list) {
			sum += ch.getSampleCount();
		}
		return sum;
	}


	/**
	 * converts a single block (segment) into a collection
	 */
	public static <T extends Serializable> DataCollection2D<Long, T> convertBlock(RawDataBlockEntity block) {
		int blockIndex = block.getBlockNumber();
		int blockSize = block.getRawEntity().getBlockSize();
		int collSize = block.getRawEntity().getSize();
		double sampleRate = block.getRawEntity().getMetaData().getSampleRate();
		// bOffs is the sample number of the block's first value, and len trims the last block:
		// with block size 1000, collection size 2500 and block number 2, bOffs is 2000 and len is
		// 500.
		int bOffs = blockIndex*blockSize;
		int len = Math.min(blockSize, collSize-bOffs);
		RawAdcCollection<T> result = null;
		// get values:
		byte[] src = block.getBlockValues();
		// ByteBuffer.wrap uses big-endian order, so every view taken from it below reads values
		// big-endian.
		ByteBuffer srcBuf = ByteBuffer.wrap(src);
		// build collection:
		SignalMetaData smd = SignalMetaDataEntity.getMetaData(block.getRawEntity().getMetaData());
		Optional<RawDataFormat> optFormat = smd.getPropertyParameter(SignalMetaData.MetaParameter.RAWFORMAT, RawDataFormat.class);

		// TODO validate other sensor properties: do they really miss rawformat?
		if(!optFormat.isPresent()) {
			// Without RAWFORMAT, only VibrationAccelerationBeckhoff blocks are accepted and read
			// as shorts; any other property is logged and yields null.
			PropertyValue pVal = smd.getSensorPropertyValue();
			if(pVal != PropertyValue.VibrationAccelerationBeckhoff) {
				logger.error(String.format("access invalid block: %d, #%d\n\t%s", block.getRawEntity().getId(), block.getBlockNumber(), smd));
				return null;
			}

			optFormat = Optional.of(RawDataFormat.FormatShort);
		}
		// TODO set datacollection meta?
		boolean appendIndicesAsBatch = true; // TODO meta the same for every block?
		// Geo-coordinate blocks are deserialized as objects whatever their format says; every
		// other property is decoded by its RAWFORMAT.
		switch(smd.getSensorPropertyValue()) {
			case HasGeoCoordinate:
				result = (RawAdcCollection<T>) (RawAdcCollection<?>) new SerializedAdcCollection<>(len, GeoCoordinate.class);
				SerializedAdcCollection.fromArray(src, (SerializedAdcCollection)result, len);
				break;
			default:
		switch(optFormat.get()) {
			case FormatShort:
				result = (RawAdcCollection<T>)new RawDataCollection(len);
				// The bulk get fills the whole value array of len entries and throws
				// BufferUnderflowException if the block holds fewer bytes than that.
				srcBuf.asShortBuffer().get(((RawDataCollection)result).getValues());
				break;
			case FormatInt:
				result = (RawAdcCollection<T>)new IntegerAdcCollection(len);
				srcBuf.asIntBuffer().get(((IntegerAdcCollection)result).getValues());
				break;
			case FormatByte:
				result = (RawAdcCollection<T>)new ByteAdcCollection(len);
				srcBuf.get(((ByteAdcCollection)result).getValues());
				break;
			// TODO implement further conversions?
			case FormatDouble:
				// Double and float blocks are built by helpers that set their own indexes or first
				// index, and they read as many values as the bytes hold rather than len.
				result = (RawAdcCollection<T>)convertDoubleAdcBlock(srcBuf, len, sampleRate, smd, block);
				break;
			case FormatFloat:
				result = (RawAdcCollection<T>)convertFloatAdcBlock(srcBuf, len, sampleRate, smd, block);
				break;
				default:
					// Formats without a case here, such as Format24BitSigned, throw.
					throw new UnsupportedOperationException();
		}
		}
		// appendIndicesAsBatch is always true here, so this index step runs for every block.
		if(appendIndicesAsBatch) {
			long[] collIndexes = result.getIndexes();
			// Encoded index bytes take precedence; computed timestamps are used only when the
			// block has none and the collection exposes an index array.
			if(block.getBlockIndexes() != null) {
				decodeIndices(collIndexes, block.getBlockIndexes(), block.getBlockStartIndex(), sampleRate);
			} else if(collIndexes != null) {
				// TODO refactor: this code is duplicated: has index of this method vs index of this block
				long firstBlockOffset = block.getRawEntity().getData().get(0).getBlockStartIndex();
				// Timestamps count samples across the whole entity from the first block's start
				// index: at 1000 Hz with block size 1000, sample 0 of block 2 is sample 2000 and
				// lies 2,000,000,000 ns after that start.
				long firstSampleNrOfBlock = (long)block.getRawEntity().getBlockSize()*block.getBlockNumber();
				for(int i=0;i<collIndexes.length;i++) {
					long sampleNr = firstSampleNrOfBlock + i;
					collIndexes[i] = firstBlockOffset + Math.round(1E09* sampleNr /sampleRate);
				}
			}
		}
		return result;
	}

	/**
	 * The index bytes are big-endian longs. A positive long is the explicit index of the next
	 * sample. A value l of zero or less stands for -l samples whose indexes come from startIndex
	 * and the sample rate at their position. With start 0 and rate 1000, the entries -3 then 5000
	 * give 0, 1000000, 2000000, 5000.
	 */
	public static void decodeIndices(long[] collIndexes, byte[] blockIndexes, long startIndex, double sampleRate) {
		int absoluteIndex = 0;
		LongBuffer encIdxBuf = ByteBuffer.wrap(blockIndexes).asLongBuffer();
		while(encIdxBuf.hasRemaining()) {
			long l = encIdxBuf.get();
			if(l <= 0) {
				// count of multiple of index = rate
				// first: "value" is trivial
				for(int j=0;j<-l;j++) {
					// Uses the position within the block, not within the run, so a run that
					// follows explicit entries stays on the regular time grid.
					collIndexes[absoluteIndex] = Math.round(startIndex + 1E09*absoluteIndex/sampleRate);
					absoluteIndex++;
				}
			} else {
				// Writing past the end of collIndexes throws ArrayIndexOutOfBoundsException, so
				// the encoded sample count must not exceed the array length.
				collIndexes[absoluteIndex++] = l;
			}
		}
	}


	/**
	 * Without a scaling function in the metadata, values pass through an unchecked identity cast;
	 * with one, that function drives the transformed collection.
	 */
	public static <I extends Number, O extends Number> LongTransformedCollection<I, O> entityToCollectionNumeric(SelsavelEntityManager em, RawDataEntity entity) {
		// TODO exception when entityScaling absent?
		// TODO case: correct property, but no scaling possible (props: scaling)?
		Function<O, I> scaleFunc = (o) -> (I)o;
		Optional<RawDataFormat> rawDataFormat = getRawDataFormat(entity.getMetaData());
		// The raw format is looked up first because the DAO takes it together with the metadata to
		// choose the scaling.
		Optional<Function<? extends Number, ? extends Number>> entityScaling = RawDataDAO.getScalingFunction(entity.getMetaData(), rawDataFormat);
		if(entityScaling.isPresent()) {
			//In case there is a scaling function defined we create a new LongTransformed Collection which take the Scaling function as an addictional parameter
			scaleFunc = (Function<O, I>)entityScaling.get();
		}
		// TODO fix parameters
		return new LongTransformedCollection<>(new JpaBackedSignal(entity), scaleFunc);
	}

	/**
	 * convert 3xBytes/sample of double data to a 24 bit signed datatype
	 * @param vals double values
	 * @param scaleF scale function
	 * @return byte array of size {@code (numberof doublevalues)*3}
	 */
	public static byte[] convertDoubleAccelerationTo24Bits(double[] vals, LinearScaling.DoubleToIntegerLinearScaling scaleF) {
		int dataSize = vals.length;
		byte[] convArr = new byte[4];
		IntBuffer convBuf = ByteBuffer.wrap(convArr).asIntBuffer();
		// The output is sized by Format24BitSigned's byte size per value, while each loop pass
		// writes three bytes.
		ByteBuffer bb = ByteBuffer.allocate(dataSize * RawDataFormat.Format24BitSigned.getByteSize());
		for(double d : vals) {
			int iVal = scaleF.apply(d)*256;
			convBuf.put(0, iVal);
			bb.put(convArr, 0, 3);
		}
		return bb.array();

	}
	/**
	 * Applies the same three-byte packing to each data point's value; indexes are ignored and
	 * points are written in the collection's iteration order.
	 */
	public static <V extends Number> byte[] convertCollectionToBytes(DataCollection2D<Long, V> vals, LinearScaling.DoubleToIntegerLinearScaling scaleF) {
		int dataSize = vals.size();
		byte[] convArr = new byte[4];
		IntBuffer convBuf = ByteBuffer.wrap(convArr).asIntBuffer();
		ByteBuffer bb = ByteBuffer.allocate(dataSize * RawDataFormat.Format24BitSigned.getByteSize());
		for(GenericDataPoint<Long, V> dp : vals) {
			// As in the acceleration variants the value is shifted by 256, so the three bytes
			// kept are the low 24 bits of the scaled value.
			int iVal = scaleF.apply(dp.getValue().doubleValue())*256;
			convBuf.put(0, iVal);
			bb.put(convArr, 0, 3);
		}
		return bb.array();

	}

	/**
	 * convert 3xBytes/sample of int (32Bit) data to a 24 bit signed datatype
	 * @param vals int values
	 * @param scaleF scale function
	 * @return byte array of size {@code (numberof intvalues)*3}
	 */
	public static byte[] convertIntAccelerationTo24Bits(int[] vals, LinearScaling.IntegerToIntegerLinearScaling scaleF) {
		int dataSize = vals.length;
		byte[] convArr = new byte[4];
		IntBuffer convBuf = ByteBuffer.wrap(convArr).asIntBuffer();
		ByteBuffer bb = ByteBuffer.allocate(dataSize * RawDataFormat.Format24BitSigned.getByteSize());
		for(int i : vals) {
			int iVal = scaleF.apply(i)*256;
			convBuf.put(0, iVal);
			bb.put(convArr, 0, 3);
		}
		return bb.array();

	}

	/**
	 * Values are read until the buffer is empty, so their count follows the block bytes at eight
	 * per value, not len. With encoded indexes, each value is paired with its decoded index;
	 * without them, values are appended and the block start index becomes the first index.
	 */
	private static DoubleAdcCollection convertDoubleAdcBlock(ByteBuffer srcBuf, int len, double sampleRate, SignalMetaData smd,
			RawDataBlockEntity block) {
		boolean appendIndicesAsBatch = false;
		DoubleBuffer doubleBuffer = srcBuf.asDoubleBuffer();
		DoubleAdcCollection result = new DoubleAdcCollection(block.getBlockIndexes() != null, len);
		result.setMetaData(smd);
		if(block.getBlockIndexes() != null) {
			// The index array is sized by the block's own sample count, so the block must not hold
			// more values than that.
			long[] collIndexes = new long[block.getSampleCountInBlock()];
			decodeIndices(collIndexes, block.getBlockIndexes(), block.getBlockStartIndex(), sampleRate);
			int sampleNrInBlock = 0;
			while(doubleBuffer.hasRemaining()) {
				result.add(collIndexes[sampleNrInBlock], doubleBuffer.get());
				sampleNrInBlock++;
			}
		} else {
			while(doubleBuffer.hasRemaining()) {
				result.add(doubleBuffer.get());
			}
			result.setFirstIndex(block.getBlockStartIndex());
		}
		return result;
	}

	/**
	 * Float counterpart of convertDoubleAdcBlock, reading four bytes per value.
	 */
	private static FloatAdcCollection convertFloatAdcBlock(ByteBuffer srcBuf, int len, double sampleRate, SignalMetaData smd,
			RawDataBlockEntity block) {
		boolean appendIndicesAsBatch = false;
		FloatBuffer floatBuffer = srcBuf.asFloatBuffer();
		FloatAdcCollection result = new FloatAdcCollection(block.getBlockIndexes() != null, len);
		result.setMetaData(smd);
		if(block.getBlockIndexes() != null) {
			long[] collIndexes = new long[block.getSampleCountInBlock()];
			decodeIndices(collIndexes, block.getBlockIndexes(), block.getBlockStartIndex(), sampleRate);
			int sampleNrInBlock = 0;
			while(floatBuffer.hasRemaining()) {
				result.add(collIndexes[sampleNrInBlock], floatBuffer.get());
				sampleNrInBlock++;
			}
		} else {
			while(floatBuffer.hasRemaining()) {
				result.add(floatBuffer.get());
			}
			result.setFirstIndex(block.getBlockStartIndex());
		}
		return result;
	}

	/**
	 * extracts the current {@link RawDataFormat} from an {@code JsonObject}.
	 * @param signalMetaDataEntity {@link SignalMetaDataEntity}
	 * @return {@code Optional<RawDataFormat>}
	 */
	public static Optional<RawDataFormat> getRawDataFormat(SignalMetaDataEntity signalMetaDataEntity) {
		if (signalMetaDataEntity.getPropertyParameters() != null && !signalMetaDataEntity.getPropertyParameters().isEmpty()) {
			//TODO Further Refactoring needed --> Here we get the Scale function as String
			JSONObject properties = new JSONObject(signalMetaDataEntity.getPropertyParameters());
			if (properties.has(SignalMetaData.MetaParameter.RAWFORMAT.name())) {
				return Optional.of(properties.getEnum(RawDataFormat.class, SignalMetaData.MetaParameter.RAWFORMAT.name()));
			}
			else {return Optional.empty();}
		}
		else return Optional.empty();
	}
}
