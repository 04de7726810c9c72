package de.selsavel.server.uielements.importwizard.parametrizationforms;

import com.vaadin.data.HasValue;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Slider;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;
import de.selsavel.server.data.dataimport.result.ImportValidationMessage;
import de.selsavel.server.data.dataimport.result.ImportValidationResult;
import de.selsavel.server.uielements.importwizard.ImportResultTranslator;
import de.selsavel.server.uielements.importwizard.panel.UploadComponent;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract superclass for specific parametrization components. Provides GUI
 * elements that are identical for multiple forms, like a file upload
 * field or a character encoding selector
 *
 * @param <T>
 *            Kind of parameter set the form should process.
 * @see UploadComponent
 */
public abstract class ParametrizationForm<T extends AbstractImporterParameterSet> extends HorizontalLayout {

	private static final long serialVersionUID = -6057150373717357904L;

	private static final Logger logger = LoggerFactory.getLogger(ParametrizationForm.class);
	
	protected static final UiTranslator t = new UiTranslator();

	/**
	 * Null until a subclass builds it from an uploaded file.
	 */
	protected transient T parameterSet;
	protected Panel uploadPanel;
	protected TextArea errorMessages;

	/**
	 * Upper limit both for the rows read by loadFile and for the preview slider. The preview
	 * starts out showing this many rows.
	 */
	protected static final int MAX_SHOWN_ROWS = 100;
	protected int currentlyShownRows = MAX_SHOWN_ROWS;

	/**
	 * Holds at most MAX_SHOWN_ROWS lines of the last loaded file. It stays null before the first
	 * upload.
	 */
	protected transient List<String> contentOfFile;
	protected UploadComponent uploadComponent;
	protected transient UserInteractionController controller;
	/**
	 * Kept so a subclass can read the file again, for example after a charset change.
	 */
	protected File lastUploadedFile;
	private TextArea preview;
	/**
	 * Function that is called after a file for this form was uploaded.
	 * 
	 * @see ParametrizationForm#setUploadedFileUpdater(Consumer)
	 */
	private transient Consumer<Collection<File>> uploadedFileUpdater;

	/**
	 * Creates a new parametrization form with an upload field and shows the
	 * selected files.
	 * 
	 * @param caption
	 *            Caption of the form
	 */
	ParametrizationForm(String caption) {
		// The upload panel is created first, so uploadPanel and uploadComponent already exist when
		// a subclass builds its panels in createParametrizationPanel. That call runs before the
		// subclass's own field initializers, so subclasses must not depend on them there.
		setCaption(caption);
		this.setSpacing(true);
		this.setMargin(true);
		createUploadPanel();
		createParametrizationPanel();
		// init empty updater to avoid nullpointer exception
		uploadedFileUpdater = (files) -> {
			// do nothing
		};
	}

	public abstract void setUserInteractionController(UserInteractionController uiController);

	/**
	 * Template function to include specific check boxes or select fields into the
	 * layout
	 */
	protected abstract void createParametrizationPanel();

	/**
	 * Creates the panel for the upload, including the preview, the row slider
	 * and the error messages. Must be called within constructor.
	 */
	private void createUploadPanel() {
		final String width = "300px";
		uploadPanel = new Panel();
		uploadPanel.setSizeFull();
		uploadComponent = new UploadComponent(this::fileUploaded, this::uploadFailed);

		preview = new TextArea(t.text("importWizard.ParametrizationForm.rawPreview.caption"));
		preview.setWidth(width);
		preview.setWordWrap(false);
		preview.setReadOnly(true);
		preview.setHeight("150px");
		errorMessages = new TextArea(t.text("importWizard.ParametrizationForm.errorMessages.caption"));
		errorMessages.setWidth(width);
		errorMessages.setWordWrap(true);
		errorMessages.setReadOnly(true);
		Slider slider = new Slider(t.text("importWizard.ParametrizationForm.rawPreviewSlider.caption"), 1,
				MAX_SHOWN_ROWS);
		// A resolution of 0 restricts the slider to whole numbers, so the int conversion below
		// drops nothing.
		slider.setResolution(0);
		slider.setValue((double) currentlyShownRows);
		slider.setWidthFull();
		// Each slider move redraws the preview from contentOfFile. The file itself is not read
		// again.
		slider.addValueChangeListener(v -> {
			currentlyShownRows = v.getValue().intValue();
			updatePreview();
		});
		
		FormLayout sliderLayout = new FormLayout(slider);
		sliderLayout.setWidth(width);
		
		VerticalLayout vl = new VerticalLayout();
		vl.addComponent(uploadComponent);
		vl.addComponent(preview);
		vl.addComponentsAndExpand(sliderLayout);
		vl.addComponent(errorMessages);
		vl.setSizeFull();
		vl.setMargin(true);
		vl.setSpacing(true);
		vl.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);

		uploadPanel.setContent(vl);
		setMargin(true);
		setSpacing(true);
		addComponent(uploadPanel);
	}

	/**
	 * The file must be loaded before the updater and the preview run, because both rely on
	 * contentOfFile.
	 */
	public void fileUploaded(Map<String, File> allFiles, File lastUploadedFile) {
		this.lastUploadedFile = lastUploadedFile;
		loadFile(lastUploadedFile);
		uploadedFileUpdater.accept(allFiles.values());
		updatePreview();
	}

	protected void uploadFailed(String filename, String message){
		logger.error("upload of file {} failed: {}", filename, message);
		Notification.show(t.text("importWizard.ParametrizationForm.uploadfailed", filename, message),
				Notification.Type.ERROR_MESSAGE);
	}

	/**
	 * Reads the first rows of the chosen file for the preview.
	 * 
	 * @param file File to read, using the selected charset
	 */
	protected void loadFile(File file) {
		// The list is replaced before reading. If reading fails, it keeps the lines read so far,
		// possibly none, and the error is shown to the user instead of being thrown.
		contentOfFile = new ArrayList<>();
		try (FileReader r = new FileReader(file, uploadComponent.getSelectedCharset());
				BufferedReader br = new BufferedReader(r);) {
			// Reading stops after MAX_SHOWN_ROWS lines or at end of file. For example, a file with
			// 30 lines gives 30 entries.
			for (int i = 0; i < MAX_SHOWN_ROWS; i++) {
				String str = br.readLine();
				if (str != null) {
					contentOfFile.add(str);
				} else {
					break;
				}
			}
		} catch (IOException e) {
			Notification.show(
					t.text("importWizard.ParametrizationForm.readTemporaryFileFailed", file, e.getMessage()),
					Notification.Type.ERROR_MESSAGE);
			e.printStackTrace();
		}		
	}

	protected void updatePreview() {
		// With no content the preview keeps its previous text.
		if ((contentOfFile != null) && (!contentOfFile.isEmpty())) {
			StringBuilder content = new StringBuilder(contentOfFile.get(0));
			// Shows the smaller of the slider value and the lines available. For example, a slider
			// at 50 with 30 loaded lines shows 30 lines.
			int lines = Math.min(this.currentlyShownRows,  contentOfFile.size());
			for (int i = 1; i < lines; i++) {
				content.append("\n").append(contentOfFile.get(i));
			}
			preview.setValue(content.toString());
		}
	}

	public void updateErrorMessages(ImportValidationResult errors) {
		errorMessages.clear();
		StringBuilder sb = new StringBuilder();
		for (ImportValidationMessage error : errors.getMessages()) {
			sb.append(ImportResultTranslator.getErrorMessage(error)).append("\n");
		}
		// Removes the trailing newline after the last message. When there are no messages the
		// field ends up empty.
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		errorMessages.setValue(sb.toString());
	}

	public abstract List<Registration> addValueChangeListener(HasValue.ValueChangeListener<Boolean> vcl);

	public abstract List<Registration> addButtonChangeListener(Button.ClickListener cl);

	public abstract boolean isValidationOk();

	public abstract T getParameterSet();
	
	public int getCurrentlyShownRows() {
		return currentlyShownRows;
	}
	
	/**
	 * Sets the function to be called if a file was uploaded via this
	 * {@link ParametrizationForm}.
	 * 
	 * @param uploadedFileUpdater
	 *            A consumer which takes the uploaded files and does something
	 *            with them
	 * @throws NullPointerException
	 *             If <code>uploadedFileUpdater</code> is null
	 * @see #fileUploaded(Map, File)
	 */
	public void setUploadedFileUpdater(Consumer<Collection<File>> uploadedFileUpdater) {
		Objects.requireNonNull(uploadedFileUpdater, "file uploader must not be null");
		this.uploadedFileUpdater = uploadedFileUpdater;
	}
	
	/**
	 * Returns the preview of the content of the selected file as displayed in
	 * {@link #preview}.
	 * 
	 * @return Preview of file's content
	 */
	protected String getPreview() {
		return preview.getValue();
	}

}
