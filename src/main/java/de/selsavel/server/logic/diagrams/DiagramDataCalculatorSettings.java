package de.selsavel.server.logic.diagrams;

import de.selsavel.server.logic.conditionEvaluation.enums.OrderAnalysisPreference;
import de.selsavel.server.logic.transformation.FFTParameters;
import de.selsavel.server.logic.transformation.WindowFunction;

import java.io.Serializable;

/**
 * Settings of the calculation behind the diagrams (FFT, window overlap, order analysis, envelope
 * band pass, empirical mode decomposition), shown in the diagram infos; read from JSON.
 */
public class DiagramDataCalculatorSettings implements Serializable {

	private static final long serialVersionUID = 4519212937264005893L;

	/**
	 * A user chosen band pass that replaces the configured cut frequencies when it overwrites the
	 * default.
	 */
	public static class BandPassSetting implements Serializable {

		private static final long serialVersionUID = -1795207580926391557L;

		/**
		 * Both limits are 0 when absent from the JSON.
		 */
		private double minFreq;

		private double maxFreq;

		/**
		 * False when absent from the JSON.
		 */
		private boolean overwriteDefault;

		/**
		 * For JSON deserialization.
		 */
		public BandPassSetting() {
		}

		/**
		 * Lower band limit in Hz.
		 */
		public double getMinFreq() {
			return minFreq;
		}

		/**
		 * Upper band limit in Hz.
		 */
		public double getMaxFreq() {
			return maxFreq;
		}

		/**
		 * Whether these limits are used instead of the diagram's cut frequencies.
		 */
		public boolean overwritesDefault() {
			return overwriteDefault;
		}
	}

	/**
	 * Overlap of consecutive FFT windows as a fraction (0.5 = 50 %).
	 */
	private double overlap;

	private boolean orderAnalysisUsed;

	/**
	 * Initialized so an instance from the no-arg constructor has a value; an explicit JSON null
	 * still clears it.
	 */
	private OrderAnalysisPreference orderAnalysisPreference = OrderAnalysisPreference.Never;

	/**
	 * Defaults as in FFTParameters: no truncation, RMS, Hann window.
	 */
	private FFTParameters fftParams = new FFTParameters(false, true, WindowFunction.Hann);

	/**
	 * Order of the band pass in front of the envelope spectrum.
	 */
	private int envspecFilterOrder;

	/**
	 * Null when no band pass was chosen.
	 */
	private BandPassSetting bandPassSetting;

	/**
	 * 0 when absent from the JSON.
	 */
	private int maximumNumberOfIntrinsicModeFunctions;

	/**
	 * Stoppage threshold of the sifting in the empirical mode decomposition.
	 */
	private double epsilonOfEmpiricalModeDecomposition;

	/**
	 * For JSON deserialization.
	 */
	public DiagramDataCalculatorSettings() {
	}

	/**
	 * 0 when absent from the JSON, which as a fraction means no overlap.
	 */
	public double getOverlap() {
		return overlap;
	}

	public boolean isOrderAnalysisUsed() {
		return orderAnalysisUsed;
	}

	public OrderAnalysisPreference getOrderAnalysisPreference() {
		return orderAnalysisPreference;
	}

	public FFTParameters getFFTParams() {
		return fftParams;
	}

	public int getEnvspecFilterOrder() {
		return envspecFilterOrder;
	}

	public BandPassSetting getBandPassSetting() {
		return bandPassSetting;
	}

	public int getMaximumNumberOfIntrinsicModeFunctions() {
		return maximumNumberOfIntrinsicModeFunctions;
	}

	public double getEpsilonOfEmpiricalModeDecomposition() {
		return epsilonOfEmpiricalModeDecomposition;
	}
}
