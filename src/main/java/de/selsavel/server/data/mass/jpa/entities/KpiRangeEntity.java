/*
 * Persists one KPI threshold band: a KPI id, a severity and lower/upper limits, optionally scoped
 * to a project and an asset, plus an enabled flag. Instances are built by a constructor plus the
 * fluent limit setters, duplicated with the copy constructor or copy(toAsset), and turned into the
 * logic-level KpiRange by toKpiRange.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.logic.kpi.KpiRange;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

@Entity
public class KpiRangeEntity extends AbstractEntity {

  @ManyToOne
  private CustomerProject project;

  @ManyToOne
  private AssetEntity asset;

  /**
   * The only non-nullable column; project and asset may stay null, as the two-argument constructor
   * leaves them.
   */
  @Column(nullable = false)
  private String kpiId;

  private double lowerLimit;
  private double upperLimit;

  @Enumerated(EnumType.STRING)
  private KpiRange.KpiRangeSeverity severity;

  public KpiRangeEntity(CustomerProject project, AssetEntity asset, String kpiId,
                        KpiRange.KpiRangeSeverity severity) {
    this.project = project;
    this.asset = asset;
    this.kpiId = kpiId;
    this.severity = severity;
  }

  public KpiRangeEntity(String kpiId, KpiRange.KpiRangeSeverity severity) {
    this.kpiId = kpiId;
    this.severity = severity;
  }


  /**
   * Delegates project, asset, id and severity to the four-argument constructor, then copies limits
   * and enabled; the copy shares the project and asset references of source.
   */
  public KpiRangeEntity(KpiRangeEntity source) {
    this(source.project, source.asset, source.kpiId, source.severity);
    this.lowerLimit = source.lowerLimit;
    this.upperLimit = source.upperLimit;
    this.enabled = source.enabled;
  }

  /**
   * Defaults to true, so new ranges start enabled unless a copy overwrites the flag.
   */
  private boolean enabled = true;

  public KpiRangeEntity() {}

  public double getLowerLimit() {
    return lowerLimit;
  }

  public double getUpperLimit() {
    return upperLimit;
  }

  public KpiRange.KpiRangeSeverity getSeverity() {
    return severity;
  }

  public KpiRangeEntity setLowerLimit(double lowerLimit) {
    this.lowerLimit = lowerLimit;
    return this;
  }

  public KpiRangeEntity setUpperLimit(double upperLimit) {
    this.upperLimit = upperLimit;
    return this;
  }

  public AssetEntity getAsset() {
    return asset;
  }

  public CustomerProject getProject() {
    return project;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Only severity and both limits reach the KpiRange; project, asset, kpiId and enabled are
   * dropped.
   */
  public KpiRange toKpiRange() {
    return new KpiRange(severity, lowerLimit, upperLimit);
  }

  public String getKpiId() {
    return kpiId;
  }

  /**
   * Like the copy constructor, but the asset is replaced by toAsset while the project is kept.
   */
  public KpiRangeEntity copy(AssetEntity toAsset) {
    KpiRangeEntity result = new KpiRangeEntity(project, toAsset, kpiId, severity);
    result.enabled = enabled;
    result.lowerLimit = lowerLimit;
    result.upperLimit = upperLimit;
    return result;
  }

  public void setAsset(AssetEntity asset) {
    this.asset = asset;
  }

  @Override
  public String toString() {
    return "KpiRangeEntity [asset=" + asset + ", kpiId=" + kpiId + ", severity="
        + severity + "]";
  }

}
