/*
 * Checked exception for diagnosis configuration errors, separate from the calculator exceptions,
 * taking a message and an optional cause.
 */
package de.selsavel.server.logic.kpi;

public class DiagnosisConfigurationException extends Exception {


  private static final long serialVersionUID = -5661538813130896232L;

  public DiagnosisConfigurationException(String message) {
    super(message);
  }

  public DiagnosisConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }



}
