package de.selsavel.server.util;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

/**
 * Resamples data to a fixed 625 column width using ImageJ float images.
 */
public class DataScaler {
	private static final int DEFAULT_WIDTH = 625;

	private DataScaler() {
	}

	public static double[][] scaleSpectrogramData(double[][] data) {
		return scaleSpectrogramData(data, 0.0, 1.0);
	}

	/**
	 * @param data
	 *            the spectrogram data as a double[][] array
	 * @param start zoom start
	 * @param end zoom end
	 * @return the scaled double[][] array. The actual x-axis (=time axis) length
	 *         is 625
	 */
	public static double[][] scaleSpectrogramData(double[][] data, double start, double end) {
		// data must be non-empty and rectangular; data[0] sets the height for all columns.
		int dataWidth = data.length;
		int dataHeight = data[0].length;
		double[] pixels = to1D(data, dataWidth, dataHeight);
		float[] pixelsFloat = new float[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			pixelsFloat[i] = (float) pixels[i];
		}
		ImageStack imageStack = ImageStack.create(dataWidth, dataHeight, 1, 32);
		imageStack.setPixels(pixelsFloat, 1);
		
		// 1. set roi inside our image
		int startXPixel = toXCoord(dataWidth, start);
		// Width comes from the zoom span, e.g. 1000 columns with start 0.2 and end 0.5 gives start
		// 200 and width 300.
		int width = toXCoord(dataWidth, end - start);
		// A very narrow zoom rounds to zero; the ROI needs at least one column.
		if (width == 0) {
			// set at least one pixel
			width = 1;
		}
		ImagePlus originalImage = new ImagePlus("", imageStack);
		ImageProcessor resizer = originalImage.getProcessor();
		resizer.setRoi(startXPixel, 0, width, dataHeight);
		// 2. crop to roi and resize image so that width will be 625
		ImageProcessor resized = resizer.crop().resize(DEFAULT_WIDTH, dataHeight);
		
		float[] resizedPixels = (float[])resized.getPixels();
		return to2D(resizedPixels, DEFAULT_WIDTH, dataHeight);
	}

	/**
	 * Stores column-major input in row-major order as ImageJ expects: index x + y * width.
	 */
	public static double[] to1D(double[][] spectrogramData, int width, int height) {
		double[] oneDee = new double[width * height];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				oneDee[x + y * width] = spectrogramData[x][y];
			}
		}
		return oneDee;
	}
	
	/**
	 * Inverse of to1D, widening floats back to doubles.
	 */
	public static double[][] to2D(float[] spectrogramData, int width, int height) {
		double[][] twoDee = new double[width][height];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				twoDee[x][y] = spectrogramData[x + y * width];
			}
		}
		return twoDee;
	}

	public static double[] scaleLevelGraphData(double[] data) {
		return scaleLevelGraphData(data, 0.0, 1.0);
	}
	
	/**
	 * @param data
	 *            the level graph data as a double[] array
	 * @param start fraction of x value where zoom starts 
	 * @param end fraction of x value where zoom ends
	 * @return the scaled double[] array. the actual x-axis (=time axis) length
	 *         is 625
	 */
	public static double[] scaleLevelGraphData(double[] data, double start, double end) {
		int width = data.length;
		// A level graph is treated as a one-row image so the same crop and resize applies.
		int height = 1; // this is a grayscale image of single row.
		float[] dataFloat = new float[data.length];
		for (int i = 0; i < data.length; i++) {
			dataFloat[i] = (float) data[i];
		}


		ImageStack imageStack = ImageStack.create(width, height, 1, 32);
		imageStack.setPixels(dataFloat, 1);
		// e.g. 2000 samples with start 0.25 gives pixel 500.
		int startXPixel = toXCoord(width, start);
		width = toXCoord(width, end - start);
		if (width == 0) {
			width = 1;
		}
		// scale the image to its 625 px
		ImageProcessor resizer = new ImagePlus("", imageStack).getProcessor();
		resizer.setRoi(startXPixel, 0, width, height);
		ImageProcessor resized = resizer.crop().resize(DEFAULT_WIDTH, height);
		
		float[] resizedPixels = (float[])resized.getPixels();
		double[] resizedDoublePixels = new double[DEFAULT_WIDTH];
		for (int x = 0; x < DEFAULT_WIDTH; x++) {
			resizedDoublePixels[x] = resizedPixels[x];
		}
		return resizedDoublePixels;
	}
	
	/**
	 * Converts a fraction of the axis into a pixel index, rounding to nearest.
	 */
	private static int toXCoord(int maxXCoord, double userXCoord) {
		return (int)Math.round(userXCoord * maxXCoord);
	}
}
