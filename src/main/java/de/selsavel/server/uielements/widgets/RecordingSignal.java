package de.selsavel.server.uielements.widgets;

import de.selsavel.server.data.DataAccessor;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.PropertyUnit;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The samples of the selected channel of the current recording, and what the signal graphs draw
 * of them: the time signal, its level in dB and its spectrogram in dB.
 */
public class RecordingSignal {

	private static final Logger logger = LoggerFactory.getLogger(RecordingSignal.class);

	/** Samples per spectrogram column and per level value; shorter signals use fewer. */
	private static final int WINDOW = 256;
	/**
	 * Windows never shrink below 16 samples, so a signal shorter than that gets an empty
	 * spectrogram.
	 */
	private static final int MIN_WINDOW = 16;
	/** Keeps silence finite in dB. */
	private static final double FLOOR = 1e-12;

	/** Colour stops of the spectrogram and its gradient, from lowest to highest level. */
	public static final List<ColorNode> COLORS = Arrays.asList(new ColorNode(0, "#000004"),
			new ColorNode(0.33, "#3b0f70"), new ColorNode(0.66, "#de4968"), new ColorNode(1, "#fcfdbf"));

	private final String name;
	private final String unit;
	private final double sampleRate;
	private final double[] values;

	RecordingSignal(String name, String unit, double sampleRate, double[] values) {
		this.name = name;
		this.unit = unit;
		this.sampleRate = sampleRate;
		this.values = values;
	}

	/**
	 * Reads the current channel if it belongs to the current recording, else the recording's first
	 * channel; empty without a recording, channel or samples.
	 */
	public static Optional<RecordingSignal> ofCurrentSelection(UserInteractionController uiController) {
		Optional<RecordingMetaDataEntity> optRecording = uiController.getCurrentUserRecording();
		if (!optRecording.isPresent() || optRecording.get().getChannelMetas().isEmpty()) {
			return Optional.empty();
		}
		List<SignalMetaDataEntity> channels = optRecording.get().getChannelMetas();
		SignalMetaDataEntity current = uiController.getCurrentChannelMeta();
		// Falls back to the first channel when the current one is not part of this recording.
		SignalMetaDataEntity channel = channels.contains(current) ? current : channels.get(0);

		DataCollection2D<Long, Number> data = DataAccessor.get(uiController.getCurrentProject())
				.getMeasurements(channel);
		if (data == null || data.size() == 0) {
			logger.debug("no samples in channel {}", channel.formatChannelName());
			return Optional.empty();
		}
		double[] values = new double[data.size()];
		for (int i = 0; i < values.length; i++) {
			// Only the value of each entry is kept; the time axis comes from the sample rate
			// alone.
			values[i] = data.get(i).getValue().doubleValue();
		}
		String unit = Optional.ofNullable(channel.getSensorPropertyValue())
				.map(pv -> pv.getProperty().getRangeUnit()).map(PropertyUnit::getFormula).orElse("");
		return Optional.of(new RecordingSignal(channel.formatChannelName(), unit, channel.getSampleRate(), values));
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}

	public double getSampleRate() {
		return sampleRate;
	}

	public double[] getValues() {
		// Returns the internal array, so changes by a caller show up in every later spectrogram,
		// level and range.
		return values;
	}

	/**
	 * @return the length in seconds
	 */
	public double getDuration() {
		// A sample rate of 0 gives Infinity here instead of an exception.
		return values.length / sampleRate;
	}

	/**
	 * The largest power of two up to WINDOW that fits the signal, at least MIN_WINDOW.
	 */
	int window() {
		int window = WINDOW;
		// For example, 100 samples give 256, then 128, then 64; 10 samples stop at 16, which is
		// longer than the signal.
		while (window > MIN_WINDOW && window > values.length) {
			window /= 2;
		}
		return window;
	}

	/**
	 * Columns of half-overlapping windows, each the amplitude of the frequencies 0 to half the
	 * sample rate in dB; empty when the signal is shorter than one window.
	 */
	public double[][] spectrogram() {
		int window = window();
		int hop = window / 2;
		if (values.length < window) {
			return new double[0][];
		}
		FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.STANDARD);
		// For example, 1000 samples with window 256 and hop 128 give (744 / 128) + 1 = 6 columns;
		// the last 104 samples fall outside every column.
		int columns = (values.length - window) / hop + 1;
		double[][] result = new double[columns][];
		for (int c = 0; c < columns; c++) {
			// The transformer accepts only power-of-two lengths, which window() always returns.
			Complex[] spectrum = fft.transform(Arrays.copyOfRange(values, c * hop, c * hop + window),
					TransformType.FORWARD);
			double[] column = new double[window / 2];
			for (int f = 0; f < column.length; f++) {
				// Only the first half of the bins is kept because a real signal's spectrum is
				// mirrored. Bin f lies at f * sampleRate / window Hz.
				column[f] = toDb(2 * spectrum[f].abs() / window);
			}
			result[c] = column;
		}
		return result;
	}

	/**
	 * The RMS of each half window in dB.
	 */
	public double[] levels() {
		int block = window() / 2;
		// Trailing samples past the last full block are left out. For example, 300 samples with
		// block 128 give 2 values. A signal shorter than one block still gets one value over all
		// its samples.
		double[] result = new double[Math.max(1, values.length / block)];
		for (int b = 0; b < result.length; b++) {
			int end = Math.min(values.length, (b + 1) * block);
			double sum = 0;
			for (int i = b * block; i < end; i++) {
				sum += values[i] * values[i];
			}
			result[b] = toDb(Math.sqrt(sum / Math.max(1, end - b * block)));
		}
		return result;
	}

	private static double toDb(double amplitude) {
		// An amplitude of 0 comes out as -240 dB rather than -Infinity.
		return 20 * Math.log10(Math.max(amplitude, FLOOR));
	}

	/**
	 * @return minimum and maximum of the values
	 */
	public static double[] range(double[] values) {
		// An empty array gives {0, 0}.
		return new double[] { Arrays.stream(values).min().orElse(0), Arrays.stream(values).max().orElse(0) };
	}

	/**
	 * @return minimum and maximum over all columns
	 */
	public static double[] range(double[][] values) {
		return range(Arrays.stream(values).flatMapToDouble(Arrays::stream).toArray());
	}
}
