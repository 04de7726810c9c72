/*
 * Lets the user pick a charset and upload a file. Each incoming upload is streamed by
 * receiveUpload into a new temp file, which is held in uploadedFile until the finished listener
 * runs. While an upload runs, the progress bar is shown and the charset chooser is locked. On
 * success the file is stored in the map under its client file name, and the map and the file go to
 * the success handler. The map is cleared when each upload starts, so it only ever holds the
 * latest one.
 */
package de.selsavel.server.uielements.importwizard.panel;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.UiTranslator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadComponent extends VerticalLayout implements Upload.Receiver {

  private static final long serialVersionUID = 6269809822238760478L;
private static final Logger logger = LoggerFactory.getLogger(UploadComponent.class);
  private final transient UploadSucceededHandler successHandler;
private final transient UploadFailedHandler failedHandler;
  /**
   * Keyed by the client file name, and emptied at the start of every upload.
   */
  private final Map<String, File> uploadedFiles = new HashMap<>();
  private static final UiTranslator t = new UiTranslator();

  private ComboBox<Charset> charsetComboBox;


  /**
   * A mutable list, because it grows whenever a user types the name of a supported charset.
   */
  private transient List<Charset> defaultCharsets;


  private final ProgressBar progressBar;

  /**
   * Written by receiveUpload and read by onUploadFinished for the same upload.
   */
  private File uploadedFile;

  /**
   * Callback interface for a successful upload of a file.
   */
public interface UploadSucceededHandler extends BiConsumer<Map<String, File>, File> {
    @Override
    void accept(Map<String, File> fileNameAndContent, File selectedFile);
  }

  /**
   * Callback interface for a failed upload of a file.
   */
public interface UploadFailedHandler extends BiConsumer<String, String> {
    @Override
    void accept(String fileName, String reason);
  }

  /**
   * @param successHandler called when a file is uploaded
   * @param failedHandler called when the upload fails or the temp file for storing it cannot be created
   */
  public UploadComponent(UploadSucceededHandler successHandler,
      UploadFailedHandler failedHandler) {
    this.successHandler = successHandler;
    this.failedHandler = failedHandler;

    final String width = "300px";
    // Create the upload with this component as receiver
    final Upload upload = new Upload();
    upload.setReceiver(this);
    // Start listeners run in the order they were registered: the map is cleared first, then the
    // progress view is shown.
    upload.addStartedListener(event -> uploadedFiles.clear());
    upload.addStartedListener(event -> setIsUploadActive(true));
    // The finished listener also receives failed events, which onUploadFinished filters out.
    upload.addFinishedListener(this::onUploadFinished);
    upload.addFailedListener(event -> {
      if(failedHandler!=null) {
        failedHandler.accept(event.getFilename(), event.getReason().getMessage());
      }
    });
    upload.addProgressListener(this::progressUpdate);
    // The progress view is hidden after both success and failure, through this and the next
    // listener.
    upload.addFinishedListener(event -> setIsUploadActive(false));
    upload.addFailedListener(event -> setIsUploadActive(false));
    upload.setButtonCaption(t.text("importWizard.uploadcomponent.selectfiles"));
    upload.focus();
    upload.setWidth(140.0f, Unit.PIXELS);

    // Put the components in layouts
    progressBar = new ProgressBar();
    progressBar.setWidthFull();
    progressBar.setVisible(false);
    initCharsetComboBox();
    final FormLayout formLayout = new FormLayout();
    final HorizontalLayout horizontalLayout = new HorizontalLayout();

    formLayout.addComponent(charsetComboBox);
    formLayout.setWidth(width);

    horizontalLayout.addComponents(upload, progressBar);
    horizontalLayout.setComponentAlignment(progressBar, Alignment.MIDDLE_RIGHT);
    horizontalLayout.setWidth(width);
    horizontalLayout.setMargin(false);
    horizontalLayout.setSpacing(false);

    addComponents(horizontalLayout, formLayout);
    setSizeFull();
    setHeight(100.0f, Unit.PIXELS);
    setMargin(false);
    setSpacing(false);

  }

  private void setIsUploadActive(boolean active) {
    // access locks the session before components change, because these listeners can run during a
    // running upload.
    getUI().access(() -> {
      progressBar.setVisible(active);
      charsetComboBox.setEnabled(!active);
    });
  }


  private void initCharsetComboBox() {
    charsetComboBox = new ComboBox<>(t.text("importWizard.uploadcomponent.charset.caption"));
    // Copied into an ArrayList, because the list from List.of cannot be added to.
    defaultCharsets = new ArrayList<>(List.of(StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1,
        StandardCharsets.US_ASCII));
    charsetComboBox.setItems(defaultCharsets);
    charsetComboBox.setSelectedItem(StandardCharsets.UTF_8);
    charsetComboBox.setEmptySelectionAllowed(false);
    charsetComboBox.setItemCaptionGenerator(Charset::displayName);
    // Typed text that matches no listed item is passed to newCharsetProvider.
    charsetComboBox.setNewItemProvider(this::newCharsetProvider);
    charsetComboBox.setWidthFull();
  }


  private Optional<Charset> newCharsetProvider(String input) {
    // A supported name is added to the list, the list is set as the items again, and the new
    // charset is selected. Unsupported names yield empty and add nothing.
    if (Charset.isSupported(input)) {
      final Charset userCharset = Charset.forName(input);
      defaultCharsets.add(userCharset);
      charsetComboBox.setItems(defaultCharsets);
      charsetComboBox.setSelectedItem(userCharset);
      return Optional.of(userCharset);
    } else {
      return Optional.empty();
    }
  }

  /**
   * Callback method to update the outer world
   */
  public void onUploadFinished(Upload.FinishedEvent finishedEvent) {
    // Failed uploads also reach this listener; only finished successful ones are handed on.
    if (finishedEvent instanceof Upload.FailedEvent || uploadedFile == null) {
      return;
    }
    final String fileName = finishedEvent.getFilename(); // the content is stored in an anonymous
                                                         // temp file, so keep the original name
    uploadedFiles.put(fileName, uploadedFile);
    // The temp file is removed only when the JVM exits, so it stays readable for the handler.
    uploadedFile.deleteOnExit();
    logger.info("file {} uploaded to {}", fileName, uploadedFile);
    if(successHandler!=null) {
      // The handler receives the whole map and also this upload's file.
      successHandler.accept(uploadedFiles, uploadedFile);
    }
  }

  private void progressUpdate(long readBytes, long contentLength) {
    // The fraction of bytes read so far. Example: 512 of 2048 bytes gives 0.25, and the caption
    // shows 25.
    final float uploadStatus = readBytes / (float) contentLength;
    getUI().access(() -> {
      progressBar.setValue(uploadStatus);
      progressBar.setCaption(t.text("importWizard.uploadcomponent.progress", Math.round(100 * uploadStatus)));
    });
  }

  @Override
  public OutputStream receiveUpload(String filename, String mimeType) {
    try {
      // Each upload gets a new, uniquely named temp file with the prefix import- and the suffix
      // .csv, whatever the uploaded type is.
      uploadedFile = Files.createTempFile("import-", ".csv").toFile();
      final OutputStream fos = new FileOutputStream(uploadedFile);
      return fos; // Return the output stream to write to
    } catch (IOException e) {
      logger.error("temp file not created!", e);
      if(failedHandler!=null) {
        failedHandler.accept(filename,e.getMessage());
      }
    }
    return null;
  }

  /**
   * @return a map of the uploaded files with the filename as key and the file object as value
   */
  public Map<String, File> getUploadedFiles() {
    return uploadedFiles;
  }

  /**
   * @return the charset that is selected in the ComboBox
   */
  public Charset getSelectedCharset() {
    // Falls back to UTF-8 if nothing is selected.
    return charsetComboBox.getSelectedItem().orElse(StandardCharsets.UTF_8);
  }

  public ComboBox<Charset> getCharsetComboBox() {
    return charsetComboBox;
  }

  public void addCharsetValueChangeListener(HasValue.ValueChangeListener<Charset> listener) {
    charsetComboBox.addValueChangeListener(listener);
  }

  /**
   * Sets the file that onUploadFinished will record, without running an upload.
   */
  protected void setUploadedFile(File uploadedFile) {
    this.uploadedFile = uploadedFile;
  }

}
