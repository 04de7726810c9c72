/*
 * Links one KPI to one asset within a configuration set and keeps two version histories for it,
 * one of ranges and one of zones. Each history is ordered newest first by version start date. The
 * add methods append and re-sort, the remove methods drop by position, and the getLatest methods
 * read index 0. addVersion and removeVersion change both lists together, which keeps them the same
 * length that the main constructor checks.
 */
package de.selsavel.server.data.mass.jpa.entities.kpi;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.version.AbstractVersionableEntity;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 *
 * This entity specifies a KPI that is assigned to a specific {@link AssetEntity}.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"configSet_id", "asset_id", "kpi_id", "versionStartDate"})) // A KPI can only be assigned once to an asset in a specific configuration set per version start date.
public class KpiToAssetAssignmentEntity extends AbstractVersionableEntity<KpiToAssetAssignmentEntity> {

    @ManyToOne
    @JoinColumn(name = "configSet_id")
    private ConfigurationSet configSet; // The configuration set that this assignment belongs to.

    @ManyToOne
    @JoinColumn(name = "asset_id")
    private AssetEntity asset; // The asset to be monitored.

    @ManyToOne
    @JoinColumn(name = "kpi_id")
    private KpiEntity kpi; // The KPI that will be calculated for the asset.

    // Persisting, merging or removing the assignment cascades to every ranges version, and
    // @OrderBy returns a loaded list newest first, the same order the add methods restore.
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE})
    @OrderBy("versionStartDate DESC")
    @JoinColumn(name = "ranges_id")
    private List<KpiRangesEntity> rangesVersions = new ArrayList<>(); // Contains multiple versions over time of the ranges that are configured for the KPI. The first element is the latest version.

    // Cascades and loads like the ranges versions above, so both lists share one newest-first
    // order.
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE})
    @OrderBy("versionStartDate DESC")
    @JoinColumn(name = "zones_id")
    private List<KpiZonesEntity> zonesVersions = new ArrayList<>(); // Contains multiple versions over time of the zones that are configured for the KPI. The first element is the latest version.

    // configSet, kpi and both lists must be non-null and the lists the same length; for example,
    // two ranges versions with one zones version throw IllegalArgumentException. asset is stored
    // without a check. The lists are kept as given and not re-sorted, so they must already be
    // newest first for the getLatest methods to be right.
    public KpiToAssetAssignmentEntity(ConfigurationSet configSet, KpiEntity kpi, AssetEntity asset, List<KpiRangesEntity> rangesVersions, List<KpiZonesEntity> zonesVersions, OffsetDateTime versionStartTime) {
        super(versionStartTime);
        Objects.requireNonNull(configSet);
        Objects.requireNonNull(kpi);
        Objects.requireNonNull(rangesVersions);
        Objects.requireNonNull(zonesVersions);
        if (zonesVersions.size() != rangesVersions.size()) {
            throw new IllegalArgumentException("Zones and ranges must always have the same amount of versions!");
        }
        this.configSet = configSet;
        this.asset = asset;
        this.kpi = kpi;
        this.rangesVersions = rangesVersions;
        this.zonesVersions = zonesVersions;
    }

    // configSet, asset and kpi are shared by reference. Every ranges and zones version is rebuilt
    // through its own copy constructor with the new start time, in the source's order, into new
    // lists.
    public KpiToAssetAssignmentEntity(KpiToAssetAssignmentEntity assignmentEntity, OffsetDateTime versionStartTime){
        super(versionStartTime);
        this.configSet = assignmentEntity.configSet;
        this.asset = assignmentEntity.asset;
        this.kpi = assignmentEntity.kpi;
        this.rangesVersions = assignmentEntity.rangesVersions.stream()
                .map(rangesEntity -> new KpiRangesEntity(rangesEntity, versionStartTime))
                .collect(Collectors.toList());
        this.zonesVersions = assignmentEntity.zonesVersions.stream()
                .map(zonesEntity -> new KpiZonesEntity(zonesEntity, versionStartTime))
                .collect(Collectors.toList());
    }

    // Two empty lists pass the size check (0 == 0), so getLatestZones and getLatestRanges return
    // empty until addVersion is called.
    public KpiToAssetAssignmentEntity(ConfigurationSet configSet, KpiEntity kpi, AssetEntity asset, OffsetDateTime versionStartTime){
        this(configSet, kpi, asset, new ArrayList<>(), new ArrayList<>(), versionStartTime);
    }

    public KpiToAssetAssignmentEntity(ConfigurationSet configSet, KpiEntity kpi, AssetEntity asset){
        this(configSet, kpi, asset, OffsetDateTime.now());
    }

    // Leaves configSet, asset and kpi null and both lists empty; JPA needs a no-argument
    // constructor to instantiate the entity when loading.
    public KpiToAssetAssignmentEntity() {
        super(OffsetDateTime.now());
    }

    public AssetEntity getAsset() {
        return asset;
    }

    public void setAsset(AssetEntity asset) {
        this.asset = asset;
    }

    public ConfigurationSet getConfigSet() {
        return configSet;
    }

    public KpiEntity getKpi() {
        return kpi;
    }

    public void setKpi(KpiEntity kpi) {
        this.kpi = kpi;
    }

    // Returns a read-only view, so changes go through the add and remove methods that keep the
    // newest-first order.
    public List<KpiRangesEntity> getRangesVersions() {
        return Collections.unmodifiableList(rangesVersions);
    }

    public List<KpiZonesEntity> getZonesVersions() {
        return Collections.unmodifiableList(zonesVersions);
    }

    // For example, with versions starting at T1 < T2, adding a pair starting at T3 > T2 puts it at
    // index 0 of both lists, making it the latest.
    public void addVersion(KpiZonesEntity zonesEntity, KpiRangesEntity rangesEntity){
        addZonesVersion(zonesEntity);
        addRangesVersion(rangesEntity);
    }

    public void addZonesVersion(KpiZonesEntity zonesEntity){
        this.zonesVersions.add(zonesEntity);
        // Sorting descending after each append keeps index 0 the newest; List.sort is stable, so
        // equal start dates keep insertion order.
        this.zonesVersions.sort(Comparator.comparing(AbstractVersionableEntity::getVersionStartDate, Comparator.reverseOrder()));
    }

    public void addRangesVersion(KpiRangesEntity rangesEntity){
        this.rangesVersions.add(rangesEntity);
        this.rangesVersions.sort(Comparator.comparing(AbstractVersionableEntity::getVersionStartDate, Comparator.reverseOrder()));
    }

    // Index 0 is the latest version and the same index is applied to both lists; an index outside
    // a list makes List.remove throw IndexOutOfBoundsException.
    public void removeVersion(int versionIndex){
        removeZonesVersion(versionIndex);
        removeRangesVersion(versionIndex);
    }

    public void removeZonesVersion(int versionIndex){
        this.zonesVersions.remove(versionIndex);
    }

    public void removeRangesVersion(int versionIndex){
        this.rangesVersions.remove(versionIndex);
    }

    // Index 0 is the newest because of @OrderBy on load and the re-sort in addZonesVersion.
    public Optional<KpiZonesEntity> getLatestZones(){
        if (zonesVersions.isEmpty()) return Optional.empty();
        return Optional.of(zonesVersions.get(0));
    }

    public Optional<KpiRangesEntity> getLatestRanges(){
        if (rangesVersions.isEmpty()) return Optional.empty();
        return Optional.of(rangesVersions.get(0));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        KpiToAssetAssignmentEntity that = (KpiToAssetAssignmentEntity) o;
        // The version lists compare element by element in order, so the same versions in a
        // different order are not equal.
        return Objects.equals(configSet, that.configSet) && Objects.equals(asset, that.asset) && Objects.equals(kpi, that.kpi) && rangesVersions.equals(that.rangesVersions) && zonesVersions.equals(that.zonesVersions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), configSet, asset, kpi, rangesVersions, zonesVersions);
    }

    @Override
    public String toString() {
        return "KpiToAssetAssignmentEntity [" +
                "configSet=" + this.configSet +
                ", asset=" + this.asset +
                ']';
    }
}
