package de.selsavel.server.data.dataimport;

import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;
import de.selsavel.server.data.dataimport.parser.ImportParser;
import de.selsavel.server.data.dataimport.result.DataRepresentation;
import de.selsavel.server.data.dataimport.result.ImportResult;
import de.selsavel.server.data.dataimport.result.ImportValidationMessage;
import de.selsavel.server.data.dataimport.result.ImportValidationResult;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that performs all actions necessary to get data from a file in a {@link ImportParser} into the system.
 * <p>
 * For that, the parsers from {@link AbstractImporterParameterSet#createParser()} method as well as {@link DatabasePersister} are used.
 *
 * @param <T>
 *          The parameter type used to configure the input parsing
 */
public class ImportPersister<T extends AbstractImporterParameterSet>
{
  private static final Logger logger = LoggerFactory.getLogger(ImportPersister.class);

  /** The parser that is used to parse the input */
  private ImportParser<T>     parser;

  /** Persister that inserts the parsed data into the storage system */
  private DatabasePersister   persister;

  /**
   * Parameter set used for the import.
   * It is used to create import parser and persister.
   */
  AbstractImporterParameterSet parameterSet;

  /**
   * Constructs a new importer persister that imports the data with the specified parameters
   * <p>
   * A copy of the given parameter set is used to configure import parser and persister, so the given parameter set is not modified.
   * <p>
   * To work on the given parameterSet directly, see {@link #ImportPersister(AbstractImporterParameterSet, boolean)}.
   *
   * @param parameterSet
   *          The parameters used
   * @see #ImportPersister(AbstractImporterParameterSet, boolean)
   */
  public ImportPersister(T parameterSet)
  {
    this(parameterSet, true);
  }

  /**
   * Constructs a new importer persister that imports the data with the specified parameters
   *
   * @param parameterSet
   *         The parameters used
   * @param copy
   *         If {@code true}, the given parameter set will be copied. Otherwise it will be used directly.
   *         If any changes to the parameters by this import persister shall be applied, it must
   *         be {@code false}.
   *         Otherwise is must be {@code true} do assure the parameter set does not get modified.
   */
  public ImportPersister(T parameterSet, boolean copy)
  {
    Objects.requireNonNull(parameterSet, "The parameter set must not be null!");
    // createParser and the persister both use the field, so with copy set to false their changes
    // reach the caller's parameter set.
    this.parameterSet = copy ? parameterSet.copy() : parameterSet;
    parser = this.parameterSet.createParser();
    persister = new DatabasePersister(this.parameterSet);
  }

  /**
   * Validates if the given parameters can just be applied (maybe fix some) or if there is not chance for successful application.
   *
   * @return successful or the failure result with all errors
   */
  public ImportResult<Boolean, ImportValidationResult> validateInput()
  {
    // Both validations always run, so a failing parser still reports the persister errors.
    ImportResult<Boolean, ImportValidationResult> parserResult = parser.validateInput();
    ImportResult<Boolean, ImportValidationResult> persisterResult = persister.validateInput();
    if (parserResult.isSuccess())
    {
      return persisterResult;
    }
    else if (persisterResult.isSuccess())
    {
      return parserResult;
    }
    else
    {
      // When both fail, the errors of both are merged into a single result.
      return ImportResult.withValidation(parserResult.getError().merge(persisterResult.getError()));
    }
  }

  /**
   * Parses the input and persists the parsed data in the system.
   *
   * @return success or all the problems as failure
   */
  public ImportResult<Boolean, ImportValidationResult> parseAndPersist()
  {
    ImportValidationResult validation = new ImportValidationResult();
    ImportResult<Boolean, ImportValidationResult> result = validateInput();
    if (result.isSuccess())
    {
      // Set whenever data already written must be removed again, whether by a failed block or an
      // unexpected exception.
      AtomicBoolean resetFirstTransaction = new AtomicBoolean(false);
      // one RawDataDAO is shared by the meta data generation and all persisting steps
      try (RawDataDAO rawDataDAO = new RawDataDAO(parameterSet.getRealm()))
      {
        // Init the parser and run the persisting
        // the full persisting is wrapped into only one transaction
        parser.init();
        // Meta data is generated outside the import transaction, so a rollback there leaves it in
        // place; undoFirstTransaction has to remove it.
        persister.generateMetaData(rawDataDAO);
        doImportTransaction(rawDataDAO, validation, resetFirstTransaction);
      }
      catch (Exception e)
      {
        // stop the parser
        parser.stop();
        // An exception after a validation error has already been recorded is not logged again and
        // does not set the undo flag a second time.
        if (validation.isValid())
        {
          validation.addValidation(ImportValidationMessage.withMessageID("importWizard.validation.unknownError"));
          logger.error("An error occurred during the parsing and persisting", e);
          resetFirstTransaction.set(true);
        }
      }

      if (resetFirstTransaction.get())
      {
        persister.undoFirstTransaction();
      }

      // The value is true even on failure; only the validation result tells whether the import
      // worked.
      result = ImportResult.withValueOrError(true, validation);
      result.onFailure(() -> logger.info("Import had to be canceled due to errors"));
      result.onSuccess(() -> logger.info("The import was completed successfully"));
    }

    return result;
  }


  private void doImportTransaction(RawDataDAO rawDataDAO,
                                   ImportValidationResult validation,
                                   AtomicBoolean resetFirstTransaction)
  {
    rawDataDAO.inTransaction((em, status) -> {
      var blockCounter = 1;
      // repeat until there are no more data blocks or the import is aborted
      while (parser.hasNext() && validation.isValid())
      {
        ImportResult<DataRepresentation<T>, ImportValidationResult> data = parser.next();
        // is the parsing successful?
        if (data.isSuccess())
        {
          // than write the data into the database
          ImportResult<Boolean, ImportValidationResult> persistingResult = persister.persist(data.getValue().getChannels(), rawDataDAO);
          if (persistingResult.isSuccess())
          {
            logger.debug("Data block {} successfully parsed and imported", blockCounter);
            blockCounter++;
          }
          else
          {
            validation.merge(persistingResult.getError());
            resetFirstTransaction.set(true);
            // The whole import runs in one transaction, so marking it rollback-only drops every
            // block written so far.
            status.setRollbackOnly();
          }
        }
        else
        {
          // data not successfully parsed --> cancel the parsing and persisting
          validation.merge(data.getError());
          resetFirstTransaction.set(true);
          status.setRollbackOnly();
        }
      }
    });
  }

  /**
   * Sets a consumer for the progress of persisting in percent between 0 and 100.
   * Updates to this consumer might be done with any frequency.
   *
   * @param progressListener
   *          The consumer for the progress of persisting
   */
  public void setProgressListener(Consumer<Integer> progressListener)
  {
    persister.setProgressListener(progressListener);
  }

  /**
   * Gets the recording meta data entity with all generated data.
   * It might only contain a subset of data chunks if the persisting is still running or generally isn't completed.
   *
   * @return the recording of this import
   */
  public RecordingMetaDataEntity getRecordingMetaDataEntity()
  {
    return persister.getRecordingMetaDataEntity();
  }

  protected void setDatabasePersister(DatabasePersister persister)
  {
    this.persister = persister;
  }

  protected ImportParser<T> getParser()
  {
    return parser;
  }

  protected void setParser(ImportParser<T> parser)
  {
    this.parser = parser;
  }
}
