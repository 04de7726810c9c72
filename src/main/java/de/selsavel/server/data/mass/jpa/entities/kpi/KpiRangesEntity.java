/*
 * Holds a versioned list of KPI ranges that this entity owns. The ranges are loaded eagerly,
 * sorted by lowerLimit on load, and saved or deleted with the entity, and any range taken out of
 * the list is deleted by orphan removal. The copy constructor starts a new version from an
 * existing one by copying each range.
 */
package de.selsavel.server.data.mass.jpa.entities.kpi;

import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.version.AbstractVersionableEntity;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

@Entity
public class KpiRangesEntity extends AbstractVersionableEntity<KpiRangesEntity> {

    /**
     * The lowerLimit order is applied only when loading; addRange appends or inserts at the given
     * index without re-sorting.
     */
    @JoinColumn(name = "range_id")
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("lowerLimit ASC")
    private List<KpiRangeEntity> ranges = new ArrayList<>();

    /**
     * Stamps the new version with the current time.
     */
    public KpiRangesEntity() {
        this(OffsetDateTime.now());
    }

    public KpiRangesEntity(OffsetDateTime versionStartTime) {
        super(versionStartTime);
    }

    public KpiRangesEntity(KpiRangesEntity source, OffsetDateTime versionStartTime) {
        this(versionStartTime);
        // Each range is built anew through KpiRangeEntity's copy constructor, so the new version
        // does not share range objects with the source.
        ranges = source.ranges.stream().map(KpiRangeEntity::new).collect(Collectors.toList());
    }

    public List<KpiRangeEntity> getRanges() {
	// Callers get a read-only view; changes must go through addRange and removeRange.
	return Collections.unmodifiableList(ranges);
    }

    public void removeRange(KpiRangeEntity rangeEntity) {
	this.ranges.remove(rangeEntity);
    }

    /**
     * Removes by position and throws IndexOutOfBoundsException for an index outside the list.
     */
    public void removeRange(int i) {
	this.ranges.remove(i);
    }

    public void addRange(KpiRangeEntity rangeEntity) {
	ranges.add(rangeEntity);
    }

    public void addRange(int i, KpiRangeEntity rangeEntity) {
	ranges.add(i, rangeEntity);
    }

    @Override
    public boolean equals(Object o) {
	if (this == o) {
	    return true;
	}
	if (o == null || getClass() != o.getClass()) {
	    return false;
	}
	if (!super.equals(o)) {
	    return false;
	}
	KpiRangesEntity that = (KpiRangesEntity) o;
	return ranges.equals(that.ranges);
    }

    @Override
    public int hashCode() {
	return Objects.hash(super.hashCode(), ranges);
    }

    @Override
    public String toString() {
	return "KpiRangesEntity [ranges=" + ranges + "]";
    }
}
