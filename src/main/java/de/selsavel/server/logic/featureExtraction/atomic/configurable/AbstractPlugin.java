/*
 * Base for configurable plugin calculators. The constructor fixes the config and result classes,
 * which the final getters report. configure stores the configuration object that subclasses then
 * read through the protected config field.
 */
package de.selsavel.server.logic.featureExtraction.atomic.configurable;

import de.selsavel.server.logic.kpi.CalculatorConfigurationException;
import de.selsavel.server.logic.kpi.PluginCalculator;

public abstract class AbstractPlugin<R, C> implements PluginCalculator<R,C> {

  protected C config;
  private final Class<C> configClass;
  private final Class<? super R> resultClass;

  public AbstractPlugin(Class<C> configClazz, Class<? super R> resultClass) {
    this.configClass = configClazz;
    this.resultClass = resultClass;
  }

  @Override
  public boolean configure(C config) {
    this.config = config;
    return true;
  }
  @Override
  public final Class<C> getConfigClass() {
    return configClass;
  }
  @Override
  public void sanitize() throws CalculatorConfigurationException {
    //nothing   
  }
  @Override
  public final Class<? super R> getResultClass() {
    return resultClass;
  }

  @Override
  public C getConfiguration() {
    return config;
  }

}
