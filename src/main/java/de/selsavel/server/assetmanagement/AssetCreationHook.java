/*
 * Callback contract with one method that receives a configuration set, a parent asset and a DAO.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;

public interface AssetCreationHook {
	
	public void afterAssetCreated(ConfigurationSet configSet, 
			AssetEntity parent, 
			AbstractRealmDAO<?> dao);
}
