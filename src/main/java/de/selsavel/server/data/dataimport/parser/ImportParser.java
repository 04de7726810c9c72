package de.selsavel.server.data.dataimport.parser;

import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;
import de.selsavel.server.data.dataimport.parametersets.ChannelParameterSet;
import de.selsavel.server.data.dataimport.result.DataRepresentation;
import de.selsavel.server.data.dataimport.result.ImportResult;
import de.selsavel.server.data.dataimport.result.ImportValidationMessage;
import de.selsavel.server.data.dataimport.result.ImportValidationResult;
import de.selsavel.type.Property;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a parser, which can handle the location of raw data, parametrization of
 * the parameter set and the retrieval of the raw data. Furthermore, it represents an iterator,
 * in order to easily support the iteration over the retrieved data. Therefore, it is possible
 * to handle large amounts of data, by wrapping the raw data into small parts.
 *
 * @param <T> Parameter set type
 */
public abstract class ImportParser<T extends AbstractImporterParameterSet>
        implements Iterator<ImportResult<DataRepresentation<T>, ImportValidationResult>> {

    private final static Logger logger = LoggerFactory.getLogger(ImportParser.class);

    public static final int MAXIMUM_ROWS_PER_DATA_BLOCK_DEFAULT = 163_840;
    public static final int MAXIMUM_NUMBER_OF_ERRORS_PER_DATA_BLOCK_DEFAULT = 10;

    private static final String INVALID_UNIT_DIMENSION_MESSAGE_ID =
            "importWizard.validation.invalidProperty.invalidUnitDimension";

    public static final List<PropertyValue> supportedPropertyValues = List.of(
            PropertyValue.VibrationAcceleration,
            PropertyValue.BinaryRotationImpulse,
            PropertyValue.RotationFrequency
    );

    public static final List<PropertyUnit> supportedPropertyUnits = List.of(
            PropertyUnit.Second,
            PropertyUnit.MilliSecond,
            PropertyUnit.MicroSecond,
            PropertyUnit.NanoSecond,
            PropertyUnit.Hertz,
            PropertyUnit.MeterPerSquareSecond,
            PropertyUnit.G,
            PropertyUnit.TwoLevel
    );

    private int maximumRowsPerDataBlock = MAXIMUM_ROWS_PER_DATA_BLOCK_DEFAULT;
    private int maximumNumberOfErrorsPerDataBlock = MAXIMUM_NUMBER_OF_ERRORS_PER_DATA_BLOCK_DEFAULT;

    protected T parameterSet;
    protected boolean hasNext = true;
    protected boolean init = false;

    protected ImportParser(T parameterSet) {
        this.parameterSet = parameterSet;
    }

    protected ImportParser(T parameterSet, int maximumRowsPerDataBlock) {
        this.parameterSet = parameterSet;
        this.maximumRowsPerDataBlock = maximumRowsPerDataBlock;
    }

    /**
     * The main method, which is responsible to parse the defined source and to retrieve
     * a data representation of the raw data.
     *
     * @return The import result lists the results and probably errors and warnings of the parsing of
     * a data block.
     */
    protected abstract ImportResult<DataRepresentation<T>, ImportValidationResult> parseDataBlock();

    /**
     * Method which validates the parameter set, linked with this parser.
     *
     * @return An import result, which lists all the validation messages as import failures.
     */
    public ImportResult<Boolean, ImportValidationResult> validateInput() {
        ImportValidationResult validation = new ImportValidationResult();

        // Sources count as missing both when the list is null and when it is empty; either case
        // yields the single "noSource" message and skips the per-source open check below.
        boolean validSources = parameterSet.getSources() != null && !parameterSet.getSources().isEmpty();

        validation.addValidationOnFalseCondition(
                validSources,
                ImportValidationMessage.withMessageID("importWizard.validation.noSource")
        );

        if (validSources) {
            for (var source : parameterSet.getSources()) {
                boolean ready;
                // Each source is opened and closed just to probe readability; ready() only says
                // whether a read would not block, so a readable but empty source may still report
                // not ready.
                try (var bufferedReader = new BufferedReader(new InputStreamReader(source.toURL().openStream()))) {
                    ready = bufferedReader.ready();
                } catch (IOException e) {
                    // Any I/O failure while opening, including an unreachable URL, is folded into
                    // the same "cannot be opened" message for that source.
                    ready = false;
                }

                validation.addValidationOnFalseCondition(ready,
                        ImportValidationMessage.withMessageID("importWizard.validation.fileCanNotBeOpened")
                                .withFileURI(source));
            }
        }

        // Channel checks run even when no source is valid, so one call reports source and channel
        // problems together.
        validateSourceChannelParameters(validation);

        // A valid result carries no value, so callers must test isSuccess rather than call
        // getValue, which would throw.
        return ImportResult.withValidation(validation);
    }

    public void stop() {
        logger.debug("The parsing has been stopped");
        // Only clears the flag; a block already being parsed is not interrupted.
        this.hasNext = false;
    }

    /**
     * In the implementation of this method all variables, which need to be specified from
     * parsed data, are initialized.
     */
    public abstract void init();

    public T getParameterSet() {
        return this.parameterSet;
    }

    public int getMaximumRowsPerDataBlock() {
        return maximumRowsPerDataBlock;
    }

    public void setMaximumRowsPerDataBlock(int maximumRowsPerDataBlock) {
        this.maximumRowsPerDataBlock = maximumRowsPerDataBlock;
    }

    public int getMaximumNumberOfErrorsPerDataBlock() {
        return maximumNumberOfErrorsPerDataBlock;
    }

    public void setMaximumNumberOfErrorsPerDataBlock(int maximumNumberOfErrorsPerDataBlock) {
        this.maximumNumberOfErrorsPerDataBlock = maximumNumberOfErrorsPerDataBlock;
    }

    /**
     * Validates all channels in the parameter set by checking
     * the channel name, the sampling rate and the physical property.
     * Furthermore, it checks non relevant parameters, like the common sampling rate and a possible
     * x axis.
     */
    private void validateSourceChannelParameters(ImportValidationResult validation) {
        List<ChannelParameterSet> relevantChannels = parameterSet.getAllRelevantChannelParameterSets();

        // An empty channel list is reported, and the loop below then adds nothing.
        validation.addValidationOnTrueCondition(
                relevantChannels.isEmpty(),
                ImportValidationMessage.withMessageID("importWizard.validation.noChannel")
        );

        relevantChannels.forEach(channel -> {
            // Unnamed channels are labelled by their 1-based position, e.g. the third channel
            // becomes "3". indexOf uses equality, so two equal channel sets both get the first
            // one's number.
            String channelName = channel.getName() == null
                    ? String.valueOf(relevantChannels.indexOf(channel) + 1)
                    : channel.getName();

            // The supplier form is needed because getName may be null; the resulting
            // NullPointerException is caught and counted as a missing name.
            validation.addValidationOnTrueCondition(
                    () -> channel.getName().trim().isEmpty(),
                    ImportValidationMessage.withMessageID("importWizard.validation.noChannelName")
                            .withMessage(channelName)
            );

            validatePropertyValue(validation, channel, channelName);

            Double commonSamplingRate = parameterSet.getCommonSamplingRate();
            Double channelSamplingRate = channel.getSampleRate();

            // A sample rate is only required when neither the channel nor the common rate is set
            // and no x axis supplies time values.
            validation.addValidationOnTrueCondition(
                    channelSamplingRate == null && commonSamplingRate == null && !parameterSet.hasXAxis(),
                    ImportValidationMessage.withMessageID("importWizard.validation.noSampleRate")
                            .withMessage(channelName)
            );

            validation.addValidationOnTrueCondition(
                    (channelSamplingRate != null) &&
                            (channelSamplingRate <= 0.0 ||
                                    Double.isInfinite(channelSamplingRate) ||
                                    Double.isNaN(channelSamplingRate)),
                    ImportValidationMessage.withMessageID("importWizard.validation.invalidChannelSampleRate")
                            .withMessage(channelName)
            );

            // The common rate is checked once per channel, so an invalid common rate produces one
            // message for every relevant channel.
            validation.addValidationOnTrueCondition(
                    (commonSamplingRate != null) &&
                            (commonSamplingRate <= 0.0 ||
                                    Double.isInfinite(commonSamplingRate) ||
                                    Double.isNaN(commonSamplingRate)),
                    ImportValidationMessage.withMessageID("importWizard.validation.invalidCommonSampleRate")
                            .withMessage(channelName)
            );
        });
    }

    /**
     * The property value will be validated by using the matching value from a data channel.
     * Furthermore, it is checked whether the dimensions and units of the domain and range fit together.
     */
    protected void validatePropertyValue(ImportValidationResult validation, ChannelParameterSet channel, String channelName) {
        // A null property is reported here, and the isValid check below then skips the property
        // checks that would dereference it.
        validation.addValidationOnTrueCondition(channel.getProperty() == null,
                ImportValidationMessage.withMessageID("importWizard.validation.noProperty")
                        .withMessage(channelName));

        // isValid covers every message gathered so far, including source and earlier channel
        // problems, so any earlier error skips the unit and dimension checks for this and all
        // later channels.
        if (validation.isValid()) {
            Property property = channel.getProperty();

            // The domain is acceptable only when both its dimension and its unit's dimension are
            // Time.
            boolean validXAxisProperty =
                    property.getDomainDimension() != null &&
                            property.getDomainDimension().equals(PropertyDimension.Time) &&
                            property.getDomainUnit() != null &&
                            property.getDomainUnit().getDimension().equals(PropertyDimension.Time);

            // Hertz is accepted for both Frequency and RotFreq ranges; every other range unit must
            // carry the range dimension itself.
            boolean validChannelProperty =
                    property.getRangeUnit() != null &&
                            property.getRangeDimension() != null
                            && (
                            property.getRangeUnit().equals(PropertyUnit.Hertz) &&
                                    List.of(PropertyDimension.Frequency, PropertyDimension.RotFreq).contains(property.getRangeDimension())
                                    || property.getRangeUnit().getDimension().equals(property.getRangeDimension())
                    );
            validateNotNullPropertyValue(validation, property, validXAxisProperty, validChannelProperty);
        }
    }

    private void validateNotNullPropertyValue(ImportValidationResult validation, Property property, boolean validXAxisProperty, boolean validChannelProperty) {
        // Nothing is reported if either the domain or the range is consistent.
        if (!validChannelProperty && !validXAxisProperty) {
            // When only the domain is set, the message names it as "dimension [formula]".
            if (property.getRangeDimension() == null &&
                    property.getRangeUnit() == null &&
                    property.getDomainDimension() != null &&
                    property.getDomainUnit() != null) {
                // The supplier form swallows any exception thrown while building the message,
                // adding nothing in that case.
                validation.addValidation(() -> ImportValidationMessage.withMessageID(INVALID_UNIT_DIMENSION_MESSAGE_ID)
                        .withMessage(String.format("%s [%s]", property.getDomainDimension(), property.getDomainUnit().getFormula()))
                );
            } else if (property.getDomainDimension() == null &&
                    property.getDomainUnit() == null &&
                    property.getRangeDimension() != null &&
                    property.getRangeUnit() != null) {
                validation.addValidation(() -> ImportValidationMessage.withMessageID(INVALID_UNIT_DIMENSION_MESSAGE_ID)
                        .withMessage(String.format("%s [%s]", property.getRangeDimension(), property.getRangeUnit().getFormula()))
                );
            }

            // A generic message with the whole property is added only if no earlier message
            // exists, so at most one unit or dimension message is added per call.
            if (validation.isValid()) {
                validation.addValidation(ImportValidationMessage.withMessageID(INVALID_UNIT_DIMENSION_MESSAGE_ID)
                        .withMessage(property.toString()));
            }
        }
    }

    /**
     * Parses the header and returns the essential results from the header retrieval.
     */
    public abstract ImportResult<DataRepresentation<T>, ImportValidationResult> parseHeader();
}
