/*
 * Holds one error row for a common report: tool name, date and error message, all fixed at
 * construction as strings and exposed only through getters.
 */
package de.selsavel.server.reports.commonreport;

public class CommonReportErrorAggregate {

  private final String toolName;
  private final String date;
  private final String errorMessage;

  public CommonReportErrorAggregate(String toolName, String date,
                              String errorMessage) {
    this.toolName = toolName;
    this.date = date;
    this.errorMessage = errorMessage;
  }

  public String getToolName() {
    return toolName;
  }

  public String getDate() {
    return date;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
