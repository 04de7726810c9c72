/*
 * Holds a device configuration as a mutable bean with a plain getter and setter per field, and
 * compares two instances by value across all ten fields. The fields cover the KPI asset URL, the
 * device identity and calibration data, the operating mode, the threshold bases, the clock rate
 * and the warning threshold.
 */
package de.selsavel.server.connect.tool.mmf;

import de.selsavel.type.MetraOperationMode;
import de.selsavel.type.MetraThresholdBase;

import java.util.List;

public class MetraConfigurationBase {

    private String measurementKpiAssetUrl;
    private String deviceName;
    private String deviceVersionNumber;
    private int deviceSerialNumber;
    private int deviceCalibrationMonth;
    private int deviceCalibrationYear;
    private MetraOperationMode deviceOperatingMode;
    /**
     * The setter keeps the list reference it is given, and the getter returns that same reference,
     * so a caller's later changes to the list show up here.
     */
    private List<MetraThresholdBase> thresholdBases;
    private int deviceClockRate;
    /**
     * Defaults to 0.0 until set; no range is enforced.
     */
    private double warningThreshold;

    public String getMeasurementKpiAssetUrl() {
        return measurementKpiAssetUrl;
    }

    public void setMeasurementKpiAssetUrl(String measurementKpiAssetUrl) {
        this.measurementKpiAssetUrl = measurementKpiAssetUrl;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceVersionNumber() {
        return deviceVersionNumber;
    }

    public void setDeviceVersionNumber(String deviceVersionNumber) {
        this.deviceVersionNumber = deviceVersionNumber;
    }

    public int getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(int deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public int getDeviceCalibrationMonth() {
        return deviceCalibrationMonth;
    }

    public void setDeviceCalibrationMonth(int deviceCalibrationMonth) {
        this.deviceCalibrationMonth = deviceCalibrationMonth;
    }

    public int getDeviceCalibrationYear() {
        return deviceCalibrationYear;
    }

    public void setDeviceCalibrationYear(int deviceCalibrationYear) {
        this.deviceCalibrationYear = deviceCalibrationYear;
    }

    public MetraOperationMode getDeviceOperatingMode() {
        return deviceOperatingMode;
    }

    public void setDeviceOperatingMode(MetraOperationMode deviceOperatingMode) {
        this.deviceOperatingMode = deviceOperatingMode;
    }

    public List<MetraThresholdBase> getThresholdBases() {
        return thresholdBases;
    }

    public void setThresholdBases(List<MetraThresholdBase> thresholdBases) {
        this.thresholdBases = thresholdBases;
    }

    public int getDeviceClockRate() {
        return deviceClockRate;
    }

    public void setDeviceClockRate(int deviceClockRate) {
        this.deviceClockRate = deviceClockRate;
    }

    public double getWarningThreshold() {
        return warningThreshold;
    }

    public void setWarningThreshold(double warningThreshold) {
        this.warningThreshold = warningThreshold;
    }

    /**
     * Strings and the operating mode are compared with equals on this instance's values, and the
     * ints with ==. The warning threshold is compared through doubleToLongBits, so NaN equals NaN
     * but 0.0 differs from -0.0. The threshold lists match when both are null or when they are
     * equal lists.
     */
    @Override
    public boolean equals(Object o) {
        // A null argument or any other type returns false; a subclass instance passes this check
        // and is compared field by field.
        if (o instanceof MetraConfigurationBase) {
            MetraConfigurationBase otherConfig = (MetraConfigurationBase) o;
            return this.measurementKpiAssetUrl.equals(otherConfig.getMeasurementKpiAssetUrl())
                    && this.deviceName.equals(otherConfig.getDeviceName()) && this.deviceVersionNumber.equals(
                    otherConfig.getDeviceVersionNumber()) && this.deviceSerialNumber
                    == otherConfig.getDeviceSerialNumber() && this.deviceCalibrationMonth
                    == otherConfig.getDeviceCalibrationMonth() && this.deviceCalibrationYear
                    == otherConfig.getDeviceCalibrationYear() && this.deviceOperatingMode.equals(
                    otherConfig.getDeviceOperatingMode()) && this.deviceClockRate == otherConfig.getDeviceClockRate()
                    && Double.doubleToLongBits(this.warningThreshold) == Double.doubleToLongBits(
                    otherConfig.getWarningThreshold()) && (this.thresholdBases != null
                    && this.thresholdBases.equals(otherConfig.getThresholdBases()) || this.thresholdBases == null
                    && otherConfig.thresholdBases == null);

        }
        return false;
    }

}
