/*
 * Receives a file upload into a temporary file, hands its contents to a success callback and then
 * deletes the file, while showing a progress bar and a result label. The Upload events run in
 * order: the started listener checks accept and either resets state or sets the error flag;
 * receiveUpload creates the temp file and records the name; progress events move the bar; and on
 * success processUpload streams the file to the callback unless the error flag is set. The fields
 * uploadFile, fileName and error carry state between these callbacks. A failed upload deletes the
 * file, and every finished upload resets the bar to zero.
 */
package de.selsavel.server.uielements;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.selsavel.server.UiTranslator;
import de.selsavel.tools.Translator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleUpload extends VerticalLayout implements Upload.Receiver {
	private static final long serialVersionUID = -1567773064629423291L;
	private File uploadFile;
	private BiConsumer<InputStream, String> successListener;
	private static final Logger logger = LoggerFactory.getLogger(SimpleUpload.class);
	private final Translator t = new UiTranslator();
	private ProgressBar progressBar;
	private String fileName;
	/**
	 * Decides from the file name and MIME type whether an upload is taken. The default accepts
	 * everything.
	 */
	private BiFunction<String, String, Boolean> accept = (name, mime) -> true;

	private final Upload upload = new Upload();

	/**
	 * Called with a null stream and the file name when accept rejects an upload. The default does
	 * nothing.
	 */
	private BiConsumer<InputStream, String> failedListener = (istr, name) -> {
	};

	private Label labelResult;

	/**
	 * Set in the started listener and read in processUpload. When it is true, a later success
	 * event discards the file instead of calling successListener.
	 */
	private volatile boolean error = false;

	public SimpleUpload(final String id, final BiConsumer<InputStream, String> successListener) {
		this(id, successListener, (filename, mime) -> true);
	}

	public SimpleUpload(final String id, final BiConsumer<InputStream, String> successListener,
			BiFunction<String, String, Boolean> accept) {
		this.accept = accept;

		upload.setCaption(t.text("upload.choosefile.caption"));
		upload.setReceiver(this);
		this.successListener = successListener;
		upload.setId(id);
		upload.setButtonCaption(t.text("upload.choosefile.button.caption"));
		upload.addStyleNames("upload");
		upload.setCaptionAsHtml(true);
		// Immediate mode starts the upload as soon as a file is chosen.
		upload.setImmediateMode(true);

		upload.addFinishedListener(ev -> {
			progressBar.setValue(0.0f);
		});
		upload.addSucceededListener(this::processUpload);

		upload.addStartedListener(ev -> {
			if (accept.apply(ev.getFilename(), ev.getMIMEType())) {
				uploadFile = null;
				progressBar.setEnabled(true);
				error = false;
			} else {
				failedListener.accept(null, ev.getFilename());
				error = true;
			}
		});
		upload.addFailedListener((ev) -> deleteUploadFile());

		upload.setWidth(100, Unit.PERCENTAGE);
		upload.addProgressListener(this::progressUpdate);
		addComponent(upload);

		progressBar = new ProgressBar(0.0f);
		progressBar.setWidth(100, Unit.PERCENTAGE);
		progressBar.setEnabled(false);
		addComponent(progressBar);

		labelResult = new Label(t.text("upload.result.text"), ContentMode.HTML);
		labelResult.setWidth(100, Unit.PERCENTAGE);
		addComponent(labelResult);

		setSizeFull();
	}

	public SimpleUpload setFailedListener(final BiConsumer<InputStream, String> failedListener) {
		this.failedListener = failedListener;
		return this;
	}

	private void progressUpdate(@SuppressWarnings("unused") long readBytes, @SuppressWarnings("unused") long contentLength) {
		// Fraction of bytes read: for example, 512 of 2048 bytes gives 0.25.
		float uploadStatus = (float) readBytes / contentLength;

		progressBar.setValue(uploadStatus);
	}

	private void processUpload(@SuppressWarnings("unused") Upload.SucceededEvent succeededEvent) {
		if (error) { // oups, something did go wrong
			deleteUploadFile();
			return;
		}
		if (uploadFile == null) {
			// Reached when a success event arrives but receiveUpload never created a file.
			throw new IllegalStateException();
		}
		logger.info("upload for {} succeeded", uploadFile);
		try (InputStream istr = new FileInputStream(uploadFile)) {
			successListener.accept(istr, fileName);
			istr.close();
		} catch (IOException e) {
			logger.error("Could not handle file", e);
		} finally {
			// Runs whether the callback returns or throws, so the temp file is removed in both
			// cases.
			deleteUploadFile();
		}
	}

	private void deleteUploadFile() {
		if (uploadFile != null && !uploadFile.delete()) {
			logger.warn("could not delete {}", uploadFile);
		}
		uploadFile = null;
	}

	@Override
	// writes each upload into a new temporary file below "uploads"
	public OutputStream receiveUpload(final String filename, @SuppressWarnings("unused") final String mimeType) {
		logger.info("receive upload: " + filename);
		FileOutputStream fos = null; // Output stream to write to

		File upPath = new File("uploads");
		if (!upPath.exists() || !upPath.isDirectory()) {
			upPath.mkdirs();
		}

		try {
			// The file name is "upload_" plus a generated part, with no suffix. If creation fails,
			// null is returned below and no output stream is given to the upload.
			uploadFile = Files.createTempFile(upPath.toPath(), "upload_", "").toFile();

			logger.info("use file {} for {}", uploadFile, filename);
			fileName = filename;
			fos = new FileOutputStream(uploadFile);
			return fos; // Return the output stream to write to
		} catch (IOException e) {
			logger.error("temp file not created!", e);
			return null;
		}

	}

	/**
	 * @param caption
	 * @return a window for simple uploads using this class
	 */
	public static Window createWindow(final String caption) {
		// Returns an empty modal window, 300 by 280 pixels and centered; the caller adds the
		// upload component.
		Window window = new Window(caption);
		window.setId("uploadwindow");
		window.setIcon(VaadinIcons.UPLOAD);

		window.setWidth(300.0f, Unit.PIXELS);
		window.setHeight(280.0f, Unit.PIXELS);
		window.setModal(true);
		window.center();
		return window;
	}

	public void setError(String error) {
		if (error != null && !error.isEmpty()) {
			labelResult.setValue(String.format("%s", error));
		} else {
			labelResult.setValue(t.text("upload.result.text"));
		}
	}
}
