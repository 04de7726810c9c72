package de.selsavel.server.utils;

import java.text.DecimalFormat;

/**
 * Formats values for display.
 */
public final class FormatUtil {

	private static final String[] PREFIXES = { "", "k", "M", "G", "T", "P", "E" };

	private FormatUtil() {
		throw new IllegalStateException("static util class");
	}

	/**
	 * Formats a value with its unit, scaled to the largest SI prefix that keeps the number at
	 * least 1, with up to three decimals: 500 Hz gives "500 Hz", 44100 Hz "44.1 kHz" (decimal
	 * separator of the default locale), 2000000 Hz "2 MHz".
	 *
	 * @param value the value in the base unit
	 * @param unit the unit symbol, e.g. "Hz"
	 * @return the formatted text
	 */
	public static String formatValue(long value, String unit) {
		double scaled = value;
		int prefix = 0;
		// Math.abs lets negative values scale too, so -44100 gives "-44.1 k…"; past "E" the number
		// may stay at 1000 or more.
		while (Math.abs(scaled) >= 1000 && prefix < PREFIXES.length - 1) {
			scaled /= 1000;
			prefix++;
		}
		// A new DecimalFormat per call, since DecimalFormat instances are not thread-safe.
		final DecimalFormat format = new DecimalFormat("0.###");
		// A null unit still leaves the space after the number, e.g. "500 ".
		return format.format(scaled) + " " + PREFIXES[prefix] + (unit == null ? "" : unit);
	}
}
