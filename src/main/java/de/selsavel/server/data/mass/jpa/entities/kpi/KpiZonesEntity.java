/*
 * Stores one version of a named set of zones: a key plus a list of ranges, each range holding a
 * back-reference to this entity. Ranges are appended with addRange or duplicated by the copy
 * constructor, and the stored list is read back ordered by lowerLimit.
 */
package de.selsavel.server.data.mass.jpa.entities.kpi;

import de.selsavel.server.data.mass.jpa.entities.version.AbstractVersionableEntity;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

@Entity
@Table(indexes = @Index(columnList = "key, versionStartDate"))
public class KpiZonesEntity extends AbstractVersionableEntity<KpiZonesEntity> {

    /**
     * ZoneRangeEntity owns the link through its zones field, so each range is created with this
     * entity as owner, as addRange and the copy constructor do. CascadeType.ALL saves and deletes
     * the ranges along with their zones.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "zones")
    @OrderBy("lowerLimit ASC")
    private List<ZoneRangeEntity> zoneValues = new ArrayList<>(); // Zones will be configured from the lowest to the highest.
    private String key; // Can only be set once in the constructor

    public KpiZonesEntity(String key, OffsetDateTime versionStartDate) {
        super(versionStartDate);
        Objects.requireNonNull(key);
        this.key = key;
    }

    public KpiZonesEntity(String key){
        this(key, OffsetDateTime.now());
    }

    /**
     * Copy constructor.
     */
    public KpiZonesEntity(KpiZonesEntity source, OffsetDateTime versionStartTime){
        this(source.key, versionStartTime);
        // Each range is rebuilt with this copy as its owner instead of being reused from the
        // source.
        this.zoneValues = source.zoneValues.stream()
                .map(zoneRangeEntity -> new ZoneRangeEntity(zoneRangeEntity, this))
                .collect(Collectors.toList());
    }

    public KpiZonesEntity() {
        super(OffsetDateTime.now());
    }

    public String getKey() {
        return key;
    }

    public List<ZoneRangeEntity> getZoneValues() {
        return Collections.unmodifiableList(zoneValues);
    }

    /**
     * Appends without sorting, so the ascending lowerLimit order only holds after a reload.
     * Returns this for chaining, for example new KpiZonesEntity("k").addRange("low", 0,
     * 10).addRange("high", 10, 20).
     */
    public KpiZonesEntity addRange(String rangeKey, double lowerLimit, double upperLimit){
        ZoneRangeEntity range = new ZoneRangeEntity(this, rangeKey, lowerLimit, upperLimit);
        this.zoneValues.add(range);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        KpiZonesEntity that = (KpiZonesEntity) o;
        return Objects.equals(key, that.key) && Objects.equals(zoneValues, that.zoneValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), key, zoneValues);
    }
}
