/*
 * Exports a data collection's numeric values to a CSV file, a WAV file or both. writeFiles builds
 * a base file name from the channel number, the suffix and, when given, the recording name, then
 * calls each requested writer. The CSV writer renders a semicolon-separated header of metadata
 * followed by one row per data point. The WAV writer scales each value by WAV_FACTOR into a float
 * buffer, then packs it as 16-bit signed little-endian mono PCM at the collection's sample rate.
 * Null data and I/O failures are logged rather than thrown from writeFiles.
 */
package de.selsavel.server.export;

import com.google.common.io.Files;

import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.GenericDataPoint;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionToFileWriter {

	private static final Logger logger = LoggerFactory.getLogger(CollectionToFileWriter.class);

	/**
	 * Scale from data values to WAV amplitude: with 0.001, a value of 1000 maps to full scale 1.0
	 * and 500 maps to 0.5.
	 */
	public static final double WAV_FACTOR=0.001;

	public static void writeFiles(DataCollection2D<?,? extends Number> data, boolean writeTimestamps
			, RecordingMetaDataEntity recording
			, String suffix, boolean writeAsWAV, boolean writeAsCSV){

		if(data==null){
			logger.warn("data to be written is null");
			return;
		}

		// Example: channel 3, suffix raw and recording run1 give run1_channel_3_raw, then .wav or
		// .csv is appended. A relative name resolves against the working directory.
		String filename = "channel_" + data.getMetaData().getChannelNumber() + "_" + suffix;

		if (recording != null) {
			filename = recording.getName() + "_" + filename;
		}	

		// write to wav
		if(writeAsWAV){		
			// An IOException from the WAV write is logged at error level and does not stop the CSV
			// write below.
			try {
				writeAsWAV(data, new File(filename + ".wav"));
			} catch (IOException e) {
				logger.error(e.toString());
			}
		}

		if(writeAsCSV){
			writeAsCSV(data, new File(filename + ".csv"), writeTimestamps, recording);
		}
	}

	// CSV

	static void writeAsCSV(DataCollection2D<?,? extends Number> data, File file, boolean writeTimestamps
			, RecordingMetaDataEntity recording) {
		logger.info("write CSV file to {} ...", file.getAbsolutePath());

		final StringBuilder sb = new StringBuilder();

		final String nl = System.lineSeparator();

		sb.append("Samplerate(Hz)" + ";" + data.getMetaData().getSampleRate() + nl);

		if (recording != null) {
			sb.append("Recording" + ";" + recording.getName() + nl);
			sb.append("Project" + ";" + recording.getProject().getName() + nl);
			sb.append("RecordingDate" + ";" + recording.getRecordingDate() + nl);
			sb.append("RecordingAsset" + ";" + recording.getAsset() + nl);
		}

		sb.append("Channel" + ";" + data.getMetaData().getChannelName() + nl);
		sb.append("Channel Number" + ";" + data.getMetaData().getChannelNumber() + nl);
		sb.append("Channel URL" + ";" + data.getMetaData().getChannelUrl() + nl);
		sb.append("MetaDataAsset" + ";" + data.getMetaData().getAssetUrl() + nl);
		sb.append("MetaDataDate" + ";" + data.getMetaData().getDateTimeUTC() + nl);
		sb.append("SystemPropertyValue" + ";" + data.getMetaData().getSensorPropertyValue() + nl);
		sb.append(nl);

		// With timestamps each row is index;value, otherwise just the value, both in their
		// toString form.
		for (final GenericDataPoint<?,? extends Number> gdp : data) {
			if (writeTimestamps) {
				sb.append(gdp.getIndex() + ";" + gdp.getValue() + nl);
			} else {
				sb.append(gdp.getValue() + nl);
			}
		}

		final Charset charset = StandardCharsets.US_ASCII;
		final String content = sb.toString();

		// The whole text is built in memory first and written in one call as US-ASCII; an
		// IOException is only logged as a warning.
		try (BufferedWriter writer = Files.newWriter(file, charset)) {
			writer.write(content, 0, content.length());
		} catch (final IOException x) {
			logger.warn(x.toString());
		}

		logger.info("CSV file written");
	}


	// WAV

	static void writeAsWAV(DataCollection2D<? extends Serializable,? extends Number> data, File file) throws IOException{

		// The buffer is sized by size(), so iteration must yield exactly that many points.
		final float[] buffer = new float[data.size()];

		int pos=0;
		for (final GenericDataPoint<?,? extends Number> value : data) {
			buffer[pos]= (float) (WAV_FACTOR * value.getValue().doubleValue());
			pos++;
		}

		writeAsWAV(file, buffer, data.getMetaData().getSampleRate());
	}

	/**
	 * Writes the samples as 16 bit signed little endian mono PCM WAV file.
	 */
	private static void writeAsWAV(File file, float[] buffer, double sampleRate) throws IOException {
		logger.info("write WAV file for {}, ...", file.getAbsolutePath());

		// convert to a byte array transferring to little endian

		final byte[] byteBuffer = new byte[buffer.length * 2];

		int bufferIndex = 0;
		for (int i = 0; i < byteBuffer.length; i += 2) {
			// Samples in -1..1 map onto -32767..32767. For example, 0.5 gives 16383 (0x3FFF),
			// stored as low byte 0xFF then high byte 0x3F. Only the low 16 bits of x are kept.
			final int x = (int) (buffer[bufferIndex++] * 32767.0);
			byteBuffer[i] = (byte) x;
			byteBuffer[i + 1] = (byte) (x >>> 8);
		}

		final boolean bigEndian = false;
		final boolean signed = true;
		final int bits = 16;
		final int channels = 1;

		final AudioFormat format = new AudioFormat((float) sampleRate, bits, channels, signed, bigEndian);
		final ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer);
		// The length argument counts frames. Each mono 16-bit frame is two bytes, so buffer.length
		// frames cover byteBuffer exactly.
		final AudioInputStream audioInputStream = new AudioInputStream(bais, format, buffer.length);

		AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, file);

		audioInputStream.close();
		logger.info("WAV file written");
	}
}
