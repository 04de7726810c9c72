/*
 * Holds an asset's URL or regex, its project and realm, and its named KPI ranges. Only getters are
 * exposed.
 */
package de.selsavel.server.logic.kpi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AssetRanges {


  private String assetUrl;
  private String assetRegex;
  private String project;
  private String realm;
  private final Map<String, AssetKPIRange> ranges = new LinkedHashMap<>();

  public AssetRanges() {
  }

  public String getAssetUrl() {
    return assetUrl;
  }

  public String getProject() {
    return project;
  }

  /**
   * Returns a read-only view in insertion order; later changes to the backing map stay visible
   * through it.
   */
  public Map<String, AssetKPIRange> getRanges() {
    return Collections.unmodifiableMap(ranges);
  }

  public String getRealm() {
    return realm;
  }

  public String getAssetRegex() {
    return assetRegex;
  }

}
