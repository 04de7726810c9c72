/*
 * Carries aggregate KPI value sets with the customer project they belong to. It is sent on the
 * auth bus as a value-transfer-from-acquisition-tool message.
 */
package de.selsavel.server.connect.event;

import de.selsavel.server.communication.AuthBusMessage;
import de.selsavel.server.communication.GlobalMessage;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;

import java.util.Collection;
import java.util.Objects;

@Deprecated
public class AggregateKpiValueSetMessage extends AuthBusMessage<Collection<AbstractAggregateKpiValueSet>> {
	private final CustomerProject project;

	
	/**
	 * Both payload and project must be non-null, or this throws NullPointerException.
	 */
	public AggregateKpiValueSetMessage(CustomerProject project, Collection<AbstractAggregateKpiValueSet> payload) {
		super(GlobalMessage.InfoMsgType.ValueTransferFromAcquisitionTool, Objects.requireNonNull(payload));
		this.project = Objects.requireNonNull(project);
	}
	
	
	public CustomerProject getProject(){
		return project;
	}

	
}
