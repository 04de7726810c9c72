/*
 * Groups an ISO norm choice with threshold values, their unit, a diagram type, a KPI and a flag
 * telling whether thresholds were set by hand. The five-argument constructor derives the diagram
 * type from the threshold unit's dimension through a fixed map, while the six-argument one takes
 * it as given. equals and hashCode treat the threshold array by content.
 */
package de.selsavel.server.logic.conditionEvaluation;

import de.selsavel.server.logic.conditionEvaluation.enums.ISONorm;
import de.selsavel.server.logic.conditionEvaluation.enums.KPI;
import de.selsavel.type.DiagramType;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class ISOSettings implements Serializable {
	@Serial
	private static final long serialVersionUID = 6445357307567227826L;

	/**
	 * Map.of makes this lookup immutable, and it covers only Length, Speed and Acceleration; any
	 * other dimension maps to null.
	 */
	private static final Map<PropertyDimension, DiagramType> DEFAULT_DIAGRAM_TYPE_MAPPING = Map.of(
		PropertyDimension.Length, DiagramType.UnfilteredDisplacement,
		PropertyDimension.Speed, DiagramType.UnfilteredVelocity,
		PropertyDimension.Acceleration, DiagramType.UnfilteredAcceleration
	);

	private ISONorm isoNorm;
	private boolean thresholdsSetManually;
	private double[] thresholds;
	private PropertyUnit thresholdUnit;
	private DiagramType diagramType;
	private KPI kpi;

	public ISOSettings(ISONorm isoNorm, boolean thresholdsSetManually, double[] thresholds, PropertyUnit thresholdUnit,
					   DiagramType diagramType, KPI kpi) {
		this.isoNorm = isoNorm;
		this.thresholdsSetManually = thresholdsSetManually;
		// The array is stored as passed, not copied, so later writes through the caller's
		// reference or through getThresholds change this object and its hashCode.
		this.thresholds = thresholds;
		this.thresholdUnit = thresholdUnit;
		this.diagramType = diagramType;
		this.kpi = kpi;
	}

	/**
	 * thresholdUnit must be non-null because its dimension is read; a unit of dimension Speed, for
	 * example, yields UnfilteredVelocity, while a dimension outside the map leaves diagramType
	 * null.
	 */
	public ISOSettings(ISONorm isoNorm, boolean thresholdsSetManually, double[] thresholds, PropertyUnit thresholdUnit, KPI kpi) {
		this.isoNorm = isoNorm;
		this.thresholdsSetManually = thresholdsSetManually;
		this.thresholds = thresholds;
		this.thresholdUnit = thresholdUnit;

		// the diagram type follows from the dimension of the threshold unit
		this.diagramType = ISOSettings.DEFAULT_DIAGRAM_TYPE_MAPPING.get(thresholdUnit.getDimension());

		this.kpi = kpi;
	}

	public ISONorm getNorm() {
		return isoNorm;
	}

	public void setNorm(ISONorm normGroup) {
		this.isoNorm = normGroup;
	}

	public boolean isThresholdsSetManually() {
		return thresholdsSetManually;
	}

	public void setThresholdsSetManually(boolean thresholdsSetManually) {
		this.thresholdsSetManually = thresholdsSetManually;
	}

	public double[] getThresholds() {
		return thresholds;
	}

	public void setThresholds(double[] thresholds) {
		this.thresholds = thresholds;
	}

	public PropertyUnit getThresholdUnit() {
		return thresholdUnit;
	}

	public void setThresholdUnit(PropertyUnit thresholdUnit) {
		this.thresholdUnit = thresholdUnit;
	}

	public DiagramType getDiagramType() {
		return diagramType;
	}

	public void setDiagramType(DiagramType diagramType) {
		this.diagramType = diagramType;
	}

	public KPI getKpi() {
		return kpi;
	}

	public void setKpi(KPI kpi) {
		this.kpi = kpi;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ISOSettings that = (ISOSettings) o;
		// Compares the scalar fields with == and the thresholds element by element, so two
		// instances holding distinct arrays with equal contents count as equal.
		return thresholdsSetManually == that.thresholdsSetManually && isoNorm == that.isoNorm && Arrays.equals(thresholds, that.thresholds) && thresholdUnit == that.thresholdUnit && diagramType == that.diagramType && kpi == that.kpi;
	}

	@Override
	public int hashCode() {
		// Objects.hash would hash the array by identity, so it is left out there and folded in by
		// content with Arrays.hashCode, matching the Arrays.equals check in equals.
		int result = Objects.hash(isoNorm, thresholdsSetManually, thresholdUnit, diagramType, kpi);
		result = 31 * result + Arrays.hashCode(thresholds);
		return result;
	}
}
