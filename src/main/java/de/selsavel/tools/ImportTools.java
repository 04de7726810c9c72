/*
 * Merges two ISO-8859-1 text files line by line and imports numeric measurement columns from CSV
 * data. main reads the two files named by its arguments and appends the second and third
 * tab-separated fields of each file2 line to the matching file1 line. It writes the result to
 * both.txt in the working directory. combine and readFirstLines are private variants that work on
 * given or fixed paths. The two importCSV methods are independent: one reads a semicolon-separated
 * file into a NanotimeDoubleArrayCollection, the other reads one number per line from a stream
 * into a double array.
 */
package de.selsavel.tools;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.NanotimeDoubleArrayCollection;
import de.selsavel.type.PropertyValue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportTools {
	
	private static Logger logger = LoggerFactory.getLogger(ImportTools.class);
	
	@SuppressWarnings("unused")
	private static void readFirstLines() {
		logger.debug(String.valueOf(FileSystems.getDefault().getPath("file1.txt")));

		List<String> file1;
		List<String> file2;
		try {
			file1 = Files.readAllLines(FileSystems.getDefault().getPath("file1.txt"), Charset.forName("ISO-8859-1"));
			logger.debug("Datei 1 eingelesen");
			file2 = Files.readAllLines(FileSystems.getDefault().getPath("file2.txt"), Charset.forName("ISO-8859-1"));
			logger.debug("Datei 2 eingelesen");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		logger.debug("Dateien eingelesen");
		if (file1.size() != file2.size()) {
			logger.error("Dateien haben nicht dieselbe Zeilenanzahl");
		}
		
		int lines = 10;
		if (file1.size() < lines) {
			lines = file1.size();
		}
		if (file2.size() < lines) {
			lines = file2.size();
		}
		
		logger.debug("File 1:");
		for (int i = 0; i < lines; i++) {
			logger.debug(file1.get(i));
		}
		
		logger.debug("File 2:");
		for (int i = 0; i < lines; i++) {
			logger.debug(file2.get(i));
		}
	}
	
	@SuppressWarnings("unused")
	private static void combine(Path path1, Path path2, int nthLine) {
		logger.debug(String.valueOf(FileSystems.getDefault().getPath("file1.txt")));

		List<String> file1;
		List<String> file2;
		try {
			file1 = Files.readAllLines(path1, Charset.forName("ISO-8859-1"));
			logger.debug("Datei 1 eingelesen");
			file2 = Files.readAllLines(path2, Charset.forName("ISO-8859-1"));
			logger.debug("Datei 2 eingelesen");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		logger.debug("Dateien eingelesen");
		if (file1.size() != file2.size()) {
			logger.error("Dateien haben nicht dieselbe Zeilenanzahl");
		}
		
		FileWriter fw;
		try {
			fw = new FileWriter(new File("both.txt"));
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		
		String nl = System.getProperty("line.separator");

		try {
			for (int i = 0; i < file1.size(); i+=nthLine) {
				
				String str1 = file1.get(i);
				// Ensures a tab separates the file1 text from the field appended after it.
				if (!str1.endsWith("\t")) {
					str1 += "\t";
				}
				
				// A line missing from the shorter second file counts as empty.
				String str2 = i < file2.size() ? file2.get(i) : "";
				// split without a limit drops trailing empty fields, so "a\tK1x\t" counts as two
				// parts and takes the else branch. With exactly three parts the middle one is
				// appended: "a\tK1x\tb" yields str1 + "IMP_K1x".
				String[] parts = str2.split("\t");
				if (parts.length == 3) {
					if (parts[1].startsWith("K1")) {
						fw.write(str1 + "IMP_" + parts[1] + nl);
					} else {
						fw.write(str1 + parts[1] + nl);
					}
				} else {
					logger.debug(str1 + " + " + str2);
					fw.write(str1 + nl);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Expects the paths of file1 and file2 as args[0] and args[1]. The whole output is kept in
	 * memory and written in one go at the end, again as ISO-8859-1, to both.txt in the working
	 * directory.
	 */
	public static void main(String[] args) {
		List<String> file1;
		List<String> file2;
		try {
			file1 = Files.readAllLines(Paths.get(args[0]), Charset.forName("ISO-8859-1"));
			System.out.println("Datei 1 eingelesen");
			file2 = Files.readAllLines(Paths.get(args[1]), Charset.forName("ISO-8859-1"));
			System.out.println("Datei 2 eingelesen");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Dateien eingelesen");
		List<String> output = new LinkedList<>();
		if (file1.size() != file2.size()) {
			System.err.println("Dateien haben nicht dieselbe Zeilenanzahl");
		}
		
		// Iterates over file1; where file2 has no line left, the line of file1 is kept as it is.
		for (int i = 0; i < file1.size(); i++) {
			String str2 = i < file2.size() ? file2.get(i) : "";
			// The -1 limit keeps trailing empty fields, so "a\tK1x\t" has three parts and appends
			// an empty third field. Example: file1 line " v " with file2 line "a\tK1x\tb" becomes
			// "v\tIMP_K1x\tIMP_b". Fields after the third are ignored.
			String[] parts = str2.split("\t", -1);
			if (parts.length >= 3) {
				if (parts[1].startsWith("K1")) {
					output.add(file1.get(i).trim() + "\tIMP_" + parts[1] + "\tIMP_" +  parts[2]);
				} else {
					output.add(file1.get(i).trim() + "\t" + parts[1] +  "\t" + parts[2]);
				}
			} else {
				System.out.println(file1.get(i) + " + " + str2);
				output.add(file1.get(i));
			}
			// Progress is printed at index 0 and every 100000 lines after it.
			if (i % 100000 == 0) {
				System.out.println(i + " / " + file1.size());
			}
		}
		
		try {
			Files.write(Paths.get("both.txt"), output, Charset.forName("ISO-8859-1"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param fileName the name of the file
	 * @param columnIndex the index of the wished column, starting with 0
	 * @param propertyValue the property of the measurement
	 * @param sampleRate info is needed at import time, because only values (and no time) will be read here
	 * @param scalingFactor the given factor for each value
	 * @param headerLines the number of leading lines to skip
	 * @return a {@link DataCollection2D} with all values from file to the wished column
	 * @throws IOException
	 */
	public static DataCollection2D<Long, Double> importCSV(String fileName, int columnIndex, PropertyValue propertyValue, double sampleRate, double scalingFactor, int headerLines) throws IOException {
	
		// Lines are read as ISO-8859-1 and split on semicolons. headerLines must lie between 0 and
		// the line count; a larger value makes size negative, and the array allocation throws
		// NegativeArraySizeException.
		List<String> lines = Files.readAllLines(FileSystems.getDefault().getPath(fileName), Charset.forName("ISO-8859-1"));
		int size = lines.size() - headerLines;
		double[] values = new double[size];
		
		for(int i = 0 ; i< size; i++){
			final String line = lines.get(i+headerLines);
			final String[] tokens = line.split(";");
			if(tokens.length <=columnIndex){
				logger.warn("ignore line with too less columns: {}",line);
				//urgly, but we lose index positions, when appending to list.
				continue;
			}
			// A non-numeric value is skipped like a short line and leaves 0.0 at index i, so every
			// value keeps the position of its line after the header.
			try{
				values[i] = scalingFactor * Double.parseDouble(tokens[columnIndex]);
			}catch(NumberFormatException e){
				logger.warn("ignore line with non-double value: {}",line);
			}
		}
		
		final NanotimeDoubleArrayCollection coll = new NanotimeDoubleArrayCollection(values);
		// The label is one-based: columnIndex 0 becomes "column 1". The timestamp is the import
		// time, since the file carries none.
		coll.setMetaData(new SignalMetaData(propertyValue, "column "+(columnIndex + 1), new Date(), sampleRate));
		
		return coll;
	}
	
	/**
	 * @param inputStream the stream of the file
	 * @param scalingFactor the given factor for each value
	 * @return a double array with all values
	 * @throws IOException
	 */
	public static double[] importCSV(InputStream inputStream, double scalingFactor) throws IOException{
		// Each byte is cast directly to a char, so only single-byte text such as ASCII digits is
		// read correctly. Until one line parses, unparseable lines count as header and are
		// dropped; after that each bad line, including an empty one, becomes NaN. A \r before \n
		// is tolerated because Double.parseDouble ignores surrounding whitespace.
		boolean headerReady = false;
		int i;
		char c;
		StringBuilder number = new StringBuilder();
		final ArrayList<Double> values = new ArrayList<>();
		while((i = inputStream.read()) != -1){
			c = (char) i;
			if(c == '\n'){
				try{
					values.add(scalingFactor * Double.parseDouble(number.toString()));
					headerReady = true;
				}catch(NumberFormatException e){
					if(!headerReady){
						logger.warn("The following line could not be parsed to a double number, so it was interpreted as header line: {}", number);
					}else{
						values.add(Double.NaN);
						logger.warn("The following line could not be parsed to a double number, so it was replaced by NaN: {}", number);
					}
				}
				number = new StringBuilder();
			}else{
				number.append(c);
			}
		}
		
		// Handles a last line without a trailing newline; here a parse failure adds NaN even when
		// no line has parsed before.
		if(!number.toString().isEmpty()){
			try{
				values.add(scalingFactor * Double.parseDouble(number.toString()));
			}catch(NumberFormatException e){
				values.add(Double.NaN);
				logger.warn("The last line could not be parsed to a double number, so will be ignored: {}", number);
			}
		}
		
		// Unboxes into a primitive array; scalingFactor was already applied to each value.
		double[] result = new double[values.size()];
		for(i = 0; i< values.size(); i++){
			result[i] = values.get(i);
		}
		return result;		
	}

}
