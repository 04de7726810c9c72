package de.selsavel.server.data.mass.jpa.entities.kpi;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * One zone of a {@link KpiZonesEntity}: a key and the range [lowerLimit, upperLimit] it covers;
 * the limits may be infinite for the outermost zones.
 */
@Entity
public class ZoneRangeEntity extends AbstractEntity {

    @ManyToOne(optional = false)
    @JoinColumn(nullable = false)
    private KpiZonesEntity zones;

    private String rangeKey;

    private double lowerLimit;

    private double upperLimit;

    /**
     * For JPA only.
     */
    public ZoneRangeEntity() {
    }

    /**
     * Only zones is required. rangeKey may be null, and lowerLimit is not checked against
     * upperLimit.
     */
    public ZoneRangeEntity(KpiZonesEntity zones, String rangeKey, double lowerLimit, double upperLimit) {
        Objects.requireNonNull(zones);
        this.zones = zones;
        this.rangeKey = rangeKey;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
    }

    /**
     * Copy of the source range for another zones version.
     */
    public ZoneRangeEntity(ZoneRangeEntity source, KpiZonesEntity zones) {
        // Copies key and limits but binds the copy to the given zones, never to the source's own;
        // a null zones throws NullPointerException.
        this(zones, source.rangeKey, source.lowerLimit, source.upperLimit);
    }

    public double getLowerLimit() {
        return lowerLimit;
    }

    public double getUpperLimit() {
        return upperLimit;
    }
}
