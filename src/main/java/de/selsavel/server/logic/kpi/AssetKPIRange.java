/*
 * Holds one asset's KPI ranges, converted from entities, together with an enabled flag.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;

import java.util.List;
import java.util.stream.Collectors;

public class AssetKPIRange {



  public AssetKPIRange(List<KpiRangeEntity> kpiRanges) {
    this.kpiRanges = kpiRanges.stream().map(re -> re.toKpiRange()).collect(Collectors.toList());
    // The range is enabled when at least one entity is enabled. An empty list gives false, which
    // overrides the field's default of true.
    this.enabled = kpiRanges.stream().filter(re -> re.isEnabled()).findFirst().isPresent();
  }



  private boolean enabled = true;

  private List<KpiRange> kpiRanges;



  /**
   * This constructor leaves kpiRanges null and enabled true.
   */
  public AssetKPIRange() {
  }
  public List<KpiRange> getKpiRanges() {
    return kpiRanges;
  }



  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
