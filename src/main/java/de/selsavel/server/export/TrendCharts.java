package de.selsavel.server.export;

import de.selsavel.server.perspectives.uielements.impl.SelsavelDataChart;

/**
 * Contains all the charts needed for report creation. <br>
 * <em>trendChart</em>: the chart used to show the trend for a process property
 * which occurs sevaral times in the SCL like the actual temperature of the
 * cooking chamber. This chart is also used for all other properties if no trend
 * is being displayed. <br>
 * <em>maxChart</em>: the chart to display the different maximum values over all
 * runs for a certain property <br>
 * <em>meanChart</em>: the chart to display the different mean values over the
 * different runs for a property <br>
 */
public class TrendCharts {

	private SelsavelDataChart trendChart;

	private SelsavelDataChart maxChart;

	private SelsavelDataChart meanChart;

	public TrendCharts(SelsavelDataChart trendChart, SelsavelDataChart maxChart, SelsavelDataChart meanChart) {
		this.trendChart = trendChart;
		this.maxChart = maxChart;
		this.meanChart = meanChart;
	}

	public SelsavelDataChart getMaxChart() {
		return maxChart;
	}

	public SelsavelDataChart getMeanChart() {
		return meanChart;
	}

	public SelsavelDataChart getTrendChart() {
		return trendChart;
	}

}
