/*
 * Serializable, mutable settings for an FFT transformation: the truncateTo2powN and useRMS flags
 * and the window function to use, each replaceable through its setter.
 */
package de.selsavel.server.logic.transformation;

import java.io.Serializable;

public class FFTParameters implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable while the field layout stays compatible;
	 * incompatible field changes may need a new value.
	 */
	private static final long serialVersionUID = 7422576844539248372L;
	
	/**
	 * The only constructor assigns all three fields, so these initial values are always replaced
	 * by its arguments.
	 */
	private boolean truncateTo2powN = false;
	
	private boolean useRMS = true;
	
	private WindowFunction windowFunction = WindowFunction.Hann;

	public FFTParameters(boolean truncateTo2powN, boolean useRMS, WindowFunction windowFunction) {
		this.truncateTo2powN = truncateTo2powN;
		this.useRMS = useRMS;
		this.windowFunction = windowFunction;
	}

	public boolean isTruncateTo2powN() {
		return truncateTo2powN;
	}

	public void setTruncateTo2powN(boolean truncateTo2powN) {
		this.truncateTo2powN = truncateTo2powN;
	}

	public boolean isUseRMS() {
		return useRMS;
	}

	public void setUseRMS(boolean useRMS) {
		this.useRMS = useRMS;
	}

	public WindowFunction getWindowFunction() {
		return windowFunction;
	}

	public void setWindowFunction(WindowFunction windowFunction) {
		this.windowFunction = windowFunction;
	}

	@Override
	public String toString() {
		return "FFTParameters [truncateTo2powN=" + truncateTo2powN + ", useRMS=" + useRMS + ", windowFunction="
				+ windowFunction + "]";
	}

}
