/*
 * Holds display settings for an x axis: a label, axis type, decimal precision, optional scale
 * divisor and a label format that can be set later.
 */
package de.selsavel.server.data.types;

public class XAxisProperties {

    public enum XAxisType {

        LINEAR, FLOAT, DATE
    }

    private String label;
    private double scaleDivisor = 0;
    private int precisionRaw = 1;
    private int precision = 1;
    private XAxisType type;
    private String labelFormat = null;

    public XAxisProperties(String label) {
        // A label alone gives a DATE axis with precision 1.
        this(label, XAxisType.DATE, 0);
    }

    public XAxisProperties(String label, XAxisType type, int precision, double divisor) {
        this(label, type, precision);
        // A divisor of zero or less leaves the default of 0.
        if (divisor > 0)
            this.scaleDivisor = divisor;
    }

    public XAxisProperties(String label, XAxisType type, int precision) {
        this.label = label;
        this.type = type;
        // Only FLOAT axes use the precision argument: precisionRaw keeps the digit count and
        // precision becomes its power of ten, e.g. 3 gives 1000.
        if (type == XAxisType.FLOAT) {
            this.precisionRaw = precision;
            this.precision = (int) Math.pow(10, this.precisionRaw);
        }
    }

    public String getLabel() {
        return label;
    }

    public int getPrecisionRaw() {
        return precisionRaw;
    }

    public int getPrecision() {
        return precision;
    }

    public double getScaleDivisor() {
        return scaleDivisor;
    }

    public XAxisType getType() {
        return type;
    }

    public void setLabelFormat(String labelFormat) {
        this.labelFormat = labelFormat;
    }

    public String getLabelFormat() {
        return labelFormat;
    }
}
