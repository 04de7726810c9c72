/*
 * Calculator failure raised during execution; it only wraps a cause.
 */
package de.selsavel.server.logic.kpi;

public class CalculatorExecutionException extends CalculatorException {


  private static final long serialVersionUID = 5863050986022359776L;

  public CalculatorExecutionException(Throwable cause) {
    super(cause);
  }
}
