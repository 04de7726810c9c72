/*
 * Imports a text file bundled under the classpath folder textimport into the realm, as a project
 * named by the caller. A progress listener is attached and no asset is set.
 */
package de.selsavel.server.demo;

import de.selsavel.server.data.dataimport.UrlImporter;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.importer.ProgressAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmallMultiChannelProvider extends DemoDataProvider {
	private static final Logger logger = LoggerFactory.getLogger(SmallMultiChannelProvider.class);
	private static final String name = "Rohdaten_1638  m de h_small.txt";

	@Override
	public void accept(String proName, CustomerManager realm) {
		UrlImporter imp = new UrlImporter(proName,
				getClass().getResource("/textimport/" + name));

		ProgressAdapter p = new ProgressAdapter();
		imp.addSaveListener(p);

		imp.getMeta().setName(proName);
		logger.warn("not asset chosen!");
		AssetEntity asset = null;

		// The owner comes from getProjectOwner, so a login set beforehand takes precedence over
		// the current user.
		imp.saveToDb(realm, imp.getMeta(), asset, getProjectOwner());
	}

}
