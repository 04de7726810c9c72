/*
 * Finds the file written by the log4j appender named "file" and exposes it for viewing, either as
 * its newest lines or as every regular file in its directory offered as a downloadable stream
 * resource. Each LogService wraps one log4j logger, the root logger by default. instance() shares
 * one lazily created root-logger instance. Failed lookups are logged and yield null, an empty list
 * or an empty stream instead of throwing.
 */
package de.selsavel.server.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.log4j.FileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogService {

	private static final Logger logger = LoggerFactory.getLogger(LogService.class);
	
	private static LogService instance;
	
	private org.apache.log4j.Logger log4JLogger;
	
	public LogService(org.apache.log4j.Logger logger) {
		this.log4JLogger = logger;
	}
	
	public LogService() {
		this(org.apache.log4j.Logger.getRootLogger());
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one shared instance.
	 */
	public static synchronized LogService instance() {
		
		if(instance != null) {
			return instance;
		}
		
		instance = new LogService(org.apache.log4j.Logger.getRootLogger());
		return instance;
	}
	
	private OnDemandFileDownloader.OnDemandStreamResource pathToResource(Path path) {
		return new OnDemandFileDownloader.OnDemandStreamResource() {
			
			private static final long serialVersionUID = 5556527660926194922L;

			@Override
			public InputStream getStream() {
					
				try {
					return path.toUri().toURL().openStream();
				} catch (IOException e) {
					logger.error("error opening log file",e);
					return null;
				}

			}
			
			@Override
			public String getFilename() {
				return path.toAbsolutePath().toString();
			}
		};
	}
	
	public Stream<OnDemandFileDownloader.OnDemandStreamResource> getAllLogResources(){
		
		Path logParentPath = getLogParentPath();

		if(logParentPath != null) {
			try {

				// Files.walk also descends into subdirectories. Sorting is by full path, and each
				// file becomes a resource that is opened only when its stream is requested.
				return Files.walk(logParentPath)
						.filter(path -> Files.isRegularFile(path))
						.sorted()
						.map(this::pathToResource);
			} catch (IOException e) {
				logger.error("could not walk log path <{}>",logParentPath,e);				
			}
		}

		return Stream.empty();
		
	}
	
	/**
	 * @return the directory containing the configured log4j log file, or null if unknown
	 */
	public Path getLogParentPath() {
		Path logPath = getLog4JLogPath();
		
		if(logPath == null) {
			return null;
		}
		return logPath.getParent();	
	}
	
	public List<String> getLogTail(int maxLines) {

		// The file read is the configured appender's own file; a null path short-circuits to an
		// empty list.
		Optional<File> lastModified = Optional.ofNullable(getLog4JLogPath()).map(Path::toFile);

		if (!lastModified.isPresent()){
			return Collections.emptyList();
		}

		List<String> result = new LinkedList<>();

		try (ReversedLinesFileReader reader = new ReversedLinesFileReader(lastModified.get())) {
			String line = "";
			// Lines come newest first. A maxLines of 0 or less yields an empty list, and a read
			// error keeps the lines gathered so far.
			for (int i = 0; (line = reader.readLine()) != null && i < maxLines; i++) {
				result.add(line);
			}
		} catch (IOException e) {
			logger.error("could not read logfile {}",lastModified.get(),e);
		}

		return result;
	}
	
	public final Path getLog4JLogPath() {
		try {			
			// If no appender has this name, the null dereference lands in the catch; if the
			// appender is not a FileAppender, the ClassCastException does. Either way the method
			// returns null.
			FileAppender appender = (FileAppender) log4JLogger.getAppender("file");
			return Paths.get(appender.getFile());
		}catch(Exception ex) {
			logger.error("could not get log4j log path",ex);
			return null;
		}
	}
	
}
