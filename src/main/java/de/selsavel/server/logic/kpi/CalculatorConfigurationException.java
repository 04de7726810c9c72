/*
 * Checked calculator error for configuration problems; a subtype of CalculatorException built from
 * a message, a cause, or both.
 */
package de.selsavel.server.logic.kpi;

public class CalculatorConfigurationException extends CalculatorException {


  private static final long serialVersionUID = 4071254842567424016L;
  public CalculatorConfigurationException(Throwable cause) {
    super(cause);
  }

  public CalculatorConfigurationException(String error) {
    super(error);
  }

  public CalculatorConfigurationException(String error, Throwable cause) {
    super(error,cause);
  }
}
