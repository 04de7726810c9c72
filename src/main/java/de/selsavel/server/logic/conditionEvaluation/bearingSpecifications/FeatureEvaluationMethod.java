package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum FeatureEvaluationMethod {

	
	Header,
	
	/** The Evaluation that evaluates whether the first Harmonic is contained or not */
	EvaluateFirstHarmonic,
	
	/** The Evaluation that evaluates whether the cycling frequency of a bearing is contained in the spectrum or not */
	EvaluateCyclingFrequency,
	
	/** The Evaluation to check whether a shock pattern is contained in the vibration */
	CheckForShockPattern,
	
	/** Sideband Evaluation. --> Abstand of Sidebands versus rotation frequency */
	SidebandEvaluation,
	
	/** Remaining area analysis. */
	RemainingAreaAnalysis,
	
	/** RMS VALUE in Time Domain. */
	RMSTimeDomain,
	
	/** Pulse Counter. */
	PulseCounter,
	
	/** Two first Harmonics */
	TwoFirstHarmonics,
	
	/** Rotating Unbalance. */
	RotatingUnbalance,
	
	/** Impact sound by amplitude. --> LooseBearing */
	ImpactSoundByAmplitude,
	
	/** Impact Sound by threshold frequency --> LooseBearing */
	ImpactSoundByThresholdFrequency,
	
	/** Impact sound by center frequency --> Looseness */
	ImpactSoundByCenterFrequency,
	
	/** Peaks in the time series */
	PeaksInTimeSeries,
	
	/** Significant peaks list */
	SignificantPeaksList,
	
	/** Interpreted peaks list */
	InterpretedPeaksList,
	
	/** Kurtosis */
	Kurtosis,
	
	/** Skewness */
	Skewness,
	
	/** Excess */
	Excess,

	/** Evaluation of spectrum noise level */
	SpectrumNoiseLevel,

	/** Ski slope for the noise level */
	SkiSlope,
	
	/** Signal Settling */
	Settling,
	
	/** Frequency resolution */
	FrequencyResolution,
	
	/** Amplitude resolution */
	AmplitudeResolution,
	
	/** Amplitude steps */
	AmplitudeSteps,
	
	/** RMS value of the signal */
	RMSValue, 
	
	/** The crest factor of the signal*/
	CrestFactor,
	
	/** The maximum peak value */
	Maximum,
	
	/** The minimum peak value */	
	Minimum,
	
	/** The absolute maximum peak value */
	AbsoluteMaximum,
	
	/** Method to assign harmonic families. */
	HarmonicFamily,
	
	/** Method to assign harmonic families with side bands. */
	HarmonicFamilyModulation,
	
	/** Method to assign peaks without harmonics. */
	PeakWithoutHarmonics,
	
	/** Method to calculate the K-Value. NTN Peak Finder method for evaluate distance*/
	KTerm,
	
	/** Method to calculate the first harmonic. */
	AmplitudeOfFirstHarmonic,
	
	/** The RMS value in the spectrum slightly before envelope signal.*/
	EnvelopeSignalEvaluationRMSValue,
	
	/** The maximum of the spectrum slightly before envelope signal. */
	EnvelopeSignalEvaluationMaximum,
	
	/** The RMS value in the spectrum slightly before envelope signal at a specific frequency. */
	EnvelopeSignalEvaluationRMSValuefi,
	
	/** The maximum of the spectrum slightly before envelope signal at a specific frequency. */
	EnvelopeSignalEvaluationMaximumfi,
	
	/** The DC(offset) of the envelope signal. */
	DCOfEnvelopeSignal,
	
	/** The peak evaluation for the envelope spectrum. */
	EnvelopeSpectrumEvaluateNoiseLevel,
	
	/** The peak evaluation for the envelope spectrum without specific frequencies. */
	EnvelopeSpectrumEvaluateNoiseLevelWithoutFK,
	
	/** The RMS value of the remaining unchecked values in the spectrum. */
	RemainingValueRMSValue,
	
	/** The absolute maximum peak value of the remaining unchecked values in the spectrum. */
	RemainingValueAbsoluteMaximum,
	
	/** The RMS value of all unchecked values in the spectrum in a range. */
	LinearRangeRMSValue,
	
	/** The absolute maximum peak value of all unchecked values in the spectrum in a range. */
	LinearRangeAbsoluteMaximum,
	
	/** Partial ISO 10816 evaluation for a rotation speed. */
	ISO10816ZonePartial,
	
	/** Partial ISO 14694 evaluation for a rotation speed. */
	ISO14694ConditionPartial,
	
	/** Compressed ISO 10816 evaluation over the measured rotation speeds. */
	ISO10816ZoneCompressed,
	
	/** Compressed ISO 14694 evaluation over the measured rotation speeds. */
	ISO14694ConditionCompressed,
	
	/**
	 * These constants have no descriptive comments, and their localized text comes only from the
	 * bundle key "FeatureEvaluationMethod.<name>".
	 */
	FDHOuterRingStrong,
	FDHOuterRingWeak,
	FDHInnerRingStrong,
	FDHInnerRingWeak,
	FDHCageStrong,
	FDHCageWeak,
	FDH4,
	FFHLooseness,
	FFHRotatingUnbalance,
	FFHAxialLoad,
	FSCHSettling,
	FSCHSkiSlope,
	FSCHFrequencyResolution,
	FSCHAmplitudeResolution,
	FSCHAmplitudeSteps,
	FIHISO10816Zone,
	FIHISO14694Condition,
	
	/**
	 * Result markers that share this enum with the evaluation methods, so lookups by ID also
	 * return them.
	 */
	DataTooLong,
	
	ExceptionDuringAnalysis;
	
	public String getLocalizedMessage() {
		// Translation falls back to "Unknown translation for <id>" when the key is missing.
		return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
	}
	
	/**
	 * The ID is the simple class name plus the constant name, e.g.
	 * "FeatureEvaluationMethod.KTerm"; renaming any constant breaks stored IDs and translation
	 * keys.
	 */
	public String getID() {
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * Linear scan over more than seventy constants; an unknown id returns null.
	 */
	public static FeatureEvaluationMethod fromID(String id) {
		for (FeatureEvaluationMethod ms : FeatureEvaluationMethod.values()) {
			if (ms.getID().equals(id)) {
				return ms;
			}
		}
		
		return null;
	}
}
