/*
 * Reads the first source of a CSV import line by line and turns it into blocks of channel arrays,
 * each becoming one DataCollection2D per channel with an optional x-axis column converted to
 * nanosecond timestamps. validateInput checks the separators, charset, x-axis column and channel
 * properties; parseHeader runs it, calls init once, opens the reader, keeps the header lines and
 * parses the first block. Later blocks come from next(), which calls parseDataBlock, and each
 * block fills preallocated arrays until the row limit, end of file or the error cap is hit. The
 * reader, the line counter, lastXValue, prevLineEmpty, firstIndices and dataBlockNumber persist
 * between blocks, so monotonicity checks and generated time offsets continue across block
 * boundaries.
 */
package de.selsavel.server.data.dataimport.parser;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.dataimport.parametersets.CSVImporterParameterSet;
import de.selsavel.server.data.dataimport.parametersets.ChannelParameterSet;
import de.selsavel.server.data.dataimport.result.DataRepresentation;
import de.selsavel.server.data.dataimport.result.ImportResult;
import de.selsavel.server.data.dataimport.result.ImportValidationMessage;
import de.selsavel.server.data.dataimport.result.ImportValidationResult;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.LongDoubleArrayCollection;
import de.selsavel.server.data.types.NanotimeDoubleArrayCollection;
import de.selsavel.type.Property;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.NotSupportedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S1192")
public class CSVImportParser extends ImportParser<CSVImporterParameterSet> {
    private static final Logger logger = LoggerFactory.getLogger(CSVImportParser.class);

    /**
     * Opened by parseHeader and closed by stop; while it is null, parseDataBlock treats the header
     * as unparsed and calls parseHeader instead.
     */
    private BufferedReader reader;

    /**
     * Count of lines read so far, incremented before each read, so it is the 1-based number of the
     * line just returned and is what every validation message reports.
     */
    private int currentFileLine;

    private int numberOfChannels;
    private DecimalFormat format;
    /**
     * Column positions that are neither ignored nor the x axis, ascending; e.g. four columns, x
     * axis at 0 and column 2 ignored give {1, 3}.
     */
    private int[] notIgnoredChannelIndices;

    /**
     * Last x value in nanoseconds, starting at Long.MIN_VALUE so any larger first value passes the
     * strictly increasing check; it is not reset between blocks.
     */
    private long lastXValue;
    /**
     * True after a blank line; a later non-blank line is then reported instead of parsed.
     */
    private boolean prevLineEmpty;
    private URI fileURI;
    /**
     * Multiplier from the x column's domain unit to nanoseconds, set only when an x axis is
     * configured.
     */
    private double xAxisFactor;
    /**
     * Per-channel multiplier from the column's range unit to the unit of the converted
     * PropertyValue.
     */
    private double[] channelFactors;
    private List<SignalMetaData> metaData;
    /**
     * Per-channel start time in nanoseconds of the next block when timestamps are generated from
     * the sample rate.
     */
    private long[] firstIndices;
    /**
     * Number of blocks begun so far; drives the start time computed for the following block.
     */
    private int dataBlockNumber;

    public CSVImportParser(final CSVImporterParameterSet parameterSet) {
        super(parameterSet);
    }

    /**
     * The row limit sizes every channel array allocated by parseDataBlock.
     */
    public CSVImportParser(final CSVImporterParameterSet parameterSet, final int maximumRowsPerDataBlock) {
        super(parameterSet, maximumRowsPerDataBlock);
    }

    @Override
    public ImportResult<Boolean, ImportValidationResult> validateInput() {
        final ImportValidationResult validation = new ImportValidationResult();

        // Zero header lines is allowed and means data starts on the first line.
        final boolean validNumberOfHeadLines = parameterSet.getNumberOfHeaderLines() >= 0;
        validation.addValidationOnFalseCondition(validNumberOfHeadLines,
                ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.numberOfHeadLines")
        );

        validation.addValidationOnFalseCondition(() -> Arrays.asList("\n", "\r\n").contains(parameterSet.getLineSeparator()),
                ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.invalidRowSplitter")
        );
        validation.addValidationOnTrueCondition(() -> parameterSet.getColumnSeparator().isEmpty(),
                ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.invalidColumnSplitter")
        );
        validation.addValidationOnFalseCondition(() -> parameterSet.getCharset().isRegistered(),
                ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.invalidCharset")
        );

        // Column, line and exponent separators must not contain each other or the decimal
        // separator, so splitting a line by columns cannot also split inside a number; e.g. column
        // separator "," with decimal ',' fails.
        final BooleanSupplier splitterAndDelimiterAreUnique = () ->
                !parameterSet.getColumnSeparator().contains(parameterSet.getLineSeparator()) &&
                        (!parameterSet.getColumnSeparator().contains(parameterSet.getExponentialSeparator())
                                && (!parameterSet.getColumnSeparator().contains(parameterSet.getDecimalSeparator().toString())))
                        &&
                        (!parameterSet.getLineSeparator().contains(parameterSet.getColumnSeparator())
                                && (!parameterSet.getLineSeparator().contains(parameterSet.getExponentialSeparator()))
                                && (!parameterSet.getLineSeparator().contains(parameterSet.getDecimalSeparator().toString())))
                        &&
                        (!parameterSet.getExponentialSeparator().contains(parameterSet.getLineSeparator()))
                                && (!parameterSet.getExponentialSeparator().contains(parameterSet.getColumnSeparator()))
                                && (!parameterSet.getExponentialSeparator().contains(parameterSet.getDecimalSeparator().toString()));
        validation.addValidationOnFalseCondition(splitterAndDelimiterAreUnique,
                ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.invalidSplitterDelimiter")
        );

        boolean validXAxis = true;
        if (parameterSet.hasXAxis()) {
            try {
                // get throws IndexOutOfBoundsException for an index outside the column list, which
                // the catch below turns into the invalidXAxis message.
                final ChannelParameterSet xAxisParameterSet = parameterSet.getSourceChannelParametersAsList().get(parameterSet.getXAxisColumnIndex());
                validation.addValidationOnTrueCondition(xAxisParameterSet.isIgnored(),
                        ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.invalidXAxis.ignored")
                );
                // Both the domain unit's dimension and the domain dimension must be Time, because
                // the column is converted to nanosecond timestamps.
                validation.addValidationOnFalseCondition(() -> xAxisParameterSet.getProperty().getDomainUnit().getDimension().equals(PropertyDimension.Time) && xAxisParameterSet.getProperty().getDomainDimension().equals(PropertyDimension.Time),
                        ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.invalidXAxis.notTimeAsDimension")
                );
                // The column is named one-based in the message, so index 0 is reported as "1".
                validatePropertyValue(validation, xAxisParameterSet, String.valueOf(parameterSet.getXAxisColumnIndex() + 1));
            } catch (final IndexOutOfBoundsException e) {
                validXAxis = false;
            }
        } else {
            // Without an x axis the index must still hold its default; any other value is reported
            // as an invalid x axis.
            validXAxis = parameterSet.getXAxisColumnIndex() == CSVImporterParameterSet.X_AXIS_COLUMN_DEFAULT_VALUE;
        }


        validation.addValidationOnFalseCondition(validXAxis,
                ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.invalidXAxis")
        );

        // Every relevant channel with a property must have a range dimension found among
        // supportedPropertyValues; channels without a property are skipped.
        final List<PropertyDimension> supportedRangeDimensions = supportedPropertyValues.stream()
                .map(propertyValue -> propertyValue.getProperty().getRangeDimension())
                .collect(Collectors.toList());

        parameterSet.getAllRelevantChannelParameterSets().forEach( channelParameterSet -> {
            if (channelParameterSet.getProperty() != null) {
                validation.addValidationOnFalseCondition(supportedRangeDimensions.contains(channelParameterSet.getProperty().getRangeDimension()),
                        ImportValidationMessage.withMessageID("importWizard.validation.invalidProperty")
                                .withMessage(channelParameterSet.getProperty().getRangeDimension().getDefaultSymbol())
                );
            }
        });

        // The base class checks are merged into the same result so the caller sees all messages
        // together.
        final ImportResult<Boolean, ImportValidationResult> generalInputValidation = super.validateInput();
        generalInputValidation.onFailure(() -> validation.merge(generalInputValidation.getError()));
        final ImportResult<Boolean, ImportValidationResult> result = ImportResult.withValueOrError(true, validation);
        // A failed validation clears hasNext, so next() throws NoSuchElementException instead of
        // parsing.
        result.onFailure(() -> this.hasNext = false);
        return result;
    }

    @Override
    public ImportResult<DataRepresentation<CSVImporterParameterSet>, ImportValidationResult> parseHeader() {
        // Reset before opening so line numbers in messages count from the start of the file again.
        currentFileLine = 0;

        final ImportResult<Boolean, ImportValidationResult> inputValidation = this.validateInput();
        if (inputValidation.isSuccess()) {
            // init returns at once after its first run, so state it sets such as lastXValue and
            // firstIndices is not reset by a second call.
            init();
            // A reader from an earlier call is closed before the file is opened again.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error("IOException when closing an old csv reader stream", e);
                }
            }

            try {
                logger.debug("The parsing started...");
                // Only the first source URI is read, opened as a URL stream and decoded with the
                // configured charset.
                reader = new BufferedReader(new InputStreamReader(fileURI.toURL().openStream(), parameterSet.getCharset()));
                final ArrayList<String> header = new ArrayList<>();
                // Header lines are kept as they are; if the file is shorter than the header, null
                // entries are added.
                for (int i = 0; i < parameterSet.getNumberOfHeaderLines(); i++) {
                    header.add(nextLine());
                }

                // The reader is set now, so parseDataBlock parses rows instead of recursing back
                // here.
                final ImportResult<DataRepresentation<CSVImporterParameterSet>, ImportValidationResult> dataBlock = parseDataBlock();
                dataBlock.onSuccess(() -> dataBlock.getValue().addHeader(header));

                // Only the first block is checked for a negative start; a negative x in later
                // blocks is caught by the monotonic check only.
                final ImportValidationResult xAxisIsPositiveValidation = validatePositiveXAxis(dataBlock);
                if (xAxisIsPositiveValidation.isValid()) {
                    return dataBlock;
                }
                else {
                    stop();
                    return ImportResult.withValidation(xAxisIsPositiveValidation);
                }
            } catch (final IOException e) {
                // Also reached when the URL cannot be opened, in which case currentFileLine is
                // still 0.
                final ImportValidationResult parsingValidation = new ImportValidationResult();
                parsingValidation.addValidation(ImportValidationMessage.withMessageID("importWizard.validation.fileNotReadable")
                        .withFileLine(currentFileLine)
                        .withFileURI(fileURI)
                );

                stop();
                return ImportResult.withValidation(parsingValidation);
            }
        }
        stop();
        return ImportResult.withValidation(inputValidation.getError());

    }

    /**
     * Reads the index of the first point of the first channel; e.g. an x value of -0.5 s gives a
     * negative nanosecond index and the negativeFirstIndex message. Any exception, such as an
     * empty block or a failed result, counts as nothing to check.
     */
    private ImportValidationResult validatePositiveXAxis(final ImportResult<DataRepresentation<CSVImporterParameterSet>, ImportValidationResult> dataBlock) {
        final ImportValidationResult validation = new ImportValidationResult();
        if (parameterSet.hasXAxis()) {
            try {
                final long firstIndex = (long) dataBlock.getValue().getChannels().get(0).get(0).getIndex();

                if (firstIndex < 0) {
                    validation.addValidation(ImportValidationMessage.withMessageID("importWizard.validation.negativeFirstIndex")
                            .withMessage(String.valueOf(firstIndex)));
                }
            } catch (Exception ignored) {
                // no data to check
            }
        }
        return validation;
    }

    @Override
    protected ImportResult<DataRepresentation<CSVImporterParameterSet>, ImportValidationResult> parseDataBlock() {
        if (reader == null) {
            // header has not been parsed yet
            return parseHeader();
        }
        final ImportValidationResult validation = new ImportValidationResult();
        final DataRepresentation<CSVImporterParameterSet> dataBlock = new DataRepresentation<>(parameterSet);
        final ArrayList<double[]> channels = new ArrayList<>();
        // Arrays are allocated at the full row limit and trimmed later to the number of rows
        // actually filled.
        for (int i = 0; i < numberOfChannels; i++) {
            channels.add(new double[getMaximumRowsPerDataBlock()]);
        }

        long[] xAxis;
        if (parameterSet.hasXAxis()) {
            xAxis = new long[getMaximumRowsPerDataBlock()];
        } else {
            // Empty when there is no x axis; parseXAxisData returns early and never writes to it.
            xAxis = new long[0];
        }
        int dataIndex;
        try {
            // Incremented before reading, so after the first block it is 1 and the next block's
            // generated start time is one full block later.
            dataBlockNumber++;
            for (dataIndex = 0; dataIndex < getMaximumRowsPerDataBlock(); dataIndex++) {
                boolean exit = false;

                final String line;
                if ((line = nextLine()) == null) {
                    logger.debug("The End Of File has been reached");
                    exit = true;
                } else {
                    parseLine(validation, line, channels, xAxis, dataIndex);
                    // The next line reuses this slot; e.g. rows "1", "", "2" fill slots 0 and 1
                    // only.
                    if (line.trim().isEmpty()) {
                        // blank lines do not take a row slot
                        dataIndex--;
                    }
                }

                // At end of file dataIndex equals the rows filled; e.g. a limit of 1000 and nine
                // data lines before the null read leave dataIndex at 9. Reaching the error cap
                // also stops the parser, and the row in progress is left out.
                if (exit || validation.getMessages().size() >= getMaximumNumberOfErrorsPerDataBlock()) {
                    stop();
                    break;
                }
            }

            // dataIndex is the number of filled rows; after a full loop it equals the row limit.
            dataBlock.setChannels(arraysToDataCollections(channels, xAxis, dataIndex));
        } catch (final IOException e) {
            // The block keeps no channels because setChannels was never reached.
            logger.error("Error parsing the next data block at file line {}", currentFileLine, e);
            validation.addValidation(ImportValidationMessage.withMessageID("importWizard.validation.fileNotReadable")
                    .withFileLine(currentFileLine)
                    .withFileURI(fileURI)
            );
            stop();
        }


        logger.debug("Next data block has been parsed... The current file line is {}", currentFileLine);
        final ImportResult<DataRepresentation<CSVImporterParameterSet>, ImportValidationResult> result = ImportResult.withValueOrError(dataBlock, validation);
        // Any failed block stops the parser, so a single error message is enough to end the
        // import.
        result.onFailure(this::stop);
        return result;
    }

    /**
     * Blank lines are only tolerated at the end of the file: a non-blank line after one is
     * reported and not parsed, and prevLineEmpty stays true, so every later non-blank line is
     * reported too until the error cap is reached.
     */
    private void parseLine(final ImportValidationResult validation, final String line,
                           final List<double[]> channels, final long[] xAxis, final int dataIndex) {
        if (prevLineEmpty && !line.trim().isEmpty()) {
            validation.addValidation(ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.emptyLines")
                    .withFileLine(currentFileLine)
                    .withFileURI(fileURI)
            );
        } else {
            prevLineEmpty = line.trim().isEmpty();
            if (!prevLineEmpty) {
                // The column separator is matched literally. Trailing empty fields are dropped, as
                // in the column count that CSVParameterSetGenerator estimates.
                String[] numbers = line.split(Pattern.quote(parameterSet.getColumnSeparator()));

                // String.split drops trailing empty fields, so "1;2;;" with separator ";" yields
                // two fields and fails against a configured count of four.
                if (numbers.length != parameterSet.getNumberOfColumns()) {
                    validation.addValidation(
                            ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.columnMismatch")
                                    .withFileLine(currentFileLine)
                                    .withFileURI(fileURI)
                    );
                } else {
                    // The x value is parsed before the channel values; a line with a parse error
                    // is still stored in its slot.
                    parseXAxisData(validation, numbers, xAxis, dataIndex);
                    parseChannelData(validation, numbers, channels, dataIndex);
                }
            }
        }
    }

    private void parseXAxisData(final ImportValidationResult validation, final String[] numbers,
                                final long[] xAxis, final int dataIndex) {
        if (parameterSet.hasXAxis()) {
            final String xAxisNumber = numbers[parameterSet.getXAxisColumnIndex()].trim();
            try {
                final Number parsedNumber = parse(xAxisNumber);

                // DecimalFormat returns a Long for integral text and a Double otherwise, and
                // equals with a Long is true only for the Long case; e.g. "2" seconds with a
                // factor of 1e9 becomes 2000000000.
                if (parsedNumber.equals(parsedNumber.longValue())) {
                    xAxis[dataIndex] = (long) (parsedNumber.longValue() * xAxisFactor);
                } else {
                    xAxis[dataIndex] = (long) (parsedNumber.doubleValue() * xAxisFactor);
                }
            } catch (ParseException e) {
                validation.addValidation(ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.parseError")
                        .withMessage(xAxisNumber)
                        .withFileLine(currentFileLine)
                        .withFileURI(fileURI)
                );
            }

            // Values must strictly increase, so a repeated timestamp is reported; after a parse
            // error the slot still holds its previous content and is checked too.
            if (xAxis[dataIndex] <= lastXValue) {
                validation.addValidation(ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.notMonotonic")
                        .withFileLine(currentFileLine)
                        .withFileURI(fileURI)
                );
            }
            // Updated even when the row failed, so the next row is compared with this value.
            lastXValue = xAxis[dataIndex];
        }
    }

    private void parseChannelData(final ImportValidationResult validation, String[] numbers,
                                  final List<double[]> channels, final int dataIndex) {
        // Reduces the split line to the channel columns in notIgnoredChannelIndices order,
        // matching the order of channels and channelFactors.
        numbers = extractNotIgnoredChannelNumbers(numbers);
        if (numbers.length != numberOfChannels) {
            validation.addValidation(ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.channelMismatch")
                    .withFileLine(currentFileLine)
                    .withFileURI(fileURI)
            );
        } else {
            for (int j = 0; j < numberOfChannels; j++) {
                final String number = numbers[j].trim();
                try {
                    final double parsedNumber = parse(number).doubleValue();
                    // Scaled into the unit of the converted PropertyValue.
                    channels.get(j)[dataIndex] = parsedNumber * channelFactors[j];
                } catch (ParseException e) {
                    validation.addValidation(ImportValidationMessage.withMessageID("importWizard.CSVParametrizationForm.parseError")
                            .withMessage(number)
                            .withFileLine(currentFileLine)
                            .withFileURI(fileURI)
                    );
                }
            }
        }
    }

    @Override
    public void init() {
        // Guarded so the setup runs once per instance, even when parseHeader is called again.
        if (init) {
            return;
        }
        init = true;

        // Only the decimal and exponent separators are overridden; the other symbols come from the
        // default locale.
        format = new DecimalFormat();
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(parameterSet.getDecimalSeparator());
        symbols.setExponentSeparator(parameterSet.getExponentialSeparator());
        format.setDecimalFormatSymbols(symbols);

        numberOfChannels = parameterSet.getNumberOfChannels();
        fileURI = parameterSet.getSources().iterator().next();

        this.lastXValue = Long.MIN_VALUE;
        this.prevLineEmpty = false;
        this.dataBlockNumber = 0;

        final List<ChannelParameterSet> sourceChannelParameters = parameterSet.getSourceChannelParametersAsList();
        final List<ChannelParameterSet> channelParameterSets = parameterSet.getAllRelevantChannelParameterSets();

        if (parameterSet.hasXAxis()) {
            // With an x axis the timestamps come from the column, so the sample rate is cleared.
            channelParameterSets.forEach(channelParameterSet -> channelParameterSet.setSampleRate(null));
        }

        final ArrayList<Integer> notIgnoredIndicesList = new ArrayList<>();
        for (int i = 0; i < parameterSet.getNumberOfColumns(); i++) {
            if (!sourceChannelParameters.get(i).isIgnored() && (parameterSet.getXAxisColumnIndex() != i)) {
                notIgnoredIndicesList.add(i);
            }
        }

        final int size = notIgnoredIndicesList.size();
        notIgnoredChannelIndices = new int[size];
        for (int i = 0; i < size; i++) {
            notIgnoredChannelIndices[i] = notIgnoredIndicesList.get(i);
        }

        firstIndices = new long[size];
        for (int i = 0; i < size; i++) {
            firstIndices[i] = 0;
        }

        if (parameterSet.hasXAxis()) {
            // Ratio of the nanosecond scale to the x column's domain unit scale.
            xAxisFactor = PropertyUnit.NanoSecond.getScale() / sourceChannelParameters.get(parameterSet.getXAxisColumnIndex()).getProperty().getDomainUnit().getScale();
        }

        channelFactors = new double[numberOfChannels];
        for (int i = 0; i < channelFactors.length; i++) {
            // Each channel's property is replaced by a fixed PropertyValue chosen by range
            // dimension, so the metadata built below describes the converted unit.
            final PropertyValue propertyValue = convertPropertyToPropertyValue(channelParameterSets.get(i).getProperty());
            channelFactors[i] = propertyValue.getProperty().getRangeUnit().getScale() /
                    channelParameterSets.get(i).getProperty().getRangeUnit().getScale();
            channelParameterSets.get(i).setProperty(propertyValue.getProperty());
        }

        // Built after the properties are replaced; list index i matches channel i,
        // channelFactors[i] and firstIndices[i].
        metaData = channelParameterSets.stream()
                .map(channelParameterSet -> channelParameterSet.toSignalMetaData(parameterSet.getCommonSamplingRate()))
                .collect(Collectors.toList());
    }

    /**
     * Chooses only by range dimension; any dimension other than the three listed throws
     * IllegalArgumentException.
     */
    private PropertyValue convertPropertyToPropertyValue(final Property property) {
        switch (property.getRangeDimension()) {
            case Acceleration: return PropertyValue.VibrationAcceleration;
            case State: return PropertyValue.BinaryRotationImpulse;
            case RotFreq: return PropertyValue.RotationFrequency;
            default:
                throw new IllegalArgumentException("This property value can not be converted to a PropertyValue! This should have been caught by the validation!");
        }
    }

    private List<DataCollection2D<Long, Double>> arraysToDataCollections(final List<double[]> channels,
                                                                         long[] xAxis, final int endIndex) {
        final List<DataCollection2D<Long, Double>> channelList = new ArrayList<>();

        ArrayList<double[]> reducedChannels = new ArrayList<>();
        for (double[] channel : channels) {
            // A full block keeps its array; a shorter last block is copied down to endIndex rows.
            if (channel.length > endIndex) {
                channel = Arrays.copyOfRange(channel, 0, endIndex);
            }
            reducedChannels.add(channel);
        }

        if (parameterSet.hasXAxis() && xAxis.length > endIndex) {
            xAxis = Arrays.copyOfRange(xAxis, 0, endIndex);
        }

        for (int i = 0; i < reducedChannels.size(); i++) {
            final DataCollection2D<Long, Double> collection;
            if (parameterSet.hasXAxis()) {
                // All channels of a block share the same x-axis array.
                collection = new LongDoubleArrayCollection(xAxis, reducedChannels.get(i), false);
            } else {
                final NanotimeDoubleArrayCollection nanotimeDoubleArrayCollection = new NanotimeDoubleArrayCollection(reducedChannels.get(i));
                nanotimeDoubleArrayCollection.setFirstIndex(firstIndices[i]);
                // Start of the next block: 1e9 times blocks read times row limit divided by the
                // sample rate; e.g. after block 1 with 1000 rows at 500 Hz it is 2000000000 ns, so
                // every earlier block is counted as full.
                firstIndices[i] = Math.round( 1E9 * (dataBlockNumber * getMaximumRowsPerDataBlock()) /  metaData.get(i).getSampleRate());
                collection = nanotimeDoubleArrayCollection;
            }
            collection.setMetaData(metaData.get(i));
            channelList.add(collection);
        }

        return channelList;
    }

    /**
     * The counter is increased before reading, so it also counts the final null read at end of
     * file. readLine ends lines on "\n", "\r\n" or "\r" whatever separator is configured; other
     * separators throw NotSupportedException.
     */
    private String nextLine() throws IOException {
        if (Arrays.asList("\n", "\r\n", "").contains(parameterSet.getLineSeparator())) {
            currentFileLine++;
            return reader.readLine();
        } else {
            throw new NotSupportedException("The parsing of documents with row delimiter "
                    + "other than '\\n' and '\\n\\r' is not supported yet.");
        }

    }

    /**
     * Picks the values of the channel columns out of a full split line.
     */
    private String[] extractNotIgnoredChannelNumbers(final String[] numbers) {
        String[] notIgnoredChannelNumbers = new String[numberOfChannels];
        for (int i = 0; i < numberOfChannels; i++) {
            notIgnoredChannelNumbers[i] = numbers[notIgnoredChannelIndices[i]];
        }

        return notIgnoredChannelNumbers;
    }

    /**
     * A leading "+" is removed because the default positive prefix is empty and "+5" would fail.
     * DecimalFormat.parse reads only a leading number, so "1.5abc" yields 1.5.
     */
    private Number parse(String number) throws ParseException {
        if (number.startsWith("+")) {
            return format.parse(number.substring(1));
        } else {
            return format.parse(number);
        }
    }

    /**
     * Closes the reader besides the base class stop; later reads on the closed reader raise
     * IOException.
     */
    @Override
    public void stop() {
        super.stop();
        if (reader != null) {
            try {
                reader.close();
            } catch (final IOException e) {
                logger.error("IOException when closing a BufferReader ", e);
            }
        }
    }

    /**
     * Cleared when validation fails.
     */
    @Override
    public boolean hasNext() {
        return this.hasNext;
    }
    
    /**
     * Each call parses one block from where the reader left off.
     */
    @Override
    public ImportResult<DataRepresentation<CSVImporterParameterSet>, ImportValidationResult> next() {
        if (hasNext()) {
            return parseDataBlock();
        } else {
            throw new NoSuchElementException();
        }
    }
}
