/*
 * Holds a decoded WAV file's AudioFormat and its samples as one float array per channel. The
 * constructor rejects null for either value; the setters replace the fields as given.
 */
package de.selsavel.utils.importer.ieperator;

import java.util.List;
import java.util.Objects;

import javax.sound.sampled.AudioFormat;

public class WaveFileDTO {

    private AudioFormat audioFormat;
    /**
     * One array per WAV channel, in file order; the list is stored as passed, not copied.
     */
    private List<float[]> channelData;

    public WaveFileDTO(AudioFormat audioFormat, List<float[]> channelData) {
        Objects.requireNonNull(audioFormat);
        Objects.requireNonNull(channelData);
        this.audioFormat = audioFormat;
        this.channelData = channelData;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }


    public void setAudioFormat(AudioFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    public List<float[]> getChannelData() {
        return channelData;
    }

    public void setChannelData(List<float[]> channelData) {
        this.channelData = channelData;
    }
}
