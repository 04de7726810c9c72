package de.selsavel.type;

/**
 * Kinds of analysis diagrams. The dimension is the one of the x axis (e.g. frequency for spectra);
 * the id is the constant's name and is used as chart id.
 */
public enum DiagramType {

	ImpactSoundSignal(PropertyDimension.Time),
	EnvelopeSpectrum(PropertyDimension.Frequency),
	/**
	 * Distribution of the signal amplitudes.
	 */
	Histogram(PropertyDimension.Acceleration),
	EmpiricalModeDecomposition(PropertyDimension.Time),
	UnfilteredDisplacement(PropertyDimension.Time),
	UnfilteredVelocity(PropertyDimension.Time),
	UnfilteredAcceleration(PropertyDimension.Time),
	OrbitOrder1(PropertyDimension.Speed),
	OrbitOrder2(PropertyDimension.Speed),
	OrbitOrder3(PropertyDimension.Speed),
	OrbitOrder4(PropertyDimension.Speed),
	OrbitUnfiltered(PropertyDimension.Speed),
	RunUpCurveAmplitudeOrder1(PropertyDimension.RotFreq),
	RunUpCurveAmplitudeOrder2(PropertyDimension.RotFreq),
	RunUpCurveAmplitudeOrder3(PropertyDimension.RotFreq),
	RunUpCurveAmplitudeOrder4(PropertyDimension.RotFreq),
	RunUpCurveAmplitudeUnfiltered(PropertyDimension.RotFreq),
	RunUpCurvePhaseOrder1(PropertyDimension.RotFreq),
	RunUpCurvePhaseOrder2(PropertyDimension.RotFreq),
	RunUpCurvePhaseOrder3(PropertyDimension.RotFreq),
	RunUpCurvePhaseOrder4(PropertyDimension.RotFreq);

	private final PropertyDimension dimension;

	DiagramType(PropertyDimension dimension) {
		this.dimension = dimension;
	}

	/**
	 * @return the dimension of the x axis
	 */
	public PropertyDimension getDimension() {
		return dimension;
	}

	/**
	 * @return the id, which is the constant's name
	 */
	public String getId() {
		// Renaming a constant changes its chart id and breaks lookups of ids stored under the old
		// name.
		return name();
	}

	/**
	 * @param id a chart id as given by {@link #getId()}
	 * @return the matching diagram type
	 * @throws IllegalArgumentException for an unknown id
	 */
	public static DiagramType fromId(String id) {
		// Matching is exact and case-sensitive. Unlike valueOf, a null id gives an
		// IllegalArgumentException rather than a NullPointerException.
		for (DiagramType type : values()) {
			if (type.getId().equals(id)) {
				return type;
			}
		}
		throw new IllegalArgumentException("unknown diagram type: " + id);
	}
}
