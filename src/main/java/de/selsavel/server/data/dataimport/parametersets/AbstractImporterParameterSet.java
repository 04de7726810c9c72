package de.selsavel.server.data.dataimport.parametersets;

import de.selsavel.server.data.dataimport.ImportHelper;
import de.selsavel.server.data.dataimport.parser.ImportParser;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

import java.net.URI;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstract class that describes the oppertunities and also some basic methods for an importer parameter set.
 */
public abstract class AbstractImporterParameterSet {

	/**
	 * Keys are source files; each list holds the channel settings of that source in column order,
	 * so list position doubles as the column index.
	 */
	private Map<URI, List<ChannelParameterSet>> sourceParameters = new HashMap<>();

	private Double commonSamplingRate;

	private String recordingName;
	private String recordingDescription;
	private OffsetDateTime recordingDate;
	private Double rotationSpeed;
	private Double rotationSpeedTolerance;
	private long projectID;
	private Optional<Long> recordingID = Optional.empty();

	private AssetEntity diagnosisObject;
	
	/**
	 * Stores the given map itself, not a copy, so later changes by the caller show through.
	 */
	public void setSourceChannelParameters(Map<URI, List<ChannelParameterSet>> sourceChannelParameters) {
		this.sourceParameters = sourceChannelParameters;
	}
	
	public Map<URI, List<ChannelParameterSet>> getSourceChannelParameters(){
		return sourceParameters;
	}
	
	public Set<URI> getSources(){
		return sourceParameters.keySet();
	}

	public Double getCommonSamplingRate() {
		return commonSamplingRate;
	}

	public void setCommonSamplingRate(Double commonSamplingRate) {
		this.commonSamplingRate = commonSamplingRate;
	}

	/**
	 * Creates the DataParser that corresponds to this parameter set. Connects the parameter set with the correct parser
	 * implementation.
	 * @param <T> should be the class of the this parameter set (deeper generic types are not checked due to type erasure)
	 * @return the according parser
	 */
	public abstract <T extends AbstractImporterParameterSet> ImportParser<T> createParser();

	public abstract boolean hasXAxis();

	/**
	 * 
	 * @return A map describing the recording ordered by a URI describing the file source with the currently selected
	 * {@link ChannelParameterSet}s without the x-axis channel. Ignored columns are removed.
	 */
	public abstract Map<URI, List<ChannelParameterSet>> getNotIgnoredChannelParametersWithoutXAxis();
	
	public List<ChannelParameterSet> getAllRelevantChannelParameterSets(){
		List<ChannelParameterSet> result = new ArrayList<>();
		// Entries are sorted by URI so the flattened channel order is stable across calls; the map
		// itself is a HashMap with no defined order.
		for (Map.Entry<URI, List<ChannelParameterSet>> entry: getNotIgnoredChannelParametersWithoutXAxis().entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toList())) {
			result.addAll(entry.getValue());
		}
		return result;
	}

	/**
	 * Copies the parameter set. 
	 * Subclasses may use {@link #copy(AbstractImporterParameterSet)} to copy the data of this parameter set into the new copy.
	 * @return A copy of this object. Changes to the copy do not affect this object.
	 */
	public abstract AbstractImporterParameterSet copy();

	public String getRecordingName() {
		return recordingName;
	}

	public void setRecordingName(String recordingName) {
		this.recordingName = recordingName;
	}

	public String getRecordingDescription() {
		return recordingDescription;
	}

	public void setRecordingDescription(String recordingDescription) {
		this.recordingDescription = recordingDescription;
	}

	public OffsetDateTime getRecordingDate() {
		return recordingDate;
	}

	public void setRecordingDate(OffsetDateTime recordingDate) {
		this.recordingDate = recordingDate;
	}

	public Double getRotationSpeed() {
		return rotationSpeed;
	}

	public void setRotationSpeed(Double rotationSpeed) {
		this.rotationSpeed = rotationSpeed;
	}

	public Double getRotationSpeedTolerance() {
		return rotationSpeedTolerance;
	}

	public void setRotationSpeedTolerance(Double rotationSpeedTolerance) {
		this.rotationSpeedTolerance = rotationSpeedTolerance;
	}

	public AssetEntity getDiagnosisObject() {
		return diagnosisObject;
	}

	public void setDiagnosisObject(AssetEntity diagnosisObject) {
		this.diagnosisObject = diagnosisObject;
	}

	public long getProjectID() {
		return projectID;
	}

	public void setProjectID(long projectID) {
		this.projectID = projectID;
	}

	public Optional<Long> getRecordingID() {
		return recordingID;
	}

	public void setRecordingID(Long recordingID) {
		this.recordingID = Optional.ofNullable(recordingID);
	}
	
	/**
	 * True only when a recording id was set, meaning this import is attached to an existing
	 * recording instead of creating a new one.
	 */
	public boolean addsImportToExistingRecording(){
		return recordingID.isPresent();
	}

	/**
	 * 
	 * @return The CustomerProject corresponding to the set project id.
	 */
	public CustomerProject getCustomerProject(){
		// Resolves the project from the stored project id on every call; nothing is cached here.
		return ImportHelper.getProjectFromParameterSet(this);
	}
	
	public CustomerManager getRealm() {
		// Depends on getCustomerProject returning a non-null project for the current project id.
		return getCustomerProject().getRealm();
	}
	
	protected void copy(AbstractImporterParameterSet copy) {
		copy.setCommonSamplingRate(getCommonSamplingRate());
		copy.setRecordingName(getRecordingName());
		copy.setRecordingDescription(getRecordingDescription());
		copy.setRecordingDate(getRecordingDate());
		copy.setRotationSpeed(getRotationSpeed());
		copy.setRotationSpeedTolerance(getRotationSpeedTolerance());
		copy.setProjectID(getProjectID());
		copy.setDiagnosisObject(getDiagnosisObject());
		// The Optional is unwrapped to null because the setter wraps its argument again with
		// Optional.ofNullable.
		copy.setRecordingID(getRecordingID().orElse(null));
		
		// Each ChannelParameterSet is copied into a new list and map, so editing channels of the
		// copy leaves this object unchanged; the URI keys are shared.
		Map<URI, List<ChannelParameterSet>> mapCopy = new HashMap<>();
		for (Map.Entry<URI, List<ChannelParameterSet>> entry: getSourceChannelParameters().entrySet()) {
			ArrayList<ChannelParameterSet> channelParameterSetsCopy = new ArrayList<>(); 
			for (ChannelParameterSet channelParameterSet: entry.getValue()) {
				channelParameterSetsCopy.add(channelParameterSet.copy());
			}
			mapCopy.put(entry.getKey(), channelParameterSetsCopy);
		}
		copy.setSourceChannelParameters(mapCopy);
	}
}
