/*
 * GenericPerspective managed by Spring with prototype scope, so the context yields a new instance
 * per request. When creating a view, it first asks the application context for a bean named by the
 * view classifier and passes itself and the controller as constructor arguments. Only when no such
 * bean exists does it fall back to the inherited creation.
 */
package de.selsavel.server.perspectives.impl;

import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.userinteraction.UserInteractionController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(scopeName = "prototype")
public class SpringGenericPerspective extends GenericPerspective {
	@Autowired
	private ApplicationContext applicationContext;

	public SpringGenericPerspective(String id, PerspectiveConfiguration configuration, UserInteractionController uiController) {
		super(id, configuration, uiController);
	}

	@Override
	protected <T extends ViewConfiguration> AbstractView<T> createViewInstance(UserInteractionController uiController, String classifier) {
		// A view class that is no Spring bean is placed by its class name, as in GenericPerspective.
		if (!applicationContext.containsBean(classifier)) {
			return super.createViewInstance(uiController, classifier);
		}
		@SuppressWarnings("unchecked")
		AbstractView<T> view = (AbstractView<T>) applicationContext.getBean(classifier, this, uiController);
		return view;
	}

}
