/*
 * Imports recorded signal data from one URL, or several URLs merged into one, and stores it
 * through a JPA accessor. A parser is picked lazily by guessParser: for each charset in
 * tryCharSets it tries a VM-format parser, then a Delphin export parser, and keeps the first whose
 * checkFormat returns OK. getMeta and the save methods depend on that shared parser field. The
 * save methods read one channel at a time with parser.readData followed by parser.collect. They
 * report FAIL or OK to the registered save listeners. This importer is itself a progress listener,
 * so accessor callbacks are passed on to those listeners.
 */
package de.selsavel.server.data.dataimport;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.OpProgressListener;
import de.selsavel.server.data.mass.jpa.JpaMassAccessor;
import de.selsavel.server.data.mass.jpa.dao.AbstractDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.importer.ProgressAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

public class UrlImporter implements OpProgressListener {
	
	/**
	 * guessParser tries these in this order, so a file that parses as UTF-8 is never decoded as
	 * ISO-8859-1.
	 */
	public final Charset[] tryCharSets = new Charset[] {StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1, StandardCharsets.US_ASCII};

    public enum FormatResult {
    	READ_ERROR,
    	NOT_ENOUGH_CONTENT,
    	WRONG_FORMAT,
    	OK
    }
   
    public enum Format {
    	VM_WITH_HEADER,
    	VM_RAW_HEADER,
    	ACC_ONLY,
    	DELPHIN
    }
 	

    protected Logger logger = LoggerFactory.getLogger(getClass().getName());
    
    private final URL url;
    private final String localId;
    /**
     * Set by guessParser, setParser or createFreestyle; the save methods call it directly, so a
     * parser must be chosen before saving.
     */
    private AbstractRawDataParser parser;
    
    /**
     * Receive the OK/FAIL outcomes and the rescaled progress of every save path.
     */
    private final List<OpProgressListener> saveListeners = new ArrayList<>();


	public UrlImporter(String localId, URL url, long expectedSize) {
		this.localId = localId;
		this.url = url;
	}
	
	public UrlImporter(String localId, URL url) {
		this.localId = localId;
		this.url = url;
	}
	
	public UrlImporter(String localId, URL [] urls) {
		this.localId = localId;
		// mergeFiles returns null for a null or empty array, an unrecognized file or mismatched
		// formats, and url is then null.
		this.url = mergeFiles(urls);
	}
   
	public UrlImporter(URL url, long expectedSize) {
		this.url = url;
		// Without a caller-supplied id, a random UUID serves as local id.
		this.localId = UUID.randomUUID().toString();
	}
	
	public UrlImporter(URL url) {
		this.url = url;
		this.localId = UUID.randomUUID().toString();
	}

	/**
	 * returns the meta data as a result of the URL import.
	 */
	public RecordingMetaData getMeta() {
		// Guessing happens only while no parser is set, so one chosen via setParser or
		// createFreestyle is kept.
		if (parser == null) {
			parser = guessParser();
		}
		// Null when no parser accepted the content under any charset.
		if (parser == null) {
			return null;
		}
		// DefaultChannelMapper::map gives each built channel its channel URL.
		return parser.getMeta(localId, DefaultChannelMapper::map);
	}
	
	public AbstractRawDataParser guessParser() {
		for (Charset cs : tryCharSets) {
			// Once a charset produced a parser, later charsets are skipped; on entry this also
			// returns an already-set parser without opening the URL.
			if (parser != null) {
				return parser;
			}
			// Each candidate reads the URL again with the current charset; the VM format is
			// checked before the Delphin export format.
			AbstractRawDataParser p = new VmFormatParser(url, cs);
	 		if (p.checkFormat() == FormatResult.OK) {
	 			parser = p;
	 		} else {
	 			p = new DelphinExportFormatParser(url, cs);
	 	 		if (p.checkFormat() == FormatResult.OK) {
	 	 			parser = p;
	 	 		}
	 		}
	 	}
		return parser;
	}
	
	public Format guessFormat() {
		AbstractRawDataParser p = guessParser();
		// Null when no parser matches.
		return p != null ? p.f : null;
	}
	
	
	public Format getFormat() {
		// Unlike guessFormat this never triggers guessing, so it stays null until a parser is set.
		return parser != null ? parser.f : null;
	}
	
    enum SaveResult {
    	FAIL, OK
    }
    
    /**
     * Adds the metadata as a new recording to an existing project and imports each channel's
     * samples inside one accessor transaction.
     */
    public void appendToProject(CustomerManager realm, CustomerProject project, RecordingMetaData rmd, AssetEntity recAsset) {
    	
    	
    	if (localId == null || realm == null) {
    		logger.error("Error apending to project: no localid or realm!");
    		notifySaveListeners(SaveResult.FAIL);
    		return;
    	}
    	
        if (rmd == null) {
        	logger.error("Error apending to project: no meta data!");
        	notifySaveListeners(SaveResult.FAIL);
    		return;
    	}

        JpaMassAccessor accessor = JpaMassAccessor.getAccessor(realm);
   	 	// A read-only realm raises an exception instead of notifying the save listeners.
   	 	if (accessor.isReadOnly())
   	 		throw new IllegalStateException("Accessor " + accessor.getRealm() + " is read-only for " + Subjects.getSubject().getPrincipal());
   	 	
	 	// in entity cache
	 	CustomerProject mergedProject = accessor.merge(project);
	 	// The recording entity is built outside the transaction and merged again inside it, so the
	 	// transaction works on its own managed instance.
	 	RecordingMetaDataEntity rmdEntity = RecordingMetaDataEntity.from(rmd, accessor.merge(recAsset));
	 	
	 	accessor.inTransaction(acc -> {
	 		CustomerManager managedRealm = acc.merge(realm);
		 	RecordingMetaDataEntity managedRmdEntity = acc.merge(rmdEntity);
	    	mergedProject.addRecordingMeta(managedRmdEntity);
	    	// i is the channel's position in rmd.getChannels() and is passed to the parser as
	    	// channel number; it is incremented before the skip check, so skipped channels still
	    	// take up an index.
	    	int i = -1;
	    	for (SignalMetaData meta : rmd.getChannels()) {
	    		i++;
	    		// Channels without a sensor property, and the parser's timestamp column, are not
	    		// imported.
	    		if (meta.getSensorProperty(false) == null || i == parser.getTimestampColumn()) {
	    			continue;
	    		}
	        	try {
	        		importTrack(acc, managedRmdEntity, meta, i);
	        	} catch (IOException e) {
	        		// A failing channel is reported, and the loop then goes on with the next
	        		// channel.
	        		logger.error("Error appending to project: error importing data", e);
	        		notifySaveListeners(SaveResult.FAIL);
	        	}
	        }
	 	});
	 	
	 	notifySaveListeners(SaveResult.OK);
    }
    
    
    public Optional<CustomerProject> saveToDb(CustomerManager realm, RecordingMetaData rmd, AssetEntity asset) {
    	return saveToDb(realm, rmd, asset, (OpProgressListener)null);
    }
    
    public Optional<CustomerProject> saveToDb(CustomerManager realm, RecordingMetaData rmd, AssetEntity asset, OpProgressListener progress) {
    	
    	Objects.requireNonNull(asset);
    	// The owner is the current user; without one, nothing is saved and the save listeners are
    	// not notified.
    	SelsavelUser owner = AbstractDAO.with(UserDAO.class, dao -> dao.getCurrentUser());
    	if (owner == null) {
    		logger.error("create project failed: not authenticated!");
    		return Optional.empty();
    	}
    	return saveAsNewProject(realm, rmd, asset, owner, progress);
    }
    
    
    public Optional<CustomerProject> saveToDb(CustomerManager realm, RecordingMetaData rmd, AssetEntity asset, SelsavelUser owner) {
    	return saveAsNewProject(realm, rmd, asset, owner, null);
    }
    
    
    public Optional<CustomerProject> saveAsNewProject(CustomerManager realm, RecordingMetaData rmd, AssetEntity recAsset, SelsavelUser owner, OpProgressListener progress) {
		Objects.requireNonNull(recAsset);
		if (localId == null || realm == null) {
			logger.error("no localid or realm!");
    		notifySaveListeners(SaveResult.FAIL);
    		return Optional.empty();
    	}
    	
        if (rmd == null) {
        	logger.error("no meta data!");
        	notifySaveListeners(SaveResult.FAIL);
    		return Optional.empty();
    	}
        
        JpaMassAccessor accessor = JpaMassAccessor.getAccessor(realm);
        
        // The accessor calls the lambda with each channel's metadata and index; an IOException is
        // logged and null is returned for that channel.
        Optional<CustomerProject> optProject = accessor.saveRecording(rmd, owner, recAsset, parser.getTimestampColumn(), (smd, i) -> {
        	try {
        		parser.readData(smd, i);
        		return parser.collect();
        	} catch (IOException e) {
        		logger.error("Error saving as new project: error importing data", e);
        		return null;
        	}
        }, new ProgressAdapter() {
        	// Accessor progress reaches the caller's listener unchanged, and only if one was
        	// given.
        	@Override
        	public void opProgress(float p, String message) {
        		if (progress != null) {
        			progress.opProgress(p, message);
        		}
        	}
        });
        
        if (optProject.isPresent()) {
        	notifySaveListeners(SaveResult.OK);
        } else {
        	notifySaveListeners(SaveResult.FAIL);
        }
        return optProject;
    }
    
    public Optional<RecordingMetaDataEntity> saveToExistingProject(RecordingMetaData rmd, AssetEntity recAsset, CustomerProject project, OpProgressListener progress) {
    	
    	if (localId == null) {
    		logger.error("no localid or realm!");
    		notifySaveListeners(SaveResult.FAIL);
    		// Failures come back as a recording entity whose description holds the error text, not
    		// as an empty Optional.
    		return Optional.of(createErrorMessageMeta("There was no LocalID or Realm."));
    	}
    	
        if (rmd == null) {
        	logger.error("no meta data!");
        	notifySaveListeners(SaveResult.FAIL);
    		return Optional.of(createErrorMessageMeta("There was no meta data found for this recording."
    				+ "A possible cause could be, that the importer was unable to guess the metadata for your recording data."));
    	}
        
        // The realm comes from the project, so project must not be null.
        JpaMassAccessor accessor = JpaMassAccessor.getAccessor(project.getRealm());
   	 	
        Optional<RecordingMetaDataEntity> optRec = accessor.saveRecordingToProject(rmd, project, 
        		recAsset, parser.getTimestampColumn(), (smd, i) -> {
			try {
				parser.readData(smd, i);
				return parser.collect();
			} catch (IOException e) {
				logger.error("Error appending to project: error importing data", e);
				return null;
			}
		}, new ProgressAdapter() {
        	@Override
        	public void opProgress(float p, String message) {
        		if (progress != null) {
        			progress.opProgress(p, message);
        		}
        	}
        });
        
        if (optRec.isPresent()) {
        	notifySaveListeners(SaveResult.OK);
        } else {
        	notifySaveListeners(SaveResult.FAIL);
        }
        
        return optRec;
    }
    
    private RecordingMetaDataEntity createErrorMessageMeta(String errorMsg) {
    	RecordingMetaDataEntity rmd = new RecordingMetaDataEntity();
    	rmd.setDescription(errorMsg);
		return rmd;
	}

	/**
	 * Every listener gets the result, in registration order.
	 */
	private void notifySaveListeners(SaveResult result) {
    	for (OpProgressListener l : saveListeners) {
    		if (result == SaveResult.FAIL) {
    			l.opFailed();
    		} else if (result == SaveResult.OK) {
    			l.opSucceeded();
    		}
    	}
    }
    
    private void importTrack(JpaMassAccessor acc, RecordingMetaDataEntity rmd, SignalMetaData smd, int channelNr) throws IOException {
    	parser.readData(smd, channelNr);
    	// Passing this importer as listener routes the accessor's success, failure and progress
    	// callbacks through opFailed, opSucceeded and opProgress to the save listeners.
    	if (!acc.appendRawValues(rmd, parser.collect(), this)) {
    		notifySaveListeners(SaveResult.FAIL);
    	}
    }

    public void addSaveListener(OpProgressListener l) {
    	saveListeners.add(l);
    }
    
	@Override
	public void opFailed() {
		notifySaveListeners(SaveResult.FAIL);
	}



	@Override
	public void opSucceeded() {
		notifySaveListeners(SaveResult.OK);
	}


	@Override
	public void opProgress(float p, String message) {
		// Maps accessor progress into the upper half of the range: p = 0 gives 0.5, p = 0.4 gives
		// 0.7 and p = 1 gives 1.0.
		notifySaveProgress((float) (0.5 + p / 2.0f), message);
	}
	
	private void notifySaveProgress(float p, String message) {
		for (OpProgressListener l : saveListeners) {
			l.opProgress(p, message);
		}
	}
	
	public  AbstractRawDataParser getParser() {
		return parser;
	}
	
	public FreestyleParser createFreestyle() {
		// A freestyle parser always reads UTF-8 and replaces any guessed parser, so a later
		// getMeta does not guess again.
		parser = new FreestyleParser(url, StandardCharsets.UTF_8, null);
		parser.checkFormat();
		return (FreestyleParser) parser;
	}
	
	public void setParser(AbstractRawDataParser parser) {
		this.parser = parser;
		// checkFormat runs here before the parser is used, and its result is discarded.
		parser.checkFormat();
	}
	
	/**
	 * Builds one tab-separated file from several inputs by joining line k of every file into line
	 * k of the result.
	 */
	private URL mergeFiles(URL [] urls) {
		if (urls == null) {
			logger.error("error importing data: need at least one URL");
			return null;
		}
		int numFiles = urls.length;
		if(numFiles==0) {
			logger.error("error importing data: need at least one URL");
			return null;
		}
		if(numFiles==1) {
			// A single URL is used as is, without copying.
			return urls[0];
		}
		Charset [] charsets = new Charset[numFiles];
		Format [] formats = new Format[numFiles];
		for(int i= 0; i<numFiles; i++) {
			// Each file gets its own importer, so its format and charset are detected
			// independently.
			UrlImporter imp = new UrlImporter(urls[i]);
			imp.getMeta();
			formats[i] =imp.getFormat();
			if (imp.getParser() == null) {
				logger.error("error importing data: format of file not recognized");
				return null;
			}
			// The parser is cast to TextParser to get the charset that decodes that file below.
			charsets[i]=((TextParser)imp.getParser()).getCharset();
		}
		// Every file must have the first file's format.
		for(int i = 1;i<formats.length;i++ ) {
			if(formats[i]!=formats[0]) {
				logger.error("error importing data: files have different formats");
				return null;
			}
		}

		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader [] bufferedReaders = new BufferedReader [numFiles];
			for(int i = 0; i<urls.length;i++) {
				bufferedReaders[i] = new BufferedReader(new InputStreamReader(urls[i].openStream(), charsets[i]));
			}
			String line;
			// The first file sets the line count; a shorter other file contributes empty lines.
			while ((line = bufferedReaders[0].readLine()) != null) {
				sb.append(line.trim());
				for(int i =1; i<urls.length;i++) {
					sb.append("\t");
					line = bufferedReaders[i].readLine();
					if (line == null) {
						line = "";
					}

					// For VM formats, the first tab segment of each later file is dropped, so only
					// the first file keeps its time column: "t\tb\tc" becomes "b\tc".
					if(formats[0]==Format.VM_WITH_HEADER || formats[0]==Format.VM_RAW_HEADER) {
						// Limit -1 keeps trailing empty fields, so the column counts stay aligned.
						String[] segments = line.split("\\t",-1);

						StringBuilder sbLine = new StringBuilder();
						for(int j=1;j<segments.length;j++) { //start by 1 is correct because by imported files a time stamp column is added
							sbLine.append(segments[j]);
							sbLine.append(j==segments.length-1?"":"\t");
						}
						line = sbLine.toString();
					}
					sb.append(line); 
				}
				sb.append("\n");
			}
			for(int i =0; i<urls.length;i++) {
				bufferedReaders[i].close();
			}
			// The merged text goes into a temp file that is deleted on JVM exit; its file URL
			// becomes this importer's source.
			File tempFile = File.createTempFile("tmp_csv", null);
			tempFile.deleteOnExit();


			try (FileWriter myWriter = new FileWriter(tempFile)) {
				myWriter.write(sb.toString());

			} catch (IOException e) {
				logger.error("error importing data", e);

			}

			return tempFile.toURI().toURL();

		}catch(IOException e) {
			logger.error("error importing data", e);
			return null;
		}
	}


}
