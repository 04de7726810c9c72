package de.selsavel.server.data.dataimport.parametersets;

import de.selsavel.server.data.dataimport.parser.CSVImportParser;
import de.selsavel.server.data.dataimport.parser.ImportParser;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapping the parameters, which have to be set to import csv data.
 */
public class CSVImporterParameterSet extends AbstractImporterParameterSet {

    public static final int X_AXIS_COLUMN_DEFAULT_VALUE = -1;

	/**
	 * Common separator for the end of the line character sequence
	 */
	private String lineSeparator;
	/**
	 * Common separator for columns
	 */
	private String columnSeparator;
	/**
	 * Separates the integer and fraction part of a number in the file
	 */
	private Character decimalSeparator;
	
	/**
	 * Separates the number and the exponent in a number in scientific representation.
	 */
	private String exponentialSeparator;
	
	/**
	 * Number of header lines that should be skipped in the csv file.
	 */
	private int numberOfHeaderLines;

	/**
	 * Charset of the csv file. Defaults to UTF-8
	 */
	private Charset charset = StandardCharsets.UTF_8;

	/**
     * The index of the column containing the x-axis channel. 0-indexed. -1 for no xAxis
	 */
	private int xAxisColumnIndex = X_AXIS_COLUMN_DEFAULT_VALUE;



	public String getLineSeparator() {
		return lineSeparator;
	}

	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	public String getColumnSeparator() {
		return columnSeparator;
	}

	public void setColumnSeparator(String columnSeparator) {
		this.columnSeparator = columnSeparator;
	}

	public Character getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(Character decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}
	
	public String getExponentialSeparator() {
		return exponentialSeparator;
	}
	
	public void setExponentialSeparator(String exponentialSeparator) {
		this.exponentialSeparator = exponentialSeparator;
	}

	public int getNumberOfHeaderLines() {
		return numberOfHeaderLines;
	}

	public void setNumberOfHeaderLines(int numberOfHeaderLines) {
		this.numberOfHeaderLines = numberOfHeaderLines;
	}

	public Charset getCharset() {
		return charset;
	}

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	public int getXAxisColumnIndex() {
		return xAxisColumnIndex;
	}

	public void setXAxisColumnIndex(int xAxisColumnIndex) {
		// Clamps every negative index to -1, so -5 becomes -1 and means "no x-axis"; non-negative
		// values are kept as given.
		this.xAxisColumnIndex = Math.max(X_AXIS_COLUMN_DEFAULT_VALUE, xAxisColumnIndex);
	}

	@Override
	public boolean hasXAxis(){
		return xAxisColumnIndex != X_AXIS_COLUMN_DEFAULT_VALUE;
	}

	@Override
	public Map<URI, List<ChannelParameterSet>> getNotIgnoredChannelParametersWithoutXAxis(){
		Map<URI, List<ChannelParameterSet>> parameterMap = new HashMap<URI, List<ChannelParameterSet>>();
		getSourceChannelParameters().forEach((uri, channelParameterSets) -> {
			ArrayList<ChannelParameterSet> channelParameters = new ArrayList<>();
			for (int i = 0; i < channelParameterSets.size(); i++) {
				ChannelParameterSet channelParameterSet = channelParameterSets.get(i);
				// The x-axis is matched by list position, so index 2 drops the third channel of
				// every source, not only the first file.
				if (channelParameterSet.isIgnored() || i == xAxisColumnIndex) {
					continue;
				}
				channelParameters.add(channelParameterSet);
			}
			parameterMap.put(uri, channelParameters);
		});
		return parameterMap;
	}

	public List<ChannelParameterSet> getSourceChannelParametersAsList(){
		// Only a single-source import yields its channel list; zero or several sources give an
		// empty list.
		if (this.getSourceChannelParameters().size() == 1) {
			return this.getSourceChannelParameters().entrySet().iterator().next().getValue();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * note that this only returns values for single file imports.
	 *
	 * @return the number of data channels in this import
	 */
	public int getNumberOfChannels(){
        int notIgnoredColumns = (int) getSourceChannelParametersAsList().stream().filter(parameterSet -> !parameterSet.isIgnored()).count();
		// Subtracts one for the x-axis column, assuming that column is not marked ignored; for
		// example 5 non-ignored columns with an x-axis give 4 channels.
		return notIgnoredColumns + (hasXAxis() ? -1 : 0);
	}

	/**
	 * Note that this only returns values for single file imports.
	 *
	 * @return the number of columns in this import
	 */
    public int getNumberOfColumns() {
        return getSourceChannelParametersAsList().size();
    }

    /**
     *
     * @return a parser for the CSV file
     */
	@Override
	public ImportParser<CSVImporterParameterSet> createParser(){
		return new CSVImportParser(this);
	}

	@Override
	public CSVImporterParameterSet copy() {
		CSVImporterParameterSet copy = new CSVImporterParameterSet();
		// The base fields and channel lists are copied first; the CSV-only fields are immutable
		// values or a shared Charset, so plain assignment is enough.
		copy(copy);
		
		copy.lineSeparator = lineSeparator;
		copy.columnSeparator = columnSeparator;
		copy.decimalSeparator = decimalSeparator;
		copy.exponentialSeparator = exponentialSeparator;
		copy.numberOfHeaderLines = numberOfHeaderLines;
		copy.charset = charset;
		copy.xAxisColumnIndex = xAxisColumnIndex;
		return copy;
	}

}
