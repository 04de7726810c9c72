/*
 * Maps each import format to the class of its parametrization form; CSV is the only format defined
 * and uses the CSV form.
 */
package de.selsavel.server.uielements.importwizard;

import de.selsavel.server.uielements.importwizard.parametrizationforms.CSVParametrizationForm;
import de.selsavel.server.uielements.importwizard.parametrizationforms.ParametrizationForm;

public enum ImportType {
  CSV(CSVParametrizationForm.class);

  private final Class<? extends ParametrizationForm> formClass;

  private ImportType(Class<? extends ParametrizationForm> formClazz) {
    this.formClass = formClazz;
  }

  public Class<? extends ParametrizationForm> getFormClass() {
    return formClass;
  }

}
