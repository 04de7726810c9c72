/*
 * Contract for carrying one template attribute from asset to asset. It names the attribute and its
 * value class T, reads the optional value from a template asset under a configuration set, and
 * applies a value to a target through a DAO. It can also copy directly from a source asset,
 * reporting the outcome as a boolean.
 */
package de.selsavel.server.export;

import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;

import java.util.Optional;

public interface CopyActionAdapter <T> {
	
	public RegisteredAttribute getTemplateAttribute();
	
	public Optional<T> getTemplateAttributeValue(AssetEntity template, ConfigurationSet configurationSet);
	
	public boolean copy(AssetEntity source, AssetEntity target, AbstractRealmDAO<?> dao, ConfigurationSet configurationSet);
	
	public void applyTemplateAttributeValue(T value, AssetEntity target, AbstractRealmDAO<?> dao, ConfigurationSet configurationSet);
	
	public Class<T> getTemplateValueClass();
	

}
