/*
 * VLX config operations: the request methods only trigger a send, and the receive methods return a
 * SyncRequest that carries the reply.
 */
package de.selsavel.server.connect.tool.vlx;

import de.selsavel.server.connect.tool.ToolControlProxy;
import de.selsavel.server.events.impl.SyncRequest;
import de.selsavel.server.importer.parser.VlConfigWrapper;

public interface VlxControlProxy extends ToolControlProxy
{
	public void requestConfigVersion();
	public void requestConfig();
	public SyncRequest<String> receiveConfigVersion();
	public SyncRequest<VlConfigWrapper> receiveConfig();
}
