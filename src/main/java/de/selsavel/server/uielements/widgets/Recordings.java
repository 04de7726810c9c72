/*
 * Static helpers that read a recording's channel metadata for its highest sample rate and channel
 * count.
 */
package de.selsavel.server.uielements.widgets;

import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.util.Objects;
import java.util.Optional;

public class Recordings {
	
public static Optional<Number> getMaxSampleRate(RecordingMetaDataEntity recording){
	Objects.requireNonNull(recording);
	// With no channels, max() is empty, so the Optional holds NaN rather than being empty.
	return Optional.of(recording.getChannelMetas().stream().mapToDouble(smde -> smde.getSampleRate()).max().orElse(Double.NaN));
}

public static int getChannelCount(RecordingMetaDataEntity recording){
	Objects.requireNonNull(recording);
	return recording.getChannelMetas().size();
}

}
