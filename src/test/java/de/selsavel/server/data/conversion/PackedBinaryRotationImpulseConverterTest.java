/*
 * Checks that a chunk of packed binary rotation impulses whose sample count is not a multiple of
 * eight unpacks into exactly that many samples. The chunk and its two payload bytes are built by
 * hand and converted through the same call used for stored recordings.
 */
package de.selsavel.server.data.conversion;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.Gson;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.types.ByteAdcCollection;
import de.selsavel.type.PropertyValue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class PackedBinaryRotationImpulseConverterTest {

	@Test
	void chunkWhoseSampleCountIsNoMultipleOfEightIsUnpacked() throws Exception {
		// 12 impulse samples need two bytes; bits are read from the lowest bit of the first byte
		SelsavelRecordingChunk chunk = new Gson().fromJson("{\"channelNr\":1,\"sampleCount\":12,\"size\":2}", SelsavelRecordingChunk.class);
		// Read from the lowest bit up, 0b0000_0101 gives 1,0,1,0,0,0,0,0 and 0b0000_1001 gives
		// 1,0,0,1; the four upper bits of the second byte lie past sample 12 and are not returned.
		chunk.payloadFromStream(new DataInputStream(new ByteArrayInputStream(new byte[] { 0b0000_0101, 0b0000_1001 })));
		// The sample rate of 1000 does not change the unpacked values.
		SignalMetaData meta = new SignalMetaData(PropertyValue.PackedBinaryRotationImpulse, null, new Date(), 1000d);

		RawAdcCollection<Byte> samples = RawDataConversion.convertToRawDataCollection(meta, List.of(chunk));

		assertThat(samples).isNotNull();
		// The collection comes back as a ByteAdcCollection, and its values are compared as plain
		// ints.
		assertThat(((ByteAdcCollection) samples).getValues()).containsExactly(1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1);
	}
}
