package de.selsavel.server.userinteraction;

import de.selsavel.server.logic.kpi.KpiEnvironment;

/**
 * Makes the abstract controller instantiable and gives its views a KPI environment.
 */
public class SimpleUserInteractionController extends AbstractUserInteractionController {

	/**
	 * Holds the parameters the KPI views set for a recording (BaseKpiView.setRecording); no
	 * calculators are configured.
	 */
	private final KpiEnvironment kpiEnvironment = new KpiEnvironment().init();

	{
		kpiEnvironment.putParameter("currentRecording", null, true);
		kpiEnvironment.putParameter("currentAsset", null, true);
	}

	@Override
	public KpiEnvironment getKpiEnvironment() {
		return kpiEnvironment;
	}
}
