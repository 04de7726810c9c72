/*
 * Shows a modal upload window where the user names a recording, picks a file and follows upload
 * progress, with receiveUpload writing the bytes to a uniquely named file under an "uploads"
 * folder. While bytes arrive, a progress listener tries to read metadata from the partly written
 * file to show a channel count. After a successful upload, processUpload opens a second window for
 * header lines, sampling rate and start time, with a preview grid built by fillPreviewTables and
 * getPreviewColumnHeader. Saving runs the import on the controller's executor, sends progress and
 * notifications back through UI.access, and passes the result to the consumer given to
 * setDoneConsumer. show must run first, since it creates the widgets that the listeners and the
 * save task use.
 */
package de.selsavel.server.uielements.dialogs;

import com.jain.addon.component.upload.JProgressIndicator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.SpringContext;
import de.selsavel.server.communication.GlobalMessage;
import de.selsavel.server.data.dataimport.FreestyleParser;
import de.selsavel.server.data.dataimport.TextParser;
import de.selsavel.server.data.dataimport.UrlImporter;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.events.Events;
import de.selsavel.server.importer.ProgressAdapter;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.PropertyScalingFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.viritin.layouts.MHorizontalLayout;

import security.SubjectDependentCallable;

import tools.UiTools;

/**
 * Serves as the Upload.Receiver of its own upload component, so upFile is set by receiveUpload and
 * then read by the listeners and processUpload.
 */
public class LoadFileDialog extends AbstractPerspectiveComponent implements Upload.Receiver {
	
	private static final Logger logger = LoggerFactory.getLogger(LoadFileDialog.class);
	private static final long serialVersionUID = -4502338283577010007L;

	private Upload uploadRecording;
	private JProgressIndicator progressUpload;
	private JProgressIndicator progressProcess;
	private Label progressText;
	
	
	/**
	 * Target file of the current upload: cleared on the start and failure events and set by
	 * receiveUpload, so processUpload throws IllegalStateException if a success event arrives
	 * without it.
	 */
	private File upFile;
	/**
	 * Metadata of the file being configured. It is replaced whenever the header count changes and
	 * is read by the preview code and the save task, so it must be set before fillPreviewTables
	 * runs.
	 */
	RecordingMetaData recordingMeta = null;
	private Grid<List<String>> gridValues;
	
	private TextField tRecordingName;
	private TextArea taRecordingDescr;

	private final UserInteractionController uiController;
	
	/**
	 * Compact ISO format used only for the default recording name.
	 */
	private DateTimeFormatter dfFormat = ISODateTimeFormat.basicDateTime();

	private Window window;

	/**
	 * Optional callback; done() skips it when it was never set.
	 */
	private Consumer<Optional<RecordingMetaDataEntity>> doneConsumer;

	/**
	 * Looked up from the Spring context when the dialog is built; used only to add asset names to
	 * preview column captions.
	 */
	private final AssetEntityTreeService treeService = SpringContext.getBean(AssetEntityTreeService.class);
	
	public enum LoadResult { SUCCESS, FAIL }
	
	public LoadFileDialog(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent);
		this.uiController = uiController;
	}
	
	/**
	 * Builds the upload form, opens it as a modal window on the parent UI and returns this so
	 * calls can be chained.
	 */
	public AbstractPerspectiveComponent show() {
		// recording upload
		uploadRecording = new Upload("Vibromatrix-Datei zum Upload auswählen", this);
		uploadRecording.setButtonCaption("Wählen");
		uploadRecording.setStyleName("small");
		uploadRecording.setWidth("250px");
		progressUpload = new JProgressIndicator();
		progressProcess = new JProgressIndicator();
		
		progressText = new Label();
		
		// load listener
		uploadRecording.addSucceededListener(ev -> { 
	    	processUpload();
	    });

		uploadRecording.addStartedListener(ev -> { 
	    	upFile = null;
	    });
	    	
	    
		uploadRecording.addFailedListener(ev -> {
			upFile = null;
	    });
		
		uploadRecording.addProgressListener(new Upload.ProgressListener() {
			private static final long serialVersionUID = 5820238086402331191L;
			//only initially import temp file for preview
			private transient RecordingMetaData rmd;
			// A preview read that returns no metadata switches guessing off for the rest of the
			// upload. A read that throws IOException leaves it on, so the next progress event
			// tries again.
			boolean guessFormat = true;
	        public void updateProgress(long readBytes, long contentLength) {
	        	// Fraction of bytes received, e.g. 250000 of 1000000 gives 0.25.
	        	progressUpload.setValue((float) ((double) readBytes / contentLength));
	        	String text = readBytes + " / "+contentLength + " b.";
	        	// Above one million bytes the text switches to truncated megabytes, e.g. 2500000
	        	// of 7900000 shows "2 / 7 Mb;".
	        	if (contentLength > 1000000) text = (long) (readBytes/1e6) + " / "+ (long)(contentLength/1e6)+" Mb;";
	        	if(upFile != null && rmd == null && guessFormat) {
	        		try {
						// Reads the file that is still being written, passing the announced total
						// length as its size.
						UrlImporter previewImport = new UrlImporter(upFile.toURI().toURL(), contentLength);
						rmd = previewImport.getMeta();
						if(readBytes > 100000 || rmd == null) guessFormat = false;
					} catch (IOException e) {
						logger.error("error reading temp file",e);
					}
	        	}
	        	if(rmd != null) {
	        		text += " "+ rmd.getChannels().size()+" channels.";
	        	}
	        	progressText.setValue(text);
	        }
	    });
		
		tRecordingName = new TextField("upload.project.name");
		tRecordingName.setId("textfield.projectname");
		tRecordingName.setWidth(100, Sizeable.Unit.PERCENTAGE);
		tRecordingName.setValue("P_"+dfFormat.print(new DateTime()));
		taRecordingDescr = new TextArea("upload.project.description");
		taRecordingDescr.setWidth(100, Sizeable.Unit.PERCENTAGE);
		FormLayout fl = new FormLayout();
		fl.setMargin(false);
		fl.addComponents(tRecordingName, taRecordingDescr, uploadRecording, progressUpload, progressProcess, progressText);
		
		window = new Window(parent.title("dialog.importfile"));
		window.setId("window.importfile");
		window.setWidth(80, Sizeable.Unit.PERCENTAGE);
		window.setHeight(80,Sizeable.Unit.PERCENTAGE);
		window.setModal(true);
		window.setContent(new Panel(fl));
		window.center();
		parent.getUI().addWindow(window);
		return this;
	}

	@Override
	public OutputStream receiveUpload(String filename, String mimeType) {
		logger.info("receive upload: {}",filename);
	    FileOutputStream fos = null;
	    File upPath = new File("uploads");
	    if(!upPath.exists() || !upPath.isDirectory()) upPath.mkdirs();
		// keep only the plain file name so the upload stays inside the upload folder
		upFile = new File("uploads/" + UUID.randomUUID() + "_" + (filename == null ? null : new File(filename).getName()));
	    try {
	        fos = new FileOutputStream(upFile);
	    } catch (final java.io.FileNotFoundException e) {
	        logger.error("temp file not created!",e);
	        return null;
	    }
	    return fos; // Return the output stream to write to
	}
	
	/**
	 * Runs after a successful upload. It opens the file with a fresh UUID as importer id and
	 * builds the configuration window. An IOException is only logged, so no window appears.
	 */
	private void processUpload() {
		if(upFile == null) throw new IllegalStateException();
		try {
			UrlImporter rimp = new UrlImporter(UUID.randomUUID().toString(), upFile.toURI().toURL(), upFile.length());
			
			Window recConfigWindow = new Window("upload.configure.caption");
			recConfigWindow.setId("window.configureimport");
			recConfigWindow.setWidth("800px");
			recConfigWindow.setHeight(800,Sizeable.Unit.PIXELS);
			
			TextField tfHeaders = new TextField("upload.configure.headerlines");
			tfHeaders.setId("textfield.headerlines");
			tfHeaders.setSizeUndefined();
			TextField tfSamplingRate = new TextField("upload.configure.samplingrate");
			tfSamplingRate.setId("textfield.samplerate");
			TextField tfDateTime = new TextField("upload.configure.datetime");
			tfDateTime.setId("textfield.datetime");
			gridValues = new Grid<List<String>>();
			gridValues.setWidth(100, Sizeable.Unit.PERCENTAGE);

			// Defaults that apply only when the importer recognises no format.
			tfSamplingRate.setValue("48000");
			tfDateTime.setValue(ISODateTimeFormat.dateTime().print(new DateTime()));
			
			if(rimp.getMeta() != null) {
				recordingMeta = rimp.getMeta();
				tfHeaders.setEnabled(false);
				// For a recognised format, rate and start time come from the first channel, so the
				// metadata needs at least one channel.
				tfSamplingRate.setValue(Double.toString(rimp.getMeta().getChannels().get(0).getSampleRate()));
				tfDateTime.setValue(ISODateTimeFormat.dateTime().print(new DateTime(rimp.getMeta().getChannels().get(0).getDateKey())));
			} else {
			
				FreestyleParser fsp = rimp.createFreestyle();
				
				recordingMeta = rimp.getMeta();
				
				// Only for freestyle parsing: each valid header count re-parses the file,
				// refreshes recordingMeta and rebuilds the preview, while non-numeric input is
				// ignored.
				tfHeaders.addValueChangeListener(lis ->{
					try {
						int h = Integer.parseInt(tfHeaders.getValue());
						fsp.setHeaders(h);
						recordingMeta = rimp.getMeta();
						fillPreviewTables(rimp);							
					} catch (NumberFormatException e) {
					}
				});
			}

			fillPreviewTables(rimp);
			// In the freestyle case this fires the listener above, so headers are set to 0 and the
			// preview is built a second time; for a recognised format the disabled field just
			// shows 0.
			tfHeaders.setValue("0");
			
			MHorizontalLayout headerLayout = new MHorizontalLayout(tfHeaders, tfSamplingRate, tfDateTime).withFullWidth();
			Panel pHeaders = new Panel(headerLayout);
			pHeaders.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
			VerticalLayout vLayoutPreview = new VerticalLayout();
			
			vLayoutPreview.addComponentsAndExpand(gridValues);
			Panel pPreview = new Panel(vLayoutPreview);
			pPreview.setSizeFull();
			
			Button btnSave = new Button("upload.configure.button.save");
			btnSave.setId("button.startimport");
			// Closes the configuration window and disables this component before the import is
			// submitted. The task runs off the UI thread, so every UI change inside it goes
			// through UI.access.
			btnSave.addClickListener(event -> {
				recConfigWindow.close();
				progressProcess.reset();
				progressText.setValue("Processing...");
				setEnabled(false);
				uiController.getExecutorService().submit(new SubjectDependentCallable(() -> {							
					recordingMeta.setName(tRecordingName.getValue());
					recordingMeta.setDescription(taRecordingDescr.getValue());

					// These parse errors happen inside the callable, so a malformed date or rate
					// is reported through a notification and the dialog is enabled again.
					try {
						// NumberFormatException from parseDouble is a subclass of
						// IllegalArgumentException, so a bad rate and a bad date end in the same
						// catch.
						rimp.getParser().setDatetime(DateTime.parse(tfDateTime.getValue()).toDate());
						rimp.getParser().setSamplingRate(Double.parseDouble(tfSamplingRate.getValue()));
					} catch (IllegalArgumentException e) {
						logger.error("invalid date or sampling rate", e);
						parent.getUI().access(() -> {
							setEnabled(true);
							Notification.show("project.new.failed", Notification.Type.ERROR_MESSAGE);
						});
						done(Optional.empty());
						return false;
					}
					// Imports into the controller's current asset and project, pushing each
					// progress value to the bar through the upload window's UI.
					Optional<RecordingMetaDataEntity> optResult = rimp.saveToExistingProject(recordingMeta, uiController.getCurrentAsset().get(), uiController.getCurrentProject(), new ProgressAdapter() {
						@Override
						public void opProgress(float p, String message) {
							window.getUI().access(() -> {
								progressProcess.setValue(p);
							});
						}
					});

					// On success the upload window is closed, a notice is shown and a
					// RecordingCreated event is published with the project and the new entity.
					if(optResult.isPresent()){
						parent.getUI().access(() -> window.close());
						parent.getUI().access(() -> Notification.show("project.new.success",
								Notification.Type.HUMANIZED_MESSAGE));
						Events.publishEntityEvent(GlobalMessage.InfoMsgType.RecordingCreated,
								optResult.get().getProject(), optResult.get());
					} else {
							parent.getUI().access(() ->
									Notification.show("project.new.failed",
											Notification.Type.ERROR_MESSAGE));
					}
					// The callback receives the result whether it is present or empty.
					done(optResult);
					return true;
				}));
			});
			Button btnCancel = new Button("upload.configure.button.cancel");
			btnCancel.setId("button.cancelimport");
			btnCancel.addClickListener(event -> recConfigWindow.close());
			
			HorizontalLayout hlButtons = new HorizontalLayout(btnCancel, btnSave);
			vLayoutPreview.addComponent(hlButtons);
			

			AbstractOrderedLayout content = new VerticalLayout();
			content.setSizeFull();
			content.setDefaultComponentAlignment(Alignment.TOP_RIGHT);
			content.addComponents(pHeaders, pPreview);
			recConfigWindow.setContent(content);
			recConfigWindow.center();
			recConfigWindow.setModal(true);
			parent.getUI().addWindow(recConfigWindow);
		} catch (IOException e) {
			logger.error("invalid file format",e);
		}
	}

	private void done(Optional<RecordingMetaDataEntity> optRmde) {
		if(doneConsumer != null)
		doneConsumer.accept(optRmde);
	}

	/**
	 * Starts from a 1-based label, e.g. index 2 gives "CH #3". The timestamp column shows its
	 * unit; other columns show a non-empty channel name. Then the scaling input->output or the
	 * sensor property is appended, and finally the asset name if the channel URL resolves in the
	 * project's configuration. A channel without a sensor property yields "CH #3: N/A".
	 */
	private String getPreviewColumnHeader(UrlImporter rimp, int c) {
		String result = "CH #"+(c+1);
		SignalMetaData smd = recordingMeta.getChannels().get(c);
		if(smd != null && smd.getSensorProperty(false) != null) {
			boolean isTimestampColumn = rimp.getParser().getTimestampColumn() == c;
			if(isTimestampColumn) {
				result = "Timestamp "+UiTools.getUnitDescription(rimp.getParser().getTimestampUnit());
			} else {
				if(smd.getChannelName() != null && !smd.getChannelName().isEmpty())
					result = smd.getChannelName();
			}
			Optional<PropertyScalingFunction> optScale = smd.getPropertyParameter(SignalMetaData.MetaParameter.SCALE, PropertyScalingFunction.class);
			if(optScale.isPresent()) {
				result += (" : "+UiTools.getPropertyDescription(optScale.get().getInputProperty()))+"->"+UiTools.getPropertyDescription(optScale.get().getOutProperty());
			} else if(!isTimestampColumn){
				String s = UiTools.getPropertyDescription(smd.getSensorProperty());
				if(s != null)
				result += (" : " +s);
			}
			if(smd.getChannelUrl() != null) {
				Optional<AssetEntity> optChannel = treeService.findAssetInConfiguration(
						EntityId.of(uiController.getCurrentProject().getProjectConfiguration()), smd.getChannelUrl());
				if(optChannel.isPresent()) result += ("(" + optChannel.get().getDefaultName()+")");
			}
		} else {
			result += ": N/A";
		}
		return result;
	}

	
	private void fillPreviewTables(UrlImporter rimp) {
		gridValues.removeAllColumns();

		for(int i=0;i<recordingMeta.getChannels().size();i++) {
			final int c = i;
			gridValues.addColumn(item -> {
				final List<String> items = item;
				if(items.size() > c)
					return items.get(c);
				return "";
			}).setCaption(getPreviewColumnHeader(rimp, c)).setSortable(false);
		}
		
		if(rimp.getParser() instanceof TextParser){
			TextParser textParser = (TextParser) rimp.getParser();
			final int headers = textParser.getHeaders();
			List<List<String>> content = new ArrayList<>();
			for(int i=headers;i < textParser.getStartLines().size() && i<= headers + 4;i++) {
				List<String> list = new ArrayList<>();
				for(int c=0;c<recordingMeta.getChannels().size();c++) {
					list.add(rimp.getParser().getValue(i,c).toString());
				}
				content.add(list);
			}
			gridValues.setItems(content);
		}
	}

	/**
	 * Returns this so it can be chained after the constructor or show.
	 */
	public LoadFileDialog setDoneConsumer(Consumer<Optional<RecordingMetaDataEntity>> doneConsumer) {
		this.doneConsumer = doneConsumer;
		return this;
	}
}
