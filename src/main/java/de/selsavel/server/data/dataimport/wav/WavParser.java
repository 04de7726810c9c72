/*
 * Reads RIFF/WAVE audio in two independent ways. The instance side accepts only 20-channel, 32-bit
 * PCM at 50000 Hz from the inherited url, and extracts a single channel into a time-stamped
 * collection. The static loadSample side turns mono 16-bit PCM into a short array. The intended
 * call order is checkFormat to validate the header, then readData for one channel, which reopens
 * the stream and re-parses the header to reach the payload, then collect to scale the values. The
 * fields dataSize, collIntern and currentChannel carry state between these calls, and resetParser
 * clears them.
 */
package de.selsavel.server.data.dataimport.wav;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.dataimport.AbstractRawDataParser;
import de.selsavel.server.data.dataimport.ChannelUrlMapper;
import de.selsavel.server.data.dataimport.TextParser;
import de.selsavel.server.data.dataimport.UrlImporter;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.types.DataPoint2DCollection;
import de.selsavel.type.PropertyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.List;

public class WavParser extends AbstractRawDataParser {

	/**
	 * Scale factor per channel, indexed by channel number; when null, readPayloadData skips
	 * scaling, but the default branch of collect dereferences it.
	 */
	private List<Double> channelScale = null;

	/**
	 * Time of the first sample; each later sample is offset from it in billionths of a second.
	 */
	private long recStartTime;

	public WavParser(URL url) {
		super(url);
	}

	/**
	 * Byte length of the data chunk, taken from the last header parse; readPayloadData uses it to
	 * bound its frame loop.
	 */
	private int dataSize;
	/**
	 * Values of the channel currently being read; null until initCollection runs, so collect needs
	 * a preceding readData.
	 */
	private DataPoint2DCollection<Long, Double> collIntern;

	/**
	 * Channel passed to the last readData; collect uses it to pick the scale, and it is -1 after a
	 * reset.
	 */
	private int currentChannel;

	@Override
	protected UrlImporter.FormatResult checkFormat() {
		// A full header parse on a fresh stream, so any unsupported layout or I/O error yields
		// WRONG_FORMAT instead of an exception.
		if(readHeader()) {
			return UrlImporter.FormatResult.OK;
		} else {
			return UrlImporter.FormatResult.WRONG_FORMAT;
		}
	}

	/**
	 * bestimme fuer den Kanal alle Messpunkte
	 */
	@Override
	public void readData(SignalMetaData smd, int channelNr) throws IOException {
		DataInputStream dis = null;
		try {
			// Clears the previous channel's state before a new pass, because the parser is reused
			// for each channel.
			resetParser();
			initCollection(smd, channelNr);

			// The stream is opened anew for each channel, because readHeader(dis) leaves it
			// positioned at the first payload byte only on a fresh read.
			dis = new DataInputStream(url.openStream());
			if (readHeader(dis)) {
				readPayloadData(dis, channelNr, smd);
			}
		} catch (IOException | WAVNotSupportedException
				| URISyntaxException e) {
			// Errors are only logged, so a failed read leaves collIntern empty or partly filled
			// rather than signalling the caller.
			logger.error("error reading", e);
		} finally {
			if(dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					logger.error("error closing reader", e);
				}
			}
		}

	}

	/**
	 * lese die Nutzdaten-Bloecke zum Kanal
	 *
	 * @param dis
	 * @param channelNr
	 * @param smd
	 * @throws IOException
	 */
	private void readPayloadData(DataInputStream dis, int channelNr,
			SignalMetaData smd) throws IOException {
		long read = 0;
		long sampleNr = 0;

		// One buffer holds a whole interleaved frame; the IntBuffer view decodes its four-byte
		// groups as little-endian ints.
		byte[] bytes = new byte[4 * meta.getChannels().size()];
		IntBuffer buff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
				.asIntBuffer();

		// Reads every whole frame: with 20 channels a frame is 80 bytes, so a dataSize of 8000
		// gives 100 frames.
		while (read <= dataSize - meta.getChannels().size() * 4) {

			// Sample times come from the sample index, not a running sum, so rounding does not
			// accumulate; at 50000 Hz sample 3 lies 1e9*3/50000 = 60000 after recStartTime.
			long useIndex = (recStartTime + Math.round(1000000000.0 * sampleNr
					/ smd.getSampleRate()));

			try {
				dis.readFully(bytes);
			} catch (EOFException ex) {
				logger.warn("unexpected EOF");
				return;
			}
			// An absolute index into the frame view picks out this channel's int and ignores the
			// other channels.
			int iVal = buff.get(channelNr);

			double dVal = iVal;
			// Normalises to about -1..1; for example, 1073741824 becomes roughly 0.5.
			dVal /= Integer.MAX_VALUE;
			if (channelScale != null) {
				// skalierung mit dem Faktor des Kanals
				dVal *= channelScale.get(channelNr);
			}
			collIntern.add(useIndex, dVal);
			read += meta.getChannels().size() * 4;
			sampleNr++;
		}
	}

	private void initCollection(SignalMetaData smd, int channelNr) {
		collIntern = new DataPoint2DCollection<>();
		collIntern.setMetaData(smd);
		currentChannel = channelNr;
	}

	/**
	 * reset the parser - just clear parse values from before
	 */
	@Override
	protected void resetParser() {
		dataSize = 0;

		collIntern = null;
		currentChannel = -1;
	}

	/**
	 * skaliere die gelesenen Messpunkte des Kanals und gib sie zurueck
	 */
	@Override
	public RawAdcCollection<? extends Number> collect() {
		// Binary sensor types are mapped to binary levels; all other types are mapped to ints over
		// the symmetric range of minus to plus the channel's scale factor.
		RawAdcCollection<? extends Number> result = null;
		PropertyValue propVal = collIntern.getMetaData().getSensorPropertyValue();
		switch (propVal) {
		case BinaryRotationImpulse:
		case Switch:
			// need this correction for binary inputs
			result = TextParser.scaleChannelToBinary(propVal, collIntern);
			break;
		default:
			result = TextParser.scaleChannelToInt(collIntern,
					-channelScale.get(currentChannel),
					channelScale.get(currentChannel));
		}

		return result;
	}

	@Override
	protected RecordingMetaData getMeta(String fileUrl, ChannelUrlMapper mapper) {
		// Both arguments are ignored; the result is whatever meta already holds.
		return this.meta;
	}

	private boolean readHeader() {
		DataInputStream dis = null;
		boolean result = false;
		try {
			dis = new DataInputStream(url.openStream());
			result = readHeader(dis);
		} catch (IOException | WAVNotSupportedException
				| URISyntaxException e) {
			logger.error("error reading", e);
		} finally {
			if(dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					logger.error("error closing reader", e);
				}
			}
		}
		return result;
	}

	private boolean readHeader(DataInputStream dis) throws IOException,
			WAVNotSupportedException, URISyntaxException {
		// The first four bytes are taken as ASCII characters and must spell RIFF; the next
		// four-byte field is the length of the rest of the file.
		String s = "";
		s += (char) dis.readByte();
		s += (char) dis.readByte();
		s += (char) dis.readByte();
		s += (char) dis.readByte();
		if (!s.equals("RIFF")) {
			dis.close();
			throw new WAVNotSupportedException(
					"Der Header beginnt nicht mit RIFF, sondern mit " + s);
		}
		int lengthAll = readUnsignedInt(dis);
		s = "";
		s += (char) dis.readByte();
		s += (char) dis.readByte();
		s += (char) dis.readByte();
		s += (char) dis.readByte();
		if (!s.equals("WAVE")) {
			dis.close();
			throw new WAVNotSupportedException(
					"Der Header endet nicht mit WAVE, sondern mit " + s);
		}

		int read = 0;
		boolean data = false;
		boolean fmt = false;
		byte[] dataBytes = null;
		int samples = 0;
		boolean stereo = false;
		// Walks the chunks until both fmt and data have been seen, or until the declared RIFF
		// length is consumed.
		while (read < lengthAll) {
			s = "";
			s += (char) dis.readByte();
			s += (char) dis.readByte();
			s += (char) dis.readByte();
			s += (char) dis.readByte();
			// Chunk lengths of 2^31 or more come back negative from readUnsignedInt, which the
			// check below rejects.
			int chunkLength = readUnsignedInt(dis);
			if (chunkLength < 0) {
				dis.close();
				throw new WAVNotSupportedException("Die Länge von Chunk \""
						+ s + "\" ist negativ.");
			}
			if (s.equals("fmt ")) {
				if (fmt) {
					dis.close();
					throw new WAVNotSupportedException(
							"Es gibt mehr als einen fmt-Chunk.");
				}
				fmt = true;
				int dummy;
				// The fmt fields come in fixed order: format code, channel count, sample rate,
				// byte rate, block align, bits per sample; byte rate and block align are read but
				// not checked.
				dummy = readUnsignedShort(dis);
				if (dummy != 1) {
					dis.close();
					throw new WAVNotSupportedException(
							"Die Datei ist nicht PCM-codiert. Code: " + dummy);
				}
				dummy = readUnsignedShort(dis);
				if (dummy != 20) {
					dis.close();
					throw new WAVNotSupportedException(
							"Die Datei ist nicht 20-Kanal. Kanäle: " + dummy);
				}
				if (dummy == 2)
					stereo = true;
				dummy = readUnsignedInt(dis);
				if (dummy != 50000) {
					dis.close();
					throw new WAVNotSupportedException(
							"Die Datei hat keine Samplerate von 50000 Hz, sondern "
									+ dummy + " Hz.");
				}
				dummy = readUnsignedInt(dis);
				dummy = readUnsignedShort(dis);
				dummy = readUnsignedShort(dis);
				if (dummy != 32) {
					dis.close();
					throw new WAVNotSupportedException(
							"Die Datei hat keine Samplegröße von 32 Bit, sondern "
									+ dummy + " Bit.");
				}
				if (chunkLength > 16) {
					skipChunkBytes(dis, chunkLength - 16);
				}
				read += chunkLength + 8;
			} else if (s.equals("data")) {
				data = true;
				dataSize = chunkLength;
				// Relies on the inherited meta already listing the channels; with 20 channels a
				// valid size is a multiple of 80.
				if (dataSize % (meta.getChannels().size() * 4) != 0) {
					logger.warn(
							"bad wav. dataSize is {} but should be multiple of {} x 4",
							dataSize, meta.getChannels().size());
				}
			} else {
				// other chunks such as LIST are skipped, as in the static variant
				skipChunkBytes(dis, chunkLength);
				read += chunkLength + 8;
			}
			if (data && fmt)
				break;
		}

		// True only if both chunks were found before the loop ended.
		return data & fmt;
	}

	/**
	 * Lädt ein PCM-codiertes mono WAV-Sample in ein Short-Array.
	 *
	 * @param filename
	 *            Der Dateiname des Samples.
	 * @return Das Short-Array mit dem Sample.
	 * @throws IOException
	 * @throws WAVNotSupportedException
	 */
	public static short[] loadSample(String filename) throws IOException,
			WAVNotSupportedException {
		try (DataInputStream stream = new DataInputStream(
				new FileInputStream(filename))) {
			return convertDataStream(stream);
		}
	}

	/**
	 * Lädt ein PCM-codiertes mono WAV-Sample in ein Short-Array.
	 *
	 * @param bytes
	 *            Byte data.
	 * @return Das Short-Array mit dem Sample.
	 * @throws IOException
	 * @throws WAVNotSupportedException
	 */
	public static short[] loadSample(byte[] bytes) throws IOException,
			WAVNotSupportedException {
		try (DataInputStream stream = new DataInputStream(
				new ByteArrayInputStream(bytes))) {
			return convertDataStream(stream);
		}
	}

	/**
	 * Same chunk walk as readHeader(dis), but it requires mono 16-bit PCM, accepts any sample
	 * rate, and loads the whole data chunk into memory.
	 */
	private static short[] convertDataStream(DataInputStream stream)
			throws WAVNotSupportedException, IOException {
		boolean data = false;
		boolean fmt = false;
		int samples = 0;
		byte[] dataBytes = null;

		String s = "";
		s += (char)stream.readByte();
		s += (char)stream.readByte();
		s += (char)stream.readByte();
		s += (char)stream.readByte();
		if (!s.equals("RIFF")) {
			throw new WAVNotSupportedException(
					"Der Header beginnt nicht mit RIFF, sondern mit " + s);
		}
		int lengthAll = readUnsignedInt(stream);
		s = "";
		s += (char)stream.readByte();
		s += (char)stream.readByte();
		s += (char)stream.readByte();
		s += (char)stream.readByte();
		if (!s.equals("WAVE")) {
			throw new WAVNotSupportedException(
					"Der Header endet nicht mit WAVE, sondern mit " + s);
		}

		int read = 0;
		while (read < lengthAll) {
			s = "";
			s += (char)stream.readByte();
			s += (char)stream.readByte();
			s += (char)stream.readByte();
			s += (char)stream.readByte();
			int chunkLength = readUnsignedInt(stream);
			if (chunkLength < 0) {
				throw new WAVNotSupportedException("Die Länge von Chunk \"" + s
						+ "\" ist negativ.");
			}
			if (s.equals("fmt ")) {
				if (fmt) {
					throw new WAVNotSupportedException(
							"Es gibt mehr als einen fmt-Chunk.");
				}
				fmt = true;
				int headerValue = readUnsignedShort(stream);
				if (headerValue != 1) {
					throw new WAVNotSupportedException(
							"Die Datei ist nicht PCM-codiert. Code: " + headerValue);
				}
				headerValue = readUnsignedShort(stream);
				if (headerValue != 1) {
					throw new WAVNotSupportedException(
							"Die Datei ist hat nicht genau einen Kanal. Kanäle: "
									+ headerValue);
				}
				// The sample rate and byte rate are consumed only to advance to the block-align
				// and bits-per-sample fields.
				headerValue = readUnsignedInt(stream);
				headerValue = readUnsignedInt(stream);
				headerValue = readUnsignedShort(stream);
				headerValue = readUnsignedShort(stream);
				if (headerValue != 16) {
					throw new WAVNotSupportedException(
							"Die Datei hat keine Samplegröße von 16 Bit, sondern "
									+ headerValue + " Bit.");
				}
				if (chunkLength > 16) {
					skipChunkBytes(stream, chunkLength - 16);
				}
				read += chunkLength + 8;
			} else if (s.equals("data")) {
				if (data) {
					throw new WAVNotSupportedException(
							"Es gibt mehr als einen data-Chunk.");
				}
				data = true;
				try {
					dataBytes = readChunkBytes(stream, chunkLength);
				} catch (OutOfMemoryError e1) {
					stream.close();
					throw new WAVNotSupportedException(
							"Nicht genug Speicherplatz für data-Chunk: "
									+ chunkLength + " Bytes");

				}
				// Two bytes per mono sample, so a 1000-byte chunk gives 500 samples.
				samples = dataBytes.length / 2;
				read += chunkLength + 8;
			} else {
				skipChunkBytes(stream, chunkLength);
				read += chunkLength + 8;
			}
			if (data && fmt)
				break;
		}
		// The data check comes first, so a file with neither chunk reports the missing data chunk.
		if (!data) {
			throw new WAVNotSupportedException("Der data-Chunk fehlt");
		} else if (!fmt) {
			throw new WAVNotSupportedException("Der fmt-Chunk fehlt");
		}
		short[] b = new short[samples];
		for (int i = 0; i < samples; i++) {
			b[i] = readSample(dataBytes, 2 * i);
		}
		return b;
	}

	/**
	 * Copies in blocks of up to 8192 bytes and stops early at end of stream; for example, a length
	 * of 20000 reads 8192, 8192 and then 3616 bytes, and the result may be shorter than length.
	 */
	private static byte[] readChunkBytes(DataInputStream dis, int length) throws IOException {
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
		int remaining = length;
		while (remaining > 0) {
			int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0) {
				break;
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * skipBytes may skip fewer bytes than asked, so it is retried until done; a return of zero
	 * means end of stream and ends the loop.
	 */
	private static void skipChunkBytes(DataInputStream dis, int length) throws IOException {
		int remaining = length;
		while (remaining > 0) {
			int skipped = dis.skipBytes(remaining);
			if (skipped <= 0) {
				break;
			}
			remaining -= skipped;
		}
	}

	private static int readUnsignedInt(DataInputStream dis) throws IOException {
		int i = 0;

		// Das Feld liegt im little-endian-Format vor und wird byteweise
		// zusammengesetzt.
		int[] bytes = new int[4];
		bytes[0] = dis.readUnsignedByte();
		bytes[1] = dis.readUnsignedByte();
		bytes[2] = dis.readUnsignedByte();
		bytes[3] = dis.readUnsignedByte();
		// Bytes 0x50 0xC3 0x00 0x00 combine to 0xC350, which is 50000; a top byte of 0x80 or more
		// makes the result negative.
		i = i + bytes[0];
		i = i + (bytes[1] << 8);
		i = i + (bytes[2] << 16);
		i = i + (bytes[3] << 24);

		return i;
	}

	private static int readUnsignedShort(DataInputStream dis) throws IOException {
		// Bytes 0x14 0x00 give 20.
		int i = dis.readUnsignedByte() & 0xff;
		i += (dis.readUnsignedByte() & 0xff) << 8;
		short s = (short) i; // Cast auf short: Werte ab 0x8000 werden negativ
		return s;
	}

	private static short readSample(byte[] array, int pos) {
		// Bytes 0xFF 0xFF give -1; bytes 0x00 0x80 give -32768.
		int i = array[pos] & 0xff;
		i += (array[pos + 1] & 0xff) << 8;
		return (short) i; // little-endian, vorzeichenbehafteter 16-Bit-Wert
	}

	/**
	 * The list is stored as given and indexed by channel number in both readPayloadData and
	 * collect.
	 */
	public void setChannelScale(List<Double> scales) {
		this.channelScale = scales;
	}

	/**
	 * Must be set before readData, since each timestamp is computed from it while reading.
	 */
	public void setRecStartTime(long recStartTime) {
		this.recStartTime = recStartTime;
	}

}
