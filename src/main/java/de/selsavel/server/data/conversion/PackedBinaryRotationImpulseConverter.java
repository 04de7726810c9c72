package de.selsavel.server.data.conversion;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.server.data.types.ByteAdcCollection;
import de.selsavel.server.logic.PropertyUtil;
import de.selsavel.tools.DebugTools;
import de.selsavel.type.PropertyValue;

import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * (segmented) conversion for {@link PropertyValue#PackedBinaryRotationImpulse}.<br>
 * This conversion:
 * - interprets packed data byte-wise
 * - converts each raw bit independently into a byte where {@literal 0x00} representing {@code false}, {@literal 0x01} representing {@code true}
 * - former bits (and hence bytes) become samples
 */
public class PackedBinaryRotationImpulseConverter implements ChunkConverter<Byte> {
	private final SignalMetaData meta;
	protected ByteAdcCollection result;
	protected Logger logger = LoggerFactory.getLogger(getClass());
	private boolean initSuccess;

	public PackedBinaryRotationImpulseConverter(SignalMetaData channelMeta) {
		this.meta = channelMeta;
	}

	@Override
	public boolean add(SelsavelRecordingChunk chunk) {
		logger.debug("convert chunk starting at: " + chunk.getStartSample() + "; len: " + chunk.getSize());
		byte[] src = chunk.getData();
		if(chunk.getSize() > 0 && src == null) {
			logger.error("chunk size is: " + chunk.getSize() + " but data is null!");
			return false;
		}
		// Packed data must hold exactly one bit per sample, rounded up to whole bytes, so a chunk
		// of 16 samples needs 2 bytes and one of 12 samples needs 2 bytes too.
		if(src != null && src.length != (chunk.getSampleCount() + 7) / 8) {
			logger.error("invalid chunk size!");
			return false;
		}
		boolean lastBit = false;
		if(chunk.getData() != null) {
			// BitSet.valueOf reads little-endian bit order: bit 0 of byte 0 is sample 0 and bit 0
			// of byte 1 is sample 8.
			BitSet chunkBits = BitSet.valueOf(chunk.getData());
			// using chunk original sample count, to make sure something with excessive bits (more than original count) is not allowed in!
			for(int i=0;i<chunk.getSampleCount();i++) {
				boolean bitValue = chunkBits.get(i);
				lastBit = bitValue;
				// Each sample becomes one byte, 0x1 for a set bit and 0x0 otherwise, so the output
				// holds sampleCount bytes.
				result.add((byte)(bitValue?0x1:0x0));
			}
		}
		return true;
	}

	@Override
	public RawAdcCollection<Byte> convert() {
		return result;
	}

	@Override
	public void init(int samples) throws MetaContentException {
		logger.debug(DebugTools.entry());
		initSuccess = true;
		// The callback clears initSuccess when the channel does not carry the packed property, so
		// the check below can throw.
		PropertyUtil.checkProperty(meta, PropertyValue.PackedBinaryRotationImpulse, p -> initSuccess = false);
		if(!initSuccess) {
			throw new MetaContentException("Invalid property: " + meta.getSensorProperty());
		}
		result = new ByteAdcCollection(samples);
		result.setMetaData(meta);
		// The unpacked output is retagged as BinaryRotationImpulse in byte format, so later block
		// reads pick the FormatByte path.
		SignalMetaData newMeta = result.getMetaData(false);
		newMeta.setSensorProperty(PropertyValue.BinaryRotationImpulse)
			.addPropertyParameters(SignalMetaData.MetaParameter.RAWFORMAT, RawDataFormat.FormatByte);
		logger.debug(DebugTools.exit());
	}


}
