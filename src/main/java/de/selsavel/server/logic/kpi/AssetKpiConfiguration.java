package de.selsavel.server.logic.kpi;

/**
 * Asset KPI configuration JSON POJO 
 * 
 * Determines current acceleration and rotational speed 
 *
 */
public class AssetKpiConfiguration {

    /**
     * Immutable; the two URLs cannot be changed after construction either.
     */
    private final String kpi;
    private String accelerationLocationUrl;
    private String rotationalSpeedLocationUrl;

    public AssetKpiConfiguration(String kpi, String accelerationLocationUrl, String rotationalSpeedLocationUrl) {
        this.kpi = kpi;
        this.accelerationLocationUrl = accelerationLocationUrl;
        // Values are taken as given, with no null or format check.
        this.rotationalSpeedLocationUrl = rotationalSpeedLocationUrl;
    }

    /**
     * KPI to be calculated
     * 
     * @return 
     */
    public String getKpi() {
        return kpi;
    }

    /**
     * The current acceleration location
     * 
     * @return 
     */
    public String getAccelerationLocationUrl() {
        return accelerationLocationUrl;
    }

    /**
     * The current rotational speed location
     * @return 
     */
    public String getRotationalSpeedLocationUrl() {
        return rotationalSpeedLocationUrl;
    }
}
