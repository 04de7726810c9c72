/*
 * A preparation that fills one config field with a value computed from the run context. run
 * applies the supplied function to the context and writes the result into the field through
 * reflection. The dependency root is only stored and reported.
 */
package de.selsavel.server.logic.kpi;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyPreparation extends AbstractPreparation {

  private static final Logger logger = LoggerFactory.getLogger(DependencyPreparation.class);

  private final Function<KpiRunContext, ?> function;
  private String dependencyRoot;



  public DependencyPreparation(Object config, Field field, Function<KpiRunContext, ?> function,String dependencyRoot) {
    super(config, field);
    // Fails at construction and names the config, field and root, so a missing function is caught
    // here and not later inside run.
    Objects.requireNonNull(function, "function must not be null, config: " + config + ", field: " + field + ", dependencyRoot: " + dependencyRoot);
    this.function = function;
    this.dependencyRoot = dependencyRoot;
  }

  @Override
  public void run(KpiRunContext context) throws CalculatorConfigurationException {
    // Reflective failures, such as a result of the wrong type for the field, become a
    // CalculatorConfigurationException. Exceptions thrown by the function itself pass through
    // unchanged.
    Object suppliedValue = null;
    try {
      suppliedValue = function.apply(context);
      field.set(config, suppliedValue);
    } catch (IllegalArgumentException | IllegalAccessException e) {
      throw new CalculatorConfigurationException(e);
    }
  }

  @Override
  public KpiRunPreparation.Type getType() {
    return KpiRunPreparation.Type.Dependency;
  }


  public String getDependencyRoot() {
    return dependencyRoot;
  }

  @Override
  public String toString() {
    return "DependencyPreparation [field=" + field.getName() + ", dependencyRoot=" + dependencyRoot + "]";
  }



}
