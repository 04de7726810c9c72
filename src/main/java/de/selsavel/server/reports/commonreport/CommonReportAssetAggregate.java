/*
 * Carries one asset's report values: location and priority class pass to the ReportAssetAggregate
 * constructor, while mean, maximum, date and alert duration are held as strings and only read
 * back.
 */
package de.selsavel.server.reports.commonreport;

import de.selsavel.server.reports.ReportAssetAggregate;
import de.selsavel.server.types.PriorityClass;

public class CommonReportAssetAggregate extends ReportAssetAggregate {

  private String  meanValue;
  private String  maxValue;
  private String  date;
  private String  alertDuration;
  
  /**
   * Stores the four strings exactly as given, with no parsing or null check.
   */
  public CommonReportAssetAggregate(String location, PriorityClass state,
                              String meanValue, String maxValue, String date, String alertDuration) {
    super(location, state);
    this.meanValue = meanValue;
    this.maxValue = maxValue;
    this.date = date;
    this.alertDuration = alertDuration;
  }

  public String getMeanValue() {
    return meanValue;
  }

  public String getMaxValue() {
    return maxValue;
  }

  public String getDate() {
    return date;
  }

  public String getAlertDuration() {
    return alertDuration;
  }
}
