package de.selsavel.server.data.mass.jpa.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

/**
 * A named route of a project: an ordered list of {@link RouteItemEntity}s, i.e. the assets to
 * visit in turn (e.g. on an inspection round), with a description and the user who created it.
 */
@Entity
public class RouteEntity extends AbstractEntity {

	@ManyToOne
	private CustomerProject project;

	@ManyToOne
	private SelsavelUser creator;

	private String name;

	private String description;

	/**
	 * Items are saved with the route; the item's route column owns the link.
	 */
	@OneToMany(mappedBy = "route", cascade = CascadeType.ALL)
	@OrderBy("index ASC")
	private List<RouteItemEntity> items = new ArrayList<>();

	/**
	 * For JPA only.
	 */
	public RouteEntity() {
		super();
	}

	/**
	 * @param project     the project the route belongs to
	 * @param creator     the creating user; may be null
	 * @param name        the name, unique within the project
	 * @param description optional description
	 */
	public RouteEntity(CustomerProject project, SelsavelUser creator, String name, String description) {
		super();
		Objects.requireNonNull(project);
		this.project = project;
		this.creator = creator;
		this.name = name;
		this.description = description;
	}

	public CustomerProject getProject() {
		return project;
	}

	public SelsavelUser getCreator() {
		return creator;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Read-only view in route order.
	 */
	public List<RouteItemEntity> getItems() {
		return Collections.unmodifiableList(items);
	}

	/**
	 * Inserts the items at the given position (clamped to the list size) and assigns them to this
	 * route; the indexes of all items are renumbered from 0 in list order.
	 */
	public void addItems(int index, Collection<RouteItemEntity> newItems) {
		Objects.requireNonNull(newItems);
		// Each item's route is set before the insert, because the item side owns the link and only
		// that side is written.
		newItems.forEach(item -> item.setRoute(this));
		// The position is clamped, so on a 4-item list index -3 inserts at the front and index 10
		// appends at position 4.
		items.addAll(Math.max(0, Math.min(index, items.size())), newItems);
		resetIndexes();
	}

	/**
	 * Removes the items from this route (their route is cleared) and renumbers the remaining ones.
	 */
	public void removeItems(Collection<RouteItemEntity> itemsToRemove) {
		Objects.requireNonNull(itemsToRemove);
		items.removeIf(item -> {
			if (itemsToRemove.contains(item)) {
				// The route is cleared so that the removed item's row no longer points to this
				// route.
				item.setRoute(null);
				return true;
			}
			return false;
		});
		resetIndexes();
	}

	/**
	 * Removes all items from this route; their route is cleared.
	 */
	public void clearItems() {
		items.forEach(item -> item.setRoute(null));
		// No renumbering is needed here, because the list is empty afterwards.
		items.clear();
	}

	private void resetIndexes() {
		int index = 0;
		for (RouteItemEntity item : items) {
			item.setIndex(index++);
		}
	}

}
