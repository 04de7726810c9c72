/*
 * Decodes a WAV stream into one float array per channel together with its AudioFormat. readAsFloat
 * opens the stream with AudioSystem, reads every byte into memory, and decodes each sample in the
 * stream's byte order. Interleaved frames are then split by channel. Only 32-bit samples are
 * accepted; any other sample size throws IllegalArgumentException on the first sample.
 */
package de.selsavel.utils.importer.ieperator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WavFileReader {

    /**
     * Logs under the IeperatorRawDataImporter logger name.
     */
    private static final Logger logger = LoggerFactory.getLogger(IeperatorRawDataImporter.class);

    private WavFileReader() {
        throw new IllegalStateException("Utility class");
    }

    public static WaveFileDTO readAsFloat(BufferedInputStream wavStream) throws IOException, UnsupportedAudioFileException {
            AudioInputStream inputStream = AudioSystem.getAudioInputStream(wavStream);
            int numberOfChannels = inputStream.getFormat().getChannels();
            AudioFormat format = inputStream.getFormat();
            AudioInputStream signedInputStream = AudioSystem.getAudioInputStream(format, inputStream);
            float[] doubles = readFloats(signedInputStream);
            // Mono data is already a single channel, so it is wrapped without splitting.
            if(numberOfChannels == 1) {
                return new WaveFileDTO(format, List.of(doubles));
            }
            return new WaveFileDTO(format, split(doubles, numberOfChannels));
    }

    private static float[] readFloats(AudioInputStream inputStream) throws IOException {
        ByteBuffer audioBuffer = ByteBuffer.wrap(inputStream.readAllBytes());
        audioBuffer.order(inputStream.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        AudioFormat audioFormat = inputStream.getFormat();
        // With 32-bit samples this is 4, so a 4000-byte body gives 1000 samples.
        int sampleBytes = audioFormat.getSampleSizeInBits() / 8;
        float[] audioValues = new float[audioBuffer.remaining() / sampleBytes];

        for (int i = 0; i < audioValues.length; i++) {
            float value = readFloat(audioFormat.getSampleSizeInBits(), audioBuffer);
            audioValues[i] = value;
        }

        return audioValues;
    }

    private static float readFloat(int bitsPerSample, ByteBuffer audioBuffer) {
        if (bitsPerSample == 32) {
            // Reads the next 4 bytes as an IEEE float, using the byte order set on the buffer.
            return audioBuffer.getFloat();
        }
        throw new IllegalArgumentException("Unsupported double bits per sample " + bitsPerSample);
    }


    /**
     * Samples are interleaved, so sample i goes to channel i % n at position i / n. For example,
     * with 7 samples and 3 channels each channel gets 2 samples, the 7th sample is dropped and a
     * message is logged, and sample 4 lands in channel 1 at position 1.
     */
    private static List<float[]> split(float[] data, int numberOfChannels) {
        int channelLength = data.length / numberOfChannels;
        int dataLength = channelLength * numberOfChannels;
        if(dataLength != data.length) {
            logger.info("Wrong number of samples in wav file. Clipped samples");
        }

        List<float[]> channelData = initArrays(channelLength, numberOfChannels);
        for(int i = 0; i < dataLength; i++) {
            int index = i / numberOfChannels;
            channelData.get(i % numberOfChannels)[index] = data[i];
        }

        return channelData;
    }

    private static List<float[]> initArrays(int channelLength, int numberOfChannels) {
        ArrayList<float[]> channelData = new ArrayList<>();
        for(int i = 0; i < numberOfChannels; i++) {
            channelData.add(new float[channelLength]);
        }
        return channelData;
    }
}
