/*
 * Builds a CSVImporterParameterSet for a CSV file by guessing its layout from up to the first 100
 * lines. generate takes a given header or reads those lines into fileHeader, then
 * generateFromReadFile fills headerLines, columnSeparator and numberOfChannels in that order,
 * because each later estimate reads the fields set before it. If the file can't be read,
 * generateDefault gives a fixed set with one channel. An instance keeps this state between calls,
 * so a new one is made for each file by generateFromFile.
 */
package de.selsavel.server.data.dataimport.parametersets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for used to generate a new Parameterset from a file.
 */
public class CSVParameterSetGenerator {

	private static final Logger logger = LoggerFactory.getLogger(CSVParameterSetGenerator.class);
	/**
	 * Caps how many lines readFileContent loads, so every estimate below looks at no more than 100
	 * lines.
	 */
	private static final int READ_LINES = 100;

	private List<String> fileHeader;
	/**
	 * -1 means not yet computed; generateFromReadFile overwrites it with the count from
	 * findHeaderLines.
	 */
	private int headerLines = -1;
	private String columnSeparator;
	/**
	 * -1 until generateFromReadFile sets it; estimateChannelNames compares the first line's parts
	 * and the channel list against it.
	 */
	private int numberOfChannels = -1;
	
	/**
	 * Fallback used when the file can't be read: ";" separator, one header line and a single
	 * default channel under the given URI.
	 */
	public static CSVImporterParameterSet generateDefault(URI uri) {
		CSVImporterParameterSet parameterSet = new CSVImporterParameterSet();
		
		setDefaultValues(parameterSet);
		parameterSet.setColumnSeparator(";");
		parameterSet.setNumberOfHeaderLines(1);

		
		//add one default ChannelParameter list
		LinkedList<ChannelParameterSet> channelParameterSetList = new LinkedList<ChannelParameterSet>();
		channelParameterSetList.add(ChannelParameterSetGenerator.createDefaultChannelParameterSet());
		parameterSet.getSourceChannelParameters().put(uri, channelParameterSetList);
		
		return parameterSet;
	}

	protected static void setDefaultValues(CSVImporterParameterSet parameterSet) {
		parameterSet.setRecordingDate(OffsetDateTime.now());
		parameterSet.setLineSeparator("\n");
		parameterSet.setDecimalSeparator('.');
		parameterSet.setExponentialSeparator("e");
	}
	
	public static CSVImporterParameterSet generateFromFile(Map<String, File> allFiles, File file, List<String> header) {
		return new CSVParameterSetGenerator().generate(allFiles, file, header);
	}
	
	public CSVImporterParameterSet generate(Map<String, File> allFiles, File file, List<String> header) {
		URI uri = file.toURI();
		//header is either set or will be extracted by reading
		if (header != null) {
			// A given header is used as the sampled lines in place of reading the file.
			fileHeader = header;
		} else {
			// On a read failure the defaults are returned and no estimate is run.
			boolean readSuccess = readFileContent(file);
			if (!readSuccess) {
				return generateDefault(uri);
			}
		}
		
		return generateFromReadFile(uri);
	}
	
	/**
	 * Matches by object identity, not equals, so only the same File instance that is stored in the
	 * map is found; returns null when none matches.
	 */
	protected URI getURIOfOriginalFile(Map<String, File> allFiles, File tempFile) {
		Optional<Map.Entry<String, File>> optional = allFiles.entrySet().stream().filter(entry -> entry.getValue() == tempFile).findFirst();
		if (optional.isEmpty()) {
			return null;
		}
		return URI.create(optional.get().getKey());
	}
	
	protected CSVImporterParameterSet generateFromReadFile(URI uri) {
		CSVImporterParameterSet parameterSet = new CSVImporterParameterSet();
		
		setDefaultValues(parameterSet);
		
		// The order of these steps matters: the separator count skips headerLines, and the channel
		// count splits the line at index headerLines with columnSeparator.
		headerLines = findHeaderLines();
		parameterSet.setNumberOfHeaderLines(headerLines);
		
		columnSeparator = estimateColumnSeparator();
		parameterSet.setColumnSeparator(columnSeparator);
		
		int channelNumber = estimateNumberOfChannels();
		// A negative result means there is no data line or no separator, so one channel is
		// assumed.
		if (channelNumber < 0) {
			channelNumber = 1;
		}
		numberOfChannels = channelNumber;
		
		LinkedList<ChannelParameterSet> channelParameterSetList = new LinkedList<ChannelParameterSet>();
		for (int i=0; i<channelNumber; i++) {
			channelParameterSetList.add(ChannelParameterSetGenerator.createDefaultChannelParameterSet());
		}
		parameterSet.getSourceChannelParameters().put(uri, channelParameterSetList);
		
		estimateChannelNames(channelParameterSetList);
		
		return parameterSet;
	}

	private boolean readFileContent(File file) {
		ArrayList<String> contentOfFile = new ArrayList<>();
		try(
		BufferedReader reader = new BufferedReader(new FileReader(file));
		) {
			for (int i=0; i<READ_LINES; i++) {
				String str = reader.readLine();
				if (str == null) {
					break;
				}
				contentOfFile.add(str);
			}
		} catch (IOException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			// fileHeader keeps its old value when reading fails.
			return false;
		}
		fileHeader = contentOfFile;
		return true;
	}

	/**
	 * Returns the index of the last header-like line plus one, so any later header-like line, even
	 * a blank one, moves it down. For "t;v", "1;2", "3;4" the last header index is 0, so 1 is
	 * returned.
	 */
	private int findHeaderLines() {
		if (fileHeader == null) {
			logger.warn("read file before finding header lines");
			return 1;
		}
		int lastLineWithoutNumber = -1;
		for (int i=0; i < fileHeader.size(); i++) {
			String line = fileHeader.get(i);
			if (isProbablyHeaderLine(line)) {
				lastLineWithoutNumber = i;
			}
		}
		return lastLineWithoutNumber+1;
	}
	
	/**
	 * A line counts as data only when it has a digit and only digits and number or separator
	 * symbols. "1.5e-3;2" is data, while "time;v" or "--" is a header.
	 */
	protected boolean isProbablyHeaderLine(String line) {
		if (line.isEmpty()) {
			return true;}
		boolean containsDigits = false;
		boolean containsText = false;
		List<Character> allowedSymbolsInDataLine = List.of(',', '.', ';', '\t', '-', 'e', 'E', 'E', '+', ':', ' ');
		for (int j=0; j<line.length(); j++) {
			char c = line.charAt(j);
			if (c >= '0' && c <= '9') {
				containsDigits = true;
			} else if (!allowedSymbolsInDataLine.contains(c)) {
				containsText = true;
				break;
			}
		}
		return containsText || !containsDigits;
	}
	
	/**
	 * Priority is tab, then semicolon, then comma only if dots appear too, else ";". For "1.0,2.0"
	 * both counts are 1, so "," is chosen; "1,5" with no dot gives ";".
	 */
	private String estimateColumnSeparator() {
		if (fileHeader == null) {
			logger.warn("read file before finding column splitter");
			return ";";
		}
		if (headerLines < 0) {
			findHeaderLines();
		}
		int linesWithComma = 0;
		int linesWithDots = 0;
		int linesWithTabs = 0;
		int linesWithSemicolons = 0;
		for (int i=headerLines; i < fileHeader.size(); i++) {
			String line = fileHeader.get(i);
			if (line.contains(",")) {
				linesWithComma++;
			}
			if (line.contains(".")) {
				linesWithDots++;
			}
			if (line.contains(";")) {
				linesWithSemicolons++;
			}
			if (line.contains("\t")) {
				linesWithTabs++;
			}
		}
		if (linesWithTabs > 0) {
			return "\t";
		}
		if (linesWithSemicolons > 0) {
			return ";";
		}
		if (linesWithComma > 0 && linesWithDots > 0) {
			return ",";
		}
		return ";";
	}

	/**
	 * Counts the parts of the first line after the header lines; -1 when that line lies beyond the
	 * sampled lines.
	 */
	private int estimateNumberOfChannels() {
		int lineIndex = headerLines;
		if (fileHeader == null || columnSeparator == null || columnSeparator.isEmpty()) {
			return -1;
		} else if (lineIndex >= fileHeader.size()) {
			return -1;
		}
		// String.split takes a regular expression and drops trailing empty parts, so "1;2;" gives
		// 2.
		String[] lineParts = fileHeader.get(lineIndex).split(columnSeparator);
		return lineParts.length;
	}
	
	/**
	 * Names come from the first line, not the last header line, and are set only when its part
	 * count equals numberOfChannels.
	 */
	private void estimateChannelNames(List<ChannelParameterSet> listOfChannels) {
		if (fileHeader == null || fileHeader.isEmpty() || columnSeparator == null || columnSeparator.isEmpty()) {
			logger.warn("unexpected file header or column separator");
			return;
		}
		if (headerLines == 0) {
			logger.warn("no header lines, cannot set channel names");
			return;
		}
		String firstLine = fileHeader.get(0);
		String[] lineParts = firstLine.split(columnSeparator);
		if (lineParts.length != numberOfChannels) {
			logger.warn("the first line has a wrong number of elements: {}, expected: {}, text: {}", lineParts.length, numberOfChannels, firstLine);
			return;
		} else if (listOfChannels.size() != numberOfChannels) {
			logger.warn("the list of ChannelParameterSets has a wrong number of elements: {}, expected: {}", listOfChannels.size(), numberOfChannels);
			return;
		}
		for (int i=0; i<numberOfChannels; i++) {
			String channelName = lineParts[i];
			// A blank name gets a 1-based fallback, so a blank column at index 1 becomes
			// "channel_2".
			if (channelName.isBlank()) {
				channelName = "channel_"+(i+1);
				logger.warn("empty channel name in column {}, replace by {}", i, channelName);
			}
			listOfChannels.get(i).setName(channelName);
		}
	}

	public List<String> getFileHeader() {
		return fileHeader;
	}

	public void setFileHeader(List<String> fileHeader) {
		this.fileHeader = fileHeader;
	}

	public int getHeaderLines() {
		return headerLines;
	}

	/**
	 * generateFromReadFile recomputes headerLines and columnSeparator, so values set here are
	 * overwritten there.
	 */
	public void setHeaderLines(int headerLines) {
		this.headerLines = headerLines;
	}

	public String getColumnSeparator() {
		return columnSeparator;
	}

	public void setColumnSeparator(String columnSeparator) {
		this.columnSeparator = columnSeparator;
	}
	
	
	
}
