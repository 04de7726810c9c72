/*
 * Turns an import validation message into translated text. The message id selects the text, and
 * the file's base name, the number and the message text are passed to it as arguments, each
 * wrapped in single quotes.
 */
package de.selsavel.server.uielements.importwizard;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.dataimport.result.ImportValidationMessage;

import org.apache.commons.io.FilenameUtils;

/**
 * Class to convert an ImportValidationMessage into a human readable translated
 * representation.
 *
 */
public class ImportResultTranslator {

  private static final UiTranslator translator = new UiTranslator();

  private ImportResultTranslator() {}

  public static String getErrorMessage(ImportValidationMessage message) {
    String fileName = "";
    if (message.getFileURI() != null) {
      fileName = FilenameUtils.getBaseName(message.getFileURI().getPath());
    }
    return translator.text(message.getMessageID(),
        wrapStringInApostrophes(fileName),
        wrapStringInApostrophes(message.getNumberAsString()),
        wrapStringInApostrophes(message.getMessage()));
  }

  private static String wrapStringInApostrophes(String string) {
    // For example, run1 becomes 'run1', and a null argument becomes 'null'.
    return String.format("'%s'", string);
  }
}
