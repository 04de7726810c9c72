package de.selsavel.server.logic.diagrams;

import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.AveragingType;
import de.selsavel.type.Scalars;

import java.io.Serializable;

/**
 * Display settings of one diagram (averaging, filter, x axis range), read from its JSON
 * configuration; axis limits are written as {@code "value@Unit"}, see FileTools.gson().
 */
public class DiagramConfig implements Serializable {

	private static final long serialVersionUID = -3236521790317542918L;

	/**
	 * How spectra are averaged; null for no averaging.
	 */
	private AveragingType averagingType;

	/**
	 * Number of windows averaged.
	 */
	private int averagingWindows;

	/**
	 * Lower cut frequency in Hz of high pass and band pass filters.
	 */
	private double lowCutFrequency;

	/**
	 * Upper cut frequency in Hz of low pass and band pass filters.
	 */
	private double highCutFrequency;

	/**
	 * Filter applied before display; null for none.
	 */
	private FilterType filterType;

	private int filterOrder;

	/**
	 * Start of the shown x range; null if not limited.
	 */
	private Scalars.NumericQuantity xAxisMin;

	/**
	 * End of the shown x range; null if not limited.
	 */
	private Scalars.NumericQuantity xAxisMax;

	/**
	 * For JSON deserialization; no averaging, no filter, unlimited x axis.
	 */
	public DiagramConfig() {
	}

	public AveragingType getAveragingType() {
		return averagingType;
	}

	/**
	 * This and the other primitive fields are 0 when absent from the JSON.
	 */
	public int getAveragingWindows() {
		return averagingWindows;
	}

	public double getLowCutFrequency() {
		return lowCutFrequency;
	}

	public double getHighCutFrequency() {
		return highCutFrequency;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public int getFilterOrder() {
		return filterOrder;
	}

	/**
	 * The lower-case x keeps the bean property name xAxisMin; under JavaBeans naming, getXAxisMin
	 * would map to a property named XAxisMin.
	 */
	public Scalars.NumericQuantity getxAxisMin() {
		return xAxisMin;
	}

	public Scalars.NumericQuantity getxAxisMax() {
		return xAxisMax;
	}
}
