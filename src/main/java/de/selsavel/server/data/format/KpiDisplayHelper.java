/*
 * Computes display data for KPI bars. generateDisplayRange turns an asset's ordered KPI bands into
 * a minimum, a maximum, and band boundaries normalized to that span; getKpiPrecision picks the
 * number of decimal places; two lookups pick a hex RGB color string. Range and precision both read
 * the current asset's KpiDisplayConfiguration attribute, a JSON object keyed by KPI id, and parse
 * it again on every call. The work is static, and the single instance method only delegates so the
 * class can act as a KpiDisplayFormatter.
 */
package de.selsavel.server.data.format;

import de.selsavel.server.assetmanagement.importer.xml.catalogimporter.dto.kpi.AssetKpiDisplayConfigurationSet;
import de.selsavel.server.assetmanagement.importer.xml.catalogimporter.dto.kpi.KpiDisplayConfigurationType;
import de.selsavel.server.data.attributes.UIAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.logic.kpi.KpiRange;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.tools.FileTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiDisplayHelper implements KpiDisplayFormatter {

	public static final String DEFAULT_COLOR = "FFFFFF";

	private static final Logger logger = LoggerFactory.getLogger(KpiDisplayHelper.class);

	public static KpiDisplayRange generateDisplayRange(String kpi, AssetKPIRange kpiRange,
			UserInteractionController uiController) {

		Objects.requireNonNull(kpiRange);
		Objects.requireNonNull(uiController);

		// NaN marks a bound that is not yet known; later steps test for NaN to decide whether to
		// infer it.
		double minRange = Double.NaN;
		double maxRange = Double.NaN;
		// Needs a current project and asset; an empty current asset makes get() throw
		// NoSuchElementException.
		var optJsonDisplayAttributes = DAOs.with(AttributeDAO.class, uiController.getCurrentProject().getRealm(),
				dao -> dao.getAttributeValue(uiController.getCurrentAsset().get(),
						uiController.getCurrentProject().getProjectConfiguration(),
						UIAttribute.KpiDisplayConfiguration, String.class));
		if (optJsonDisplayAttributes.isPresent()) {
			// Malformed JSON in the attribute propagates as Gson's JsonSyntaxException.
			AssetKpiDisplayConfigurationSet kpiDisplayConfig = FileTools.gson().fromJson(optJsonDisplayAttributes.get(),
					AssetKpiDisplayConfigurationSet.class);
			if (kpiDisplayConfig.containsKey(kpi)) {
				Map<String, String> displayAttributes = kpiDisplayConfig.get(kpi);
				// The configured minimum survives only if the first band's lower bound is
				// infinite, because pass 1 overwrites minRange otherwise. It is still replaced
				// below when it lies above the lowest split.
				if (displayAttributes.containsKey(KpiDisplayConfigurationType.DisplayRangeMin.toString())) {
					try {
						minRange = Double.parseDouble(displayAttributes.get(KpiDisplayConfigurationType.DisplayRangeMin.toString()));
					} catch (NumberFormatException e) {
						logger.error("Could not parse value={} as min-range for {} ", displayAttributes.get(KpiDisplayConfigurationType.DisplayRangeMin.toString()), kpi);
					}
				}
			}
		}
		// Collects the finite lower bounds of every band after the first, which are the inner
		// boundaries between adjacent bands, in band order.
		List<Double> rangeSteps = new ArrayList<>();
		double maxRangeWidth = Double.NaN;

		// Pass 1: Get information to generate display range
		for (int rangeIndex = 0; rangeIndex < kpiRange.getKpiRanges().size(); rangeIndex++) {
			// Bands are treated as ascending: index 0 is the lowest and the last index the
			// topmost. rangeSteps must therefore come out sorted for the first and last checks
			// below to hold.
			KpiRange range = kpiRange.getKpiRanges().get(rangeIndex);

			double[] rangeValues = range.getRange().getVals();
			// Each band must be a lower and upper pair; an infinite value marks an open end.
			if (rangeValues.length != 2) {
				throw new UnsupportedOperationException("Ranges with more or less than 2 values are not supported");
			}
			double lowerBound = rangeValues[0];
			double upperBound = rangeValues[1];

			if (Double.isFinite(lowerBound)) {
				if (rangeIndex == 0) { // Lowest div
					minRange = lowerBound;
				} else {
					rangeSteps.add(lowerBound);
				}
			}

			if (rangeIndex == kpiRange.getKpiRanges().size() - 1) { // Top most div
				if (Double.isFinite(upperBound)) {
					maxRange = upperBound;
				}
				// else maxRange will be inferred by its position in relation to all splits
			}

			// The widest band with two finite ends is later used to size an open lowest band.
			if (Double.isFinite(lowerBound) && Double.isFinite(upperBound)) {
				double rangeWidth = upperBound - lowerBound;
				if (Double.isNaN(maxRangeWidth) || rangeWidth > maxRangeWidth) {
					maxRangeWidth = rangeWidth;
				}
			}
		}

		// With fewer than two bands, or no finite inner boundary, there is nothing to split and
		// the method throws.
		if (rangeSteps.isEmpty()) {
			throw new IllegalArgumentException("Cannot create a progress bar without ranges defined");
		}

		// Throws when an end still needs inferring and no band has two finite bounds to size it.
		if ((Double.isNaN(minRange) || Double.isNaN(maxRange)) && Double.isNaN(maxRangeWidth)) {
			throw new IllegalArgumentException(
					"Cannot determine split lengths without finite values on upper and lower bounds");
		}

		// If lower bound is infinite or above the lowest finite split, substract the largest range width in this asset
		// from lowest finite split to display lowest color divs
		if (Double.isNaN(minRange) || !Double.isNaN(minRange) && minRange > rangeSteps.get(0)) {
			// Example: bands (-inf,10), (10,20), (20,+inf) give rangeSteps [10, 20] and
			// maxRangeWidth 10, so minRange becomes 10 - 10 = 0.
			minRange = rangeSteps.get(0) - maxRangeWidth;
		}
		// If upper bound is infinite or below the highest finite split, use the highest split plus 25% as upper bound
		// (for a non-positive highest split, plus 25% of its distance from the lower bound)
		if (Double.isNaN(maxRange) || !Double.isNaN(maxRange) && maxRange < rangeSteps.get(rangeSteps.size() - 1)) {
			double lastMax = rangeSteps.get(rangeSteps.size() - 1);
			// In the example, lastMax 20 gives maxRange 25. For steps [-20, -10] with minRange -30
			// it gives -10 + (-10 + 30) * 0.25 = -5, which stays above the last split even when
			// negative.
			maxRange = lastMax > 0 ? lastMax * 1.25 : lastMax + (lastMax - minRange) * 0.25;
		}

		// Inserting lower bound as first split
		rangeSteps.add(0, minRange);

		// Pass 2: Get splits using display range
		Float[] valueSplits = new Float[rangeSteps.size()];
		// Each split is (step - min) / (max - min). The example's [0, 10, 20] over 0..25 gives 0,
		// 0.4 and 0.8, and the first split is always 0.
		for (int splitIndex = 0; splitIndex < rangeSteps.size(); splitIndex++) {
			valueSplits[splitIndex] = (float) ((rangeSteps.get(splitIndex) - minRange) / (maxRange - minRange));
		}

		return new KpiDisplayRange(valueSplits, minRange, maxRange);
	}

	public static int getKpiPrecision(String kpi, UserInteractionController uiController) {
		// Uses two decimal places unless the asset's JSON gives a parsable Precision for this KPI;
		// an unparsable value is logged and the default kept.
		int precision = 2;
		var optJsonDisplayAttributes = DAOs.with(AttributeDAO.class, uiController.getCurrentProject().getRealm(),
				dao -> dao.getAttributeValue(uiController.getCurrentAsset().get(),
						uiController.getCurrentProject().getProjectConfiguration(),
						UIAttribute.KpiDisplayConfiguration, String.class));
		if (optJsonDisplayAttributes.isPresent()) {
			AssetKpiDisplayConfigurationSet kpiDisplayConfig = FileTools.gson().fromJson(optJsonDisplayAttributes.get(),
					AssetKpiDisplayConfigurationSet.class);
			if (kpiDisplayConfig.containsKey(kpi)) {
				Map<String, String> displayAttributes = kpiDisplayConfig.get(kpi);
				if (displayAttributes.containsKey(KpiDisplayConfigurationType.Precision.toString())) {
					try {
						precision = Integer.parseInt(displayAttributes.get(KpiDisplayConfigurationType.Precision.toString()));
					} catch (NumberFormatException e) {
						logger.error("Could not parse value={} as precision for {} ", displayAttributes.get(KpiDisplayConfigurationType.Precision.toString()), kpi);
					}
				}
			}
		}
		return precision;
	}

	/**
	 * Pairs a KPI id with its color string for the color lookups below.
	 */
	public static class GraphColor {
		private String kpi;
		private String color;

		public GraphColor(String kpi, String color) {
			super();
			this.kpi = kpi;
			this.color = color;
		}

		public String getKpi() {
			return kpi;
		}

		public String getColor() {
			return color;
		}
	}

	public static String getKpiGraphColorHexRGB(List<GraphColor> graphColors, String kpi) {
		if (graphColors == null || kpi == null) {
			return DEFAULT_COLOR;
		}
		// If several entries share the KPI, findAny does not promise which color is returned; no
		// match yields DEFAULT_COLOR.
		return graphColors.stream().filter(gc -> kpi.equals(gc.getKpi())).map(GraphColor::getColor).findAny()
				.orElse(DEFAULT_COLOR);
	}

	public static String getKpiGraphColorHexRGB(List<GraphColor> graphColors, int index) {
		if (graphColors == null || graphColors.isEmpty()) {
			return DEFAULT_COLOR;
		}
		// The modulo cycles through the list, so index 4 with 3 colors picks entry 1. A negative
		// index leaves a negative remainder and get() throws.
		return graphColors.get(index % graphColors.size()).getColor();
	}

	/**
	 * Lets the static computation be used through the KpiDisplayFormatter interface.
	 */
	@Override
	public KpiDisplayRange getDisplayRange(String kpiId, AssetKPIRange range, UserInteractionController uiController) {
		return generateDisplayRange(kpiId, range, uiController);
	}
}
