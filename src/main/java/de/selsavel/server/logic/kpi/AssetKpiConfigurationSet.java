package de.selsavel.server.logic.kpi;

import java.util.HashMap;

/**
 * Collection of AssetKpi configurations, keyed by name
 * 
 */
public class AssetKpiConfigurationSet extends HashMap<String, AssetKpiConfiguration> {

    /**
     * Needed because HashMap is Serializable.
     */
    private static final long serialVersionUID = -6867942487431633055L;

}
