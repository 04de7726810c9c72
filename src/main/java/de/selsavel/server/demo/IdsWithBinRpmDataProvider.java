/*
 * Hands all work to DemoTools.createDemoProjectWithBinRPM with the given project name and realm.
 * Parameters and project owner are not read.
 */
package de.selsavel.server.demo;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.tools.DemoTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdsWithBinRpmDataProvider extends DemoDataProvider {
	private static final Logger logger = LoggerFactory.getLogger(IdsWithBinRpmDataProvider.class);

	public IdsWithBinRpmDataProvider() {
	}

	@Override
	public void accept(String pName, CustomerManager realm) {
		logger.info("create demo data {}", pName);
		DemoTools.createDemoProjectWithBinRPM(pName, realm);
	}
}
