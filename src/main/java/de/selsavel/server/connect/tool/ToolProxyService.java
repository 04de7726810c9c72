/*
 * Hands out control proxies for tool ids, building a new proxy object on every call. Two proxies
 * for the same id therefore each hold their own subscriptions.
 */
package de.selsavel.server.connect.tool;

import de.selsavel.server.connect.tool.ieperator.IEPEratorControlProxy;
import de.selsavel.server.connect.tool.vlx.DefaultVlxControlProxy;
import de.selsavel.server.connect.tool.vlx.VlxControlProxy;

import org.springframework.stereotype.Service;

/**
 * Service for creating proxy instances.
 * 
 *
 */
@Service
public class ToolProxyService {
	private static ToolProxyService instance;

	/**
	 * The method is synchronized so that concurrent first calls create only one instance; it is
	 * separate from any instance the Spring container creates.
	 */
	public static synchronized ToolProxyService getInstance() {
		if (instance == null) {
			instance = new ToolProxyService();
		}
		return instance;
	}

	public VlxControlProxy forVlxId(String toolId) {
		return new DefaultVlxControlProxy(toolId);
	}

	public ToolControlProxy forToolId(String toolId) {
		return new DefaultToolControlProxy(toolId);
	}

	public SonaphoneControlProxy forSonaphone(String toolId) {
		return new DefaultSonaphoneControlProxy(toolId);
	}

	public IEPEratorControlProxy forIEPErator(String toolId) {
		return new IEPEratorControlProxy(toolId);
	}

	/**
	 * Same as {@link #forIEPErator(String)}.
	 */
	public IEPEratorControlProxy forVlxProxy(String toolId) {
		return forIEPErator(toolId);
	}

}
