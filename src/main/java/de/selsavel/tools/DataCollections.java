package de.selsavel.tools;

import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.type.PropertyUnit;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCollections {

  protected static Logger logger = LoggerFactory.getLogger(DataCollections.class.getName());

  public static Function<? super GenericDataPoint<Long, Number>, Double> values =
      dp -> dp.getValue().doubleValue();

  /**
   * For example, raw 3277 gives 32770 / 65536 ≈ 0.5 V, so 0.5 / 0.1 × 9.80665 ≈ 49.04 m/s².
   */
  public static Function<Number, Double> scaleFromBeckhoffFormat() {

    return inp -> {

      // first: calculate voltage from the signed 16-bit raw value
      // over a range of 10V:
      double toVoltage = ((inp.shortValue() * 10.0) / 65536.0);

      // second: calculate from 0.1V as a nominal value
      // for 9.80665m/s^2 acceleration:
      return ((toVoltage) / 0.1) * PropertyUnit.STANDARD_GRAVITY;
    };

  }

  /**
   * converts to double array
   * 
   * @param coll
   *        the collection to be converted
   * @return the double array
   */
  public static double[] toArray(DataCollection2D<?, ? extends Number> coll) {
    // The array size relies on size() matching the number of points the iteration yields.
    double[] result = new double[coll.size()];

    int i = 0;
    for (GenericDataPoint<?, ? extends Number> dp : coll) {
      result[i++] = dp.getValue().doubleValue();
    }

    return result;
  }

  /**
   * Test for equidistancy
   * 
   * @param rawInputData
   *        the to be tested collection
   * 
   */
  public static void testOnEquidistancy(
      DataCollection2D<? extends Long, ? extends Number> rawInputData) {

    // first check, if times are equidistant:
    long lastIndex = -1L;
    boolean severeWarning = false;
    boolean smallWarning = false;
    // Needs at least two points; the first step sets the expected spacing.
    long firstDiff = rawInputData.get(1).getIndex() - rawInputData.get(0).getIndex();

    for (GenericDataPoint<? extends Long, ?> gdp : rawInputData) {
      long index = gdp.getIndex();

      // A lastIndex of -1 marks the first point, which has no previous point to compare with.
      if (lastIndex >= 0) {
        long diff = index - lastIndex;
        long e = Math.abs(diff - firstDiff);
        // A deviation of exactly 1 is tolerated, so with firstDiff 10, a step of 11 is a small
        // warning and 12 is severe. A severe deviation ends the scan early.
        if (e > 1) {
          severeWarning = true;
          break;
        } else if (e > 0) {
          smallWarning = true;
        }
      }
      lastIndex = index;
    }

    if (severeWarning) {
      logger.error("Daten sind stark nicht-äquidistant (mehr als 1 Long-Zeiteinheit Unterschied)!");
    } else if (smallWarning) {
      logger.info("Daten sind nur *fast* äquidistant (bis zu 1 Long-Zeiteinheit Unterschied)");
    }

    // if the beginning time is not zero, then warn:
    if (rawInputData.get(0).getIndex() != 0L) {
      logger.warn("Daten beginnen nicht bei Null, sondern " + rawInputData.get(0).getIndex());
    }
  }
}
