/*
 * A borderless two-column Vaadin grid of localized key/value rows describing one asset. setData
 * keeps the given collection for getItems and builds rows from only its first element: the name,
 * the fixed and dynamic entity types, and then bearing or measurement-location attributes. Those
 * attributes are read through an AttributeDAO that shares the entity manager of a
 * CustomerProjectDAO opened on the current project's realm. init must run before setData, because
 * it creates the columns and resets the stored collection.
 */
package de.selsavel.server.uielements.widgets.assets;

import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;

import de.selsavel.server.assetmanagement.DynamicEntityType;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.types.beans.KeyValueBean;
import de.selsavel.server.perspectives.uielements.interfaces.GridDataProvider;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetDetailsGrid extends Grid<KeyValueBean<String>> implements GridDataProvider<AssetEntity> 
{
	private static final long serialVersionUID = -7966612675039609785L;

	private static final Logger logger = LoggerFactory.getLogger(AssetDetailsGrid.class);
	
	/** Holds the currently displayed Entity. */
	private Collection<AssetEntity> entities;
	/** The controller providing the current project. */
	private UserInteractionController uiController;
	
	/**
	 * Only stores the id and controller; columns are created later by init(), so the grid shows
	 * nothing until then.
	 */
	public AssetDetailsGrid(String id, UserInteractionController uiController)
	{
		super();
		setId(id);
		this.uiController = uiController;
	}
	
	/**
	 * uiController stays null here, and the attribute lookups in setData read the current project
	 * from it.
	 */
	public AssetDetailsGrid() 
	{
		super();
	}

	protected void initGUI()
	{
		// Starts with an empty collection so getItems does not return null before the first
		// setData.
		entities = new ArrayList<>();
		addColumns();
	    // With the header hidden, the captions set in addColumns are not shown to the user.
	    setHeaderVisible(false);
	    setSizeFull();
	}

	private void addColumns()
	{
		// Key column shows the bean's property text; the value column below shows its value.
		Column<KeyValueBean<String>, String> keyColumn = addColumn(bean -> bean.getProperty());
		keyColumn.setCaption(Localizer.text("attributeGrid.caption.key"));
				
		Column<KeyValueBean<String>, String> valueColumn = addColumn(bean -> bean.getValue());
		valueColumn.setCaption(Localizer.text("attributeGrid.caption.value"));
	}

	@Override
	public void init() {
		initGUI();
	}
	
	@Override
	public Component getComponent() 
	{
		return this;
	}
	
	@Override
	public void setData(Collection<AssetEntity> items) 
	{
		// Stored before the null and empty checks, so getItems returns exactly what was passed,
		// null included.
		this.entities = items;
		if (items == null) {
			setItems(new ArrayList<>());
			return;
		}
		
		// Only the first element is displayed; for an unordered collection, which one that is
		// depends on its iteration order.
		Optional<AssetEntity> optAsset = items.stream().findFirst();
		if (optAsset.isEmpty()) {
			setItems(new ArrayList<>());
			return;
		}
		
		AssetEntity entity =  optAsset.get();
		Collection<KeyValueBean<String>> details = new ArrayList<>();
		details.add(new KeyValueBean<>(Localizer.text("attributeGrid.attribute.name"), entity.getDefaultName()));
		// Fixed types are joined into one cell with " / ", so Bearing plus BearingSet gives
		// "<Bearing text> / <BearingSet text>". Each dynamic type adds the same label on a new
		// line of a second cell.
		StringBuilder entityTypesFix = new StringBuilder();
		StringBuilder entityTypesDyn = new StringBuilder();
		for (EntityType type: entity.getEntityTypes()) {
			if (type instanceof EntityType.FixedEntityType) {
				if (entityTypesFix.length() > 0) {
					entityTypesFix.append(" / ");
				}
				entityTypesFix.append(Localizer.text("entity.type.fixed." + type.toString()));
			} else if (type instanceof DynamicEntityType) {
				if (entityTypesDyn.length() > 0) {
					entityTypesDyn.append("\n");
				}
				entityTypesDyn.append("Demo-Lager");
			}
		}
		// A type row is added only when its builder is non-empty; both rows use the same key, so
		// an asset with both kinds shows two type rows.
		if (entityTypesFix.length() > 0) {
			details.add(new KeyValueBean<>(Localizer.text("attributeGrid.attribute.type"), entityTypesFix.toString()));
		}
		if (entityTypesDyn.length() > 0) {
			details.add(new KeyValueBean<>(Localizer.text("attributeGrid.attribute.type"), entityTypesDyn.toString()));
		}
		
		// The bearing check wins, so an asset that is both a bearing and a measurement location
		// gets only the bearing rows.
		if (isBearing(entity)) {
			details.addAll(getBearingAttributes(entity));
		}
		else if (isMeasurementLocation(entity)) {
			details.addAll(getMeasurementAttributes(entity));
		}
		 
		setItems(details);
	}
	
	@Override
	public Collection<AssetEntity> getItems() {
		return entities;
	}

	private boolean isBearing(AssetEntity entity) {
		// Either Bearing or BearingSet counts as a bearing.
		return entity.getEntityTypes().contains(EntityType.FixedEntityType.Bearing)
				|| entity.getEntityTypes().contains(EntityType.FixedEntityType.BearingSet);
	}

	private boolean isMeasurementLocation(AssetEntity entity) {
		return entity.getEntityTypes().contains(EntityType.FixedEntityType.MeasurementLocation);
	}
	
	/**
	 * Returns exactly one orientation row. The stored value becomes the suffix of a localization
	 * key: value "x" looks up "attributegrid.attribute.measurementLocation.orientation.x". A
	 * missing attribute shows the undefined text.
	 */
	public List<KeyValueBean<String>> getMeasurementAttributes(AssetEntity entity)
	{
		List<KeyValueBean<String>> attributes = new ArrayList<>();
		
		CustomerProject project = uiController.getCurrentProject();
		
		// The row is added to the outer list from inside the callback, and the list is returned
		// after consumeWith.
		DAOs.consumeWith(CustomerProjectDAO.class, project.getRealm(), dao -> {
			
			AttributeDAO aDao = new AttributeDAO(project.getRealm(), dao.getEm());
			Optional<String> optOrientation = aDao.getAttributeValue(
					entity, project.getProjectConfiguration(), Attributes.CoreAttribute.OrientationKey, String.class);
			String orientation = Localizer.text("attributegrid.attribute.undefined");
			if (optOrientation.isPresent()) {
				orientation = Localizer.text("attributegrid.attribute.measurementLocation.orientation." + optOrientation.get());
			}
			logger.debug("{}s Orientation={}", entity.getDefaultName(), orientation);
			
			attributes.add(new KeyValueBean<>(Localizer.text("attributegrid.attribute.measurementLocation.orientation"), orientation));
		});
	
		return attributes;
	}
	
	/**
	 * Always returns three rows in the order type, name, frequency. Each value starts as the
	 * undefined text, and only the bearing type is read from the DAO.
	 */
	private List<KeyValueBean<String>> getBearingAttributes(AssetEntity entity)
	{
		List<KeyValueBean<String>> attributes = new ArrayList<>();
		
		CustomerProject project = uiController.getCurrentProject();
		
		DAOs.consumeWith(CustomerProjectDAO.class, project.getRealm(), dao -> 
		{
			AttributeDAO aDao = new AttributeDAO(project.getRealm(), dao.getEm());
			
			Optional<String> optBearingType = aDao.getAttributeValue(
					entity, project.getProjectConfiguration(), Attributes.CoreAttribute.BearingType, String.class);
			Optional<String> optBearingName = Optional.empty();
			Optional<String> optBearingFrequency = Optional.empty();
			// The AttributeDAO is closed right after the single read; the values used afterwards
			// are already held in Optionals.
			aDao.close();
				
			String bearingType = Localizer.text("attributegrid.attribute.undefined");
			String bearingName = Localizer.text("attributegrid.attribute.undefined");
			String bearingFrequency = Localizer.text("attributegrid.attribute.undefined");
			if (optBearingType.isPresent()) {
				bearingType = optBearingType.get();
			}
			if (optBearingName.isPresent()) {
				bearingName = optBearingName.get();
			}
			if (optBearingFrequency.isPresent()) {
				bearingName = optBearingFrequency.get();
			}
			
			attributes.add(new KeyValueBean<>(Localizer.text("attributegrid.attribute.bearing.type"), bearingType));
			attributes.add(new KeyValueBean<>(Localizer.text("attributegrid.attribute.bearing.name"), bearingName));
			attributes.add(new KeyValueBean<>(Localizer.text("attributegrid.attribute.bearing.frequency"), bearingFrequency));
		});
		
		return attributes;
	}
}
