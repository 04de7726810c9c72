/*
 * Builds the CSV import form: a left column with recording and CSV settings, a channel settings
 * panel, and the upload panel inherited from the superclass. The three settings panels start
 * disabled. On upload, the superclass stores the file and loads its first rows into contentOfFile.
 * A CSV parameter set is then generated from that content and handed to all three panels, which
 * are enabled. A charset change reloads the last file and regenerates the set. getParameterSet
 * writes the panels' values back into that shared set, or returns null if validation fails.
 */
package de.selsavel.server.uielements.importwizard.parametrizationforms;

import com.vaadin.data.HasValue;
import com.vaadin.data.ValidationException;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.dataimport.parametersets.CSVImporterParameterSet;
import de.selsavel.server.data.dataimport.parametersets.CSVParameterSetGenerator;
import de.selsavel.server.tools.BinderValidationHelper;
import de.selsavel.server.uielements.importwizard.panel.CSVParametersPanel;
import de.selsavel.server.uielements.importwizard.panel.MultipleChannelParametersPanel;
import de.selsavel.server.uielements.importwizard.panel.RecordingParametersPanel;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVParametrizationForm extends ParametrizationForm<CSVImporterParameterSet> {

	private static final UiTranslator t = new UiTranslator();
	private static final Logger logger = LoggerFactory.getLogger(CSVParametrizationForm.class);
	
	private RecordingParametersPanel<CSVImporterParameterSet> recordingParametersForm;
	private MultipleChannelParametersPanel channelParametersForm;
	private CSVParametersPanel csvParametersPanel;

	public CSVParametrizationForm() {
		super(t.text("importWizard.CSVParametrizationForm.caption"));
	}

	@Override
	protected void createParametrizationPanel() {
		// One height in pixels is applied to the channel panel, the upload panel and the left
		// column, so all columns are 515 px tall.
		final int height = 515;
		final Sizeable.Unit unit = Unit.PIXELS;
		final int layoutWidth = 400;
		recordingParametersForm = new RecordingParametersPanel<>();
		csvParametersPanel = new CSVParametersPanel();
		VerticalLayout layoutLeft = new VerticalLayout();
		layoutLeft.setMargin(false);
		recordingParametersForm.setWidth(layoutWidth, unit);
		csvParametersPanel.setWidth(layoutWidth, unit);
		layoutLeft.addComponents(recordingParametersForm, csvParametersPanel);
		addComponent(layoutLeft);
		layoutLeft.setWidthFull();
		layoutLeft.setComponentAlignment(recordingParametersForm, Alignment.TOP_CENTER);
		layoutLeft.setComponentAlignment(csvParametersPanel, Alignment.BOTTOM_CENTER);

		channelParametersForm = new MultipleChannelParametersPanel();
		channelParametersForm.setHeight(height, unit);
		// uploadPanel is non-null here because the superclass constructor runs createUploadPanel
		// before calling this method.
		uploadPanel.setHeight(height, unit);
		layoutLeft.setHeight(height, unit);
		addComponent(channelParametersForm);
		// The panels stay disabled until updateParameterSet gives them a parameter set.
		recordingParametersForm.setEnabled(false);
		channelParametersForm.setEnabled(false);
		csvParametersPanel.setEnabled(false);
		setHeightFull();
		// Lets the recording panel push measurement location changes straight into the channel
		// panel.
		recordingParametersForm.setMeasurementLocationUpdater(channelParametersForm::updateMeasurementLocations);
		uploadComponent
				.addCharsetValueChangeListener(valueChangeEvent -> {
					/*
					 * As certain files such as CSV files should be
					 * read in a proper charset, we save the loaded File
					 * so we are able to reload the content of the file
					 * if the charset is changed later on.
					 */
					if (lastUploadedFile != null) {
						// Re-reads up to MAX_SHOWN_ROWS lines in the newly selected charset, then
						// regenerates the set from that content. An empty file map is passed here,
						// unlike in fileUploaded.
						loadFile(lastUploadedFile);
						parameterSet = CSVParameterSetGenerator.generateFromFile(Map.of(), lastUploadedFile,
								contentOfFile);
						updateParameterSet();
						updatePreview();
					}
				});
	}

	@Override
	public void setUserInteractionController(UserInteractionController uiController) {
		channelParametersForm.setUserInteractionController(uiController);
		recordingParametersForm.setUserInteractionController(uiController);
	}

	protected RecordingParametersPanel<CSVImporterParameterSet> getRecordingParametersPanel() {
		return recordingParametersForm;
	}

	protected MultipleChannelParametersPanel getChannelParametersForm() {
		return channelParametersForm;
	}

	protected CSVParametersPanel getCsvParametersPanel() {
		return csvParametersPanel;
	}

	@Override
	public void fileUploaded(Map<String, File> allFiles, File lastUploadedFile) {
		super.fileUploaded(allFiles, lastUploadedFile);
		// contentOfFile was filled by super.fileUploaded, so generation runs on freshly read rows.
		parameterSet = CSVParameterSetGenerator.generateFromFile(allFiles, lastUploadedFile, contentOfFile);
		updateParameterSet();
	}

	private void updateParameterSet() {
		// Copies the charset used to read the file into the set.
		parameterSet.setCharset(uploadComponent.getSelectedCharset());
		Optional<URI> uriOpt = parameterSet.getSourceChannelParameters().keySet().stream().findFirst();
		if (uriOpt.isEmpty()) {
			// A generated set with no source channel aborts before any panel receives it.
			throw new RuntimeException("Something in ParameterSetGenerator.generateFromFile went wrong");
		}
		// All three panels get the same instance, so their later writeValues calls fill one shared
		// object.
		channelParametersForm.setParameterSet(parameterSet);
		recordingParametersForm.setParameterSet(parameterSet);
		csvParametersPanel.setParameterSet(parameterSet);
		recordingParametersForm.setEnabled(true);
		channelParametersForm.setEnabled(true);
		csvParametersPanel.setEnabled(true);
	}

	@Override
	public CSVImporterParameterSet getParameterSet() {
		try {
			// The writes run in order. A ValidationException from one panel skips the writes of
			// the panels after it.
			recordingParametersForm.writeValues();
			channelParametersForm.writeValues();
			csvParametersPanel.writeValues();
			return parameterSet;
		} catch (ValidationException e) {
			for (String problem : BinderValidationHelper.getInfosOfValidationProblems(e)) {
				logger.error(problem);
			}
			// Null tells the caller the input was invalid; the individual problems were already
			// logged.
			return null;
		}
	}

	@Override
	public List<Registration> addValueChangeListener(HasValue.ValueChangeListener<Boolean> vcl) {
		List<Registration> registrations = new ArrayList<>();
		// Gathers the registrations from all three panels so the caller can remove every listener
		// at once.
		registrations.addAll(recordingParametersForm.addValueChangeListener(vcl));
		registrations.addAll(channelParametersForm.addValueChangeListener(vcl));
		registrations.addAll(csvParametersPanel.addValueChangeListener(vcl));
		return registrations;
	}

	@Override
	public List<Registration> addButtonChangeListener(Button.ClickListener cl) {
		// Only the channel panel supplies button click registrations.
		return channelParametersForm.addButtonClickListener(cl);
	}

	@Override
	public boolean isValidationOk() {
		// Short-circuits, so panels after the first failing one are not checked.
		return recordingParametersForm.isValidationOk() && channelParametersForm.isValidationOk()
				&& csvParametersPanel.isValidationOk();
	}

}
