package de.selsavel.server.data.conversion;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.LinearScaling;
import de.selsavel.server.logic.PropertyUtil;
import de.selsavel.type.LinearScalingParameters;
import de.selsavel.type.PropertyScalingFunction;
import de.selsavel.type.PropertyValue;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * collection of transformation functions
 */
public class Transformations {

	private static final Logger logger = LoggerFactory.getLogger(Transformations.class);

	/**
	 * scale data to zero mean and optional unity standard deviation
	 * @param raw {@code DataCollection2D<Long, I>}
	 * @param divideBySd {@code boolean} to apply division by standard deviation
	 * @return {@code Function<I,Double>} conversion function
	 */
	public static <I extends Number> Function<I, Double> scale(DataCollection2D<Long, I> raw, boolean divideBySd) {
		Mean m = new Mean();
		StandardDeviation dev = new StandardDeviation();
		for(GenericDataPoint<Long, I> dp : raw) {
			m.increment(dp.getValue().doubleValue());
			if(divideBySd) {
				dev.increment(dp.getValue().doubleValue());
			}
		}
		double meanVal = m.getResult();
		// With a single value or constant data the deviation is 0, and the z-score becomes
		// infinite or NaN.
		double sd = divideBySd ? dev.getResult() : Double.NaN;
		return (val) -> {
			if(divideBySd) {
				return (val.doubleValue() - meanVal)/sd; // z-score
			} else {
				return val.doubleValue() - meanVal;
			}
		};
	}

	/**
	 * scale all data in collection by fixed factor
	 * @param raw {@code DataCollection2D<Long, I>}
	 * @param factor {@code double} factor
	 * @return {@code Function<I,Double>} conversion function
	 */
	public static <I extends Number> Function<I, Double> scale(DataCollection2D<Long, I> raw, double factor) {
		return (val) -> {
			return val.doubleValue()*factor;
		};
	}

	/**
	 * converts data in {@code DataCollection2D} to {@code Integer} values
	 * @param coll {@code DataCollection2D<Long, Double>}
	 * @param channelMin {@code double} minimum
	 * @param channelMax {@code double} maximum
	 * @param result {@code DataCollection2D<?, ?>} result handle
	 * @param addConsumer {@code BiConsumer<Long, Number>} consumer adding datapoints
	 */
	public static void scaleCollectionToInt(DataCollection2D<Long, Double> coll,
			double channelMin, double channelMax, DataCollection2D<?, ?> result, BiConsumer<Long, Number> addConsumer) {
		Optional<PropertyScalingFunction> optScale = coll.getMetaData().getPropertyParameter(SignalMetaData.MetaParameter.SCALE, PropertyScalingFunction.class);
		PropertyValue outProp = null;
		if(optScale.isPresent()){
			PropertyUtil.verifyProperty(coll, optScale.get().getInputProperty());
			outProp = optScale.get().getOutProperty();
		}
		// range by calibration
		LinearScalingParameters scaleParams = LinearScalingParameters.calculate(channelMin, Integer.MIN_VALUE, channelMax, Integer.MAX_VALUE);
		LinearScaling.DoubleToIntegerLinearScaling valScale = new LinearScaling.DoubleToIntegerLinearScaling(scaleParams);
		LongTransformedCollection<Double, Integer> trans = new LongTransformedCollection<>(coll, valScale);

		// The inverted parameters are stored with the result so the ints can be mapped back to the
		// original values.
		scaleCollectionToInt(trans, outProp, valScale.getParams().getInverted(), result, addConsumer);
	}

	public static void scaleCollectionToInt(DataCollection2D<Long, ? extends Number> coll, PropertyValue property,
			LinearScalingParameters scaleParams, DataCollection2D<?, ?> result, BiConsumer<Long, Number> addConsumer) {
		result.setMetaData(coll.getMetaData());
		if(property != null) {
			result.getMetaData(false).setSensorProperty(property);
		}
		result.getMetaData(false)
			.addPropertyParameters(SignalMetaData.MetaParameter.RAWFORMAT, RawDataFormat.FormatInt)
			.addPropertyParameters(SignalMetaData.MetaParameter.LINEARSCALING, scaleParams);

		int i=0;
		for(GenericDataPoint<Long,? extends Number> dp : coll) {
			// Logs progress once every 100,000 points.
			if(i%100_000 == 0) {
				logger.debug("toIntAdcCollection: " + i + " / " + coll.size());
			}
			addConsumer.accept(dp.getIndex(), dp.getValue());
			i++;
		}
	}

}
