/*
 * Holds one process-wide, replaceable function that builds a KpiView for a controller, and create
 * delegates to whichever function was last set or reset.
 */
package de.selsavel.server;

import de.selsavel.server.logic.kpi.view.BaseKpiView;
import de.selsavel.server.logic.kpi.view.KpiView;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.function.Function;

public class KpiViewFactory {
	private static Function<UserInteractionController, KpiView> creator = resetFactory();

	public static void setFactory(Function<UserInteractionController, KpiView> instance) {
		creator = instance;
	}

	public static KpiView create(UserInteractionController controller) {
		return creator.apply(controller);
	}

	/**
	 * Puts BaseKpiView::create back and returns it, which is also how the static field gets its
	 * first value.
	 */
	public static Function<UserInteractionController, KpiView> resetFactory() {
		creator = BaseKpiView::create;
		return creator;
	}
}
