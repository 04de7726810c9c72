/*
 * Spring component that appends four generated recordings to the demo project. It does so only
 * when the configuration forces the in-memory database and demo data is enabled. Both assets are
 * looked up by the URLs in the parameter map.
 */
package de.selsavel.server.demo;

import config.AppConfig;

import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.tools.DemoTools;

import java.util.Collections;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

import tools.TestDataTools;

@Component
public class TestSignalProvider extends DemoDataProvider {

	public TestSignalProvider() {
	}

	@Override
	public void accept(String pName, CustomerManager realm) {
		// forceMemDb defaults to false, so nothing happens without that setting. pName and realm
		// are not used; the lookups go through the demo project's realm.
		if (AppConfig.get().get("forceMemDb", false)
				&& GlobalConfig.get().addDemo) {
			CustomerProject demoProject = DemoTools.getDemoProject();

			// Both keys must be present, since a missing one makes toString throw
			// NullPointerException. An asset that is not found becomes null, and locAssets then
			// holds a single null.
			String assetUrl = mapStringParameters.get("asset").toString();
			String channelUrl = mapStringParameters.get("channelUrl").toString();
			AssetEntity doAsset = DAOs.with(ConfigurationDAO.class, DemoTools.getDemoProject().getRealm(),
					dao -> dao.getAsset(assetUrl)).orElse(null);
			Set<AssetEntity> locAssets = Collections.singleton(DAOs.with(ConfigurationDAO.class, DemoTools.getDemoProject().getRealm(),
					dao -> dao.getAsset(channelUrl)).orElse(null));

			// Each supplier builds its recording only when it is called. The four calls differ in
			// start time and in the second generator argument (5, 10, 15 and 20), while 1000 and
			// 10.0 stay the same.
			TestDataTools.appendRecordingToProject(demoProject, doAsset,
					locAssets, DateTime.parse("2018-01-01T10:00Z"), () -> TestDataTools.sinusRecWithDisturbance(1000, 5.0, 10.0));
			TestDataTools.appendRecordingToProject(demoProject, doAsset,
					locAssets, DateTime.parse("2018-01-01T11:00Z"), () -> TestDataTools.sinusRecWithDisturbance(1000, 10.0, 10.0));
			TestDataTools.appendRecordingToProject(demoProject, doAsset,
					locAssets, DateTime.parse("2018-01-02T10:00Z"), () -> TestDataTools.sinusRecWithDisturbance(1000, 15.0, 10.0));
			TestDataTools.appendRecordingToProject(demoProject, doAsset,
					locAssets, DateTime.parse("2018-01-02T10:30Z"), () -> TestDataTools.sinusRecWithDisturbance(1000, 20.0, 10.0));
		}
	}
}
