package de.selsavel.server.data.mass.jpa.entities;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * {@link RouteItemEntity} describes a route item, so an asset with some additional meta data that is important
 * in a route environment.
 *
 */
@Entity
@Table(uniqueConstraints = {
		@UniqueConstraint(columnNames = {"route_id", "name", "asset_id"}),
		@UniqueConstraint(columnNames = {"route_id", "parent_id", "index"})
})
public class RouteItemEntity extends AbstractEntity {
	// Route, name and asset together must be unique, and route, parent and index must also be
	// unique, so two siblings cannot share an index.
	@ManyToOne
	@JoinColumn(name = "route_id")
	private RouteEntity route;

	@ManyToOne
	@JoinColumn(name = "parent_id")
	private RouteItemEntity parent;

	private String name;
	private String description;

	// The column is named "index", which is also an SQL keyword.
	private int index;

	// Mapped one-to-one, so an asset is intended to belong to at most one route item.
	@OneToOne
	@JoinColumn(name = "asset_id")
	private AssetEntity asset;


	public RouteItemEntity() {
	}

	/**
	 * instantiates a new {@link RouteItemEntity}
	 *
	 * @param route       a valid {@link RouteEntity}
	 * @param asset       the associated {@link AssetEntity}
	 * @param name        a short descriptive name
	 * @param description optional description
	 * @param index       the index of this item
	 */
	public RouteItemEntity(RouteEntity route, AssetEntity asset, String name, String description, int index) {
		this.asset = asset;
		this.route = route;

		this.name = name;
		this.description = description;
		this.index = index;
	}

	/**
	 * instantiates a new {@link RouteItemEntity} without name and description and with index 0
	 *
	 * @param route a valid {@link RouteEntity}
	 * @param asset the associated {@link AssetEntity}
	 */
	public RouteItemEntity(RouteEntity route, AssetEntity asset) {
		// Every item made this way gets index 0, so a second one under the same route and parent
		// breaks the unique constraint.
		this(route, asset, null, null, 0);
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public RouteEntity getRoute() {
		return route;
	}

	public void setRoute(RouteEntity route) {
		this.route = route;
	}

	public AssetEntity getAsset() {
		return asset;
	}

	public void setAsset(AssetEntity asset) {
		this.asset = asset;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return "RouteItemEntity [index=" + index + ", asset=" + asset + "]";
	}
}
