package de.selsavel.server.data.types;

import de.selsavel.server.data.conversion.ScaleFunction;
import de.selsavel.type.LinearScalingParameters;
import de.selsavel.type.LinearScalingParams;

import java.util.function.Function;

/**
 * Specification of a linear scaling function
 * @param <I> the Java representation of the input number type <i>unscaled</i>
 * @param <O> the Java representation of the output number type <i>scaled</i>
 */
public abstract class LinearScaling<I extends Number, O extends Number> implements InvertibleScalingFunction<I, O> {
	/**
	 * Linear scaling for Beckhoff, from double to short.
	 * It is defined as scaled = oMin + scale * (unscaled - iMin)
	 */
	 public static class BeckhoffScaling extends LinearScaling<Double,Short> {
		/**
		 * Passes null for fToO, so toScale() on this instance must not be applied.
		 */
		public BeckhoffScaling() {
			super(Short.MIN_VALUE,66.8281217337215,-490.3325,null,s -> s);
		}

		@Override
		public ScaleFunction getFunctionType() {
			return ScaleFunction.BeckhoffScaling;
		}
		
		public LinearScalingParameters getParameters() {
			// Passes only the scale, not the offsets.
			return new LinearScalingParameters(this.getParams().getScale());
		}
	}
	
	private LinearScalingParams params = new LinearScalingParams();
	protected Function<Double,I> fToI;        // conversion from Double to I
	protected Function<Double,O> fToO;        // conversion from Double to O

	/**
	 * Stores scaled = oMin + scale * (unscaled - iMin). fToO and fToI convert the double result to
	 * the target types.
	 */
	public LinearScaling(O oMin, double scale, I iMin, Function<Double,O> fToO, Function<Double,I> fToI) {
	   params.set(oMin,scale,iMin);
	   this.fToI = fToI;
	   this.fToO = fToO;
	}

	/**
	 * Leaves fToI and fToO null, so toScale() and fromScale() cannot be applied to instances built
	 * this way.
	 */
	public LinearScaling(LinearScalingParams params) {
	   this.params = params;
	}
 
	/**
	 * Convert from unscaled input value to scaled double value and then to final type
	 * @return
	 */
	@Override
	public Function<I,O> toScale() {
	   return ( new Function<I,Double>() {
				@Override
				public Double apply(I iVal) {
					// A NaN scale means the input range was empty. Every non-NaN input then maps
					// to oMin, and NaN stays NaN.
					if (Double.isNaN(params.getScale())) return Double.isNaN(iVal.doubleValue())?Double.NaN:params.getoMin().doubleValue();
					return params.getoMin().doubleValue() + params.getScale()*(iVal.doubleValue()-params.getiMin().doubleValue());	
				}
			}).andThen(fToO);
	}

	/**
	 * Convert to scaled double and back to unscaled input value 
	 * @return
	 */
	@Override
	public Function<O,I> fromScale() {
	   return (new Function<O,Double>() {
				@Override
				public Double apply(O oVal) {
					double t = oVal.doubleValue();
					if (Double.isNaN(t)) return t;
					t =  t - params.getoMin().doubleValue();
					// With a NaN scale the division is skipped, so the inverse is only an offset
					// shift.
					if (!Double.isNaN(params.getScale())) t = t / params.getScale();
					return t + params.getiMin().doubleValue();
				}
			}).andThen(fToI);
	}
	
	@Override
	public LinearScalingParams getParams() {
		return params;
	} 

	@Deprecated
	public static class DoubleToIntLinearScaling extends LinearScaling<Double,Integer> {
	   public DoubleToIntLinearScaling(int oMin,double scale,double iMin) {
		   // Rounds the scaled double to the nearest int. The (int) cast saturates at the int
		   // limits.
		   super(oMin,scale,iMin, d -> (int) Math.round(d),d -> d);
	   }
	   public DoubleToIntLinearScaling(LinearScalingParams p) {
	      this(p.getoMin().intValue(),p.getScale(),p.getiMin().doubleValue());	   
	   }
	   @Override
	   public ScaleFunction getFunctionType() {
		   return ScaleFunction.DoubleToIntLinearScaling;
	   }		
	}
	
	public static class DoubleToIntegerLinearScaling implements ScalingFunction<Double, Integer, LinearScalingParameters> {
		private final LinearScalingParameters parameters;
		public DoubleToIntegerLinearScaling(LinearScalingParameters p) {
			parameters = p;
		}
		@Override public LinearScalingParameters getParams() {
		  	return parameters;
		}
		@Override public Integer apply(Double x) {
			// The long from Math.round is narrowed to int, so results beyond the int range
			// saturate at its limits.
			return (int) Math.round(parameters.getFactor() * x + parameters.getOffset());
		}
	}
	
	public static class IntegerToIntegerLinearScaling implements ScalingFunction<Integer, Integer, LinearScalingParameters> {
		private final LinearScalingParameters parameters;
		public IntegerToIntegerLinearScaling(LinearScalingParameters p) {
			parameters = p;
		}
		@Override public LinearScalingParameters getParams() {
		  	return parameters;
		}
		@Override public Integer apply(Integer x) {
			return (int) Math.round(parameters.getFactor() * x + parameters.getOffset());
		}
	}
	
	public static class IntegerToDoubleLinearScaling implements ScalingFunction<Integer, Double, LinearScalingParameters> {
		private final LinearScalingParameters parameters;
		public IntegerToDoubleLinearScaling(LinearScalingParameters p) {
			parameters = p;
		}
		@Override public LinearScalingParameters getParams() {
		  	return parameters;
		}
		@Override public Double apply(Integer x) {
			// Not rounded, so the result is a fractional double.
			return parameters.getFactor() * x + parameters.getOffset();
		}
	}
	
	public static class NumberToDoubleLinearScaling implements ScalingFunction<Number, Double, LinearScalingParameters> {
		private final LinearScalingParameters parameters;
		public NumberToDoubleLinearScaling(LinearScalingParameters p) {
			parameters = p;
		}
		@Override public LinearScalingParameters getParams() {
		  	return parameters;
		}
		@Override public Double apply(Number x) {
			return parameters.getFactor() *x.doubleValue() + parameters.getOffset();
		}
	}
	
   public static class BeckhoffParams {
      public short oMin = 1;
      public double iMin=5,scale=10; 
   };

   /**
    * Creates a scaling function that transforms an unscaled/raw input value with less precision but larger range to a scaled value 
    * @param iMin   minimum unscaled raw input value, e.g. -5
    * @param iMax   maximum unscaled raw input value, e.g. 5
    * @param oMin   output for iMin   
    * @param oMax   output for iMax
 	 * @return       scaling function that is defined as scaled = (unscaled-iMin) * ( (oMax-oMin)/(iMax-iMin) ) + oMin
	 * @Deprected use {@link LinearScaling#doubleToInteger} instead	
    */
   @Deprecated
   public static DoubleToIntLinearScaling linearScaleDoubleToInt(double iMin, double iMax, int oMin, int oMax) {
      double iDiff = iMax-iMin;
      // Computed in long so that oMax - oMin does not overflow, e.g. MAX_VALUE - MIN_VALUE =
      // 4294967295.
      long oDiff = (long) oMax - (long) oMin;
      double scale = Double.NaN;
      // An equal iMin and iMax leaves scale as NaN, which toScale() handles as a constant oMin
      // output.
      if (iDiff!=0) scale = oDiff/iDiff;
      return(new DoubleToIntLinearScaling(oMin,scale,iMin));
   }
   
   /**
    * Creates a scaling function that transforms unscaled/raw input values to scaled values
    * @param iMin   minimum unscaled raw input value, e.g. -5
    * @param iMax   maximum unscaled raw input value, e.g. 5
    * @param oMin   output for iMin   
    * @param oMax   output for iMax 
    * @return       scaling function that is defined as scaled = (unscaled-iMin) * ( (oMax-oMin)/(iMax-iMin) ) + oMin
    */
   public static DoubleToIntegerLinearScaling doubleToInteger(double iMin, double oMin, double iMax, double oMax) {
   	return new DoubleToIntegerLinearScaling(LinearScalingParameters.calculate(iMin, oMin, iMax, oMax));
   }
   
   /**
    * Creates a scaling function that transforms unscaled/raw input values to scaled values
    * @param iMin   minimum unscaled raw input value, e.g. -5
    * @param iMax   maximum unscaled raw input value, e.g. 5
    * @param oMin   output for iMin   
    * @param oMax   output for iMax 
    * @return       scaling function that is defined as scaled = (unscaled-iMin) * ( (oMax-oMin)/(iMax-iMin) ) + oMin
    */
   public static IntegerToIntegerLinearScaling integerToInteger(double iMin, double oMin, double iMax, double oMax) {
   	return new IntegerToIntegerLinearScaling(LinearScalingParameters.calculate(iMin, oMin, iMax, oMax));
   }
 
}
