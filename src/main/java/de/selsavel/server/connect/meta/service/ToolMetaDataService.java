/*
 * Persists tool status reports and reads them back as DTOs. Saving resolves the tool's realm and
 * asset entity through the DAOs and stores a status entity. It then publishes the saved DTO on the
 * tool's status/saved topic if the event system is up. Reading queries the repository by tool
 * login and realm, and parses each stored message back into a JsonElement with the injected
 * parser.
 */
package de.selsavel.server.connect.meta.service;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.state.dto.ToolStatusDTO;
import de.selsavel.server.connect.state.entity.ToolStatusEntity;
import de.selsavel.server.connect.state.repository.ToolStatusRepository;
import de.selsavel.server.connect.tool.dto.ToolDTO;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.events.Events;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ToolMetaDataService {
	
	private static final Logger logger = LoggerFactory.getLogger(ToolMetaDataService.class);
	
	private ToolStatusRepository toolStatusRepository;
	
	@Autowired
	@Qualifier("controlMessageParser")
	private Gson gson;
	
	@Autowired
	public ToolMetaDataService(ToolStatusRepository toolStatusRepository) {
		this.toolStatusRepository = toolStatusRepository;
	}

	public void addToolStatus(ToolStatusDTO toolStatus) {
		Objects.requireNonNull(toolStatus);
		// Conversion throws UnsupportedOperationException when the realm or the tool asset is not
		// found, so in that case nothing is saved and nothing is published.
		toolStatusRepository.save(convertToEntity(toolStatus));
		// Publishing runs only after a successful save, and its failures are logged and swallowed,
		// so the stored status is kept and the caller sees no error.
		try {
			notifyToolStatusSaved(toolStatus.getTool().getId(), toolStatus);
		}catch (Exception e) {
			logger.error("Failed to publish tool status for {} with {}",
					toolStatus.getTool(), toolStatus.getStatusMessage(), e);
		}
	}
	
	public List<ToolStatusDTO> getToolStatusForTool(String toolId,
			String realm) {
		// The realm is not null-checked; it goes straight into the repository query together with
		// the tool id.
		Objects.requireNonNull(toolId);

		return toolStatusRepository
				.findByToolEntityToolUserLoginAndToolEntityRealmName(toolId, realm)
				.stream().map(this::convertToDTO).collect(Collectors.toList());
	}
	
	
	private ToolStatusEntity convertToEntity(ToolStatusDTO toolStatus) {
		// The realm is looked up by the name on the DTO's tool; a null result falls through to the
		// "no realm" exception at the end.
		CustomerManager toolRealm = DAOs.with(CustomerManagerDAO.class,
				dao -> dao.getByName(toolStatus.getTool().getRealm()));
		if(toolRealm != null) {
			Optional<DataAcquisitionAssetEntity> toolEntity = DAOs.with(DataAcquisitionAssetDAO.class, toolRealm,
					dao -> dao.getByToolId(toolStatus.getTool().getId()));
			if(toolEntity.isPresent()) {
				// The status message is stored through toString, and convertToDTO later parses
				// that stored text back into a JsonElement with gson.
				return new ToolStatusEntity(toolStatus.getStatusCode(),
						toolStatus.getStatusMessage().toString(), toolStatus.getStatusCreationDate(), toolEntity.get());
			}else {
				throw new UnsupportedOperationException("Tool is not persited");
			}
		}
		throw new UnsupportedOperationException("Tool has no realm");
	}
	
	
	private ToolStatusDTO convertToDTO(ToolStatusEntity toolStatusEntity) {
		ToolDTO toolDto = new ToolDTO(toolStatusEntity.getToolEntity().getTool().getToolId(),
				toolStatusEntity.getToolEntity().getRealm().getName());
		JsonElement message = gson.fromJson(toolStatusEntity.getStatusMessageJson(),
				JsonElement.class);
		return new ToolStatusDTO(toolStatusEntity.getStatusCode(),
				message, toolStatusEntity.getStatusCreationDate(), toolDto);
	}
	
	protected void notifyToolStatusSaved(String toolId, ToolStatusDTO toolStatus) {
		// Publishing is skipped when the event system has not been initialized, so saving still
		// works without it.
		if(Events.isInitialized()) {
			Events.getInstance().publishGenericEvent(ToolCommunication.getToolTopic(toolId,
					ToolCommunication.CommunicationTopic.TOOL_STATUS_SAVED), toolStatus);
		}
	}
	
	
}
