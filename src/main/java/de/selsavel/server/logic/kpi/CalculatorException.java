/*
 * Checked base exception for calculator failures, built from a message, a cause, or both.
 */
package de.selsavel.server.logic.kpi;

public class CalculatorException extends Exception {

  private static final long serialVersionUID = -3518504470317675341L;
  public CalculatorException(Throwable cause) {
    super(cause);
  }

  public CalculatorException(String error) {
    super(error);
  }

  public CalculatorException(String error, Throwable cause) {
    super(error,cause);
  }
}
