/*
 * Provider variant in which perspectives are created as Spring beans, with prototype scope. The
 * constructor only stores the controller and uses the no-arg superclass constructor, because the
 * other one would call update() before applicationContext is injected. update() therefore runs in
 * init(), after injection, and it needs the context through createPerspective.
 */
package de.selsavel.server.perspectives.impl;

import de.selsavel.server.config.UiConfig;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Optional;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(scopeName = "prototype")
public class SpringPerspectiveProvider extends GenericPerspectiveProvider {

	@Autowired
	private ApplicationContext applicationContext;

	public SpringPerspectiveProvider(UserInteractionController uiController) {
		super();
		this.uiController = uiController;
	}

	@PostConstruct
	public void init() {
		update();
	}

	@Override
	protected GenericPerspective createPerspective(String key, PerspectiveConfiguration configuration, UserInteractionController uiController) {
		// Looks up a GenericPerspective bean by type with these constructor arguments, so
		// perspectives come from the context and not from new.
		return applicationContext.getBean(GenericPerspective.class, key, configuration, uiController);
	}

	@Override
	public Optional<GenericPerspective> getDynamicPerspective(String key) {
		// Same checks and outcomes as the base method; only the creation of the perspective
		// differs.
		Optional<PerspectiveConfiguration> optConfig = UiConfig.get().getDynamicConfiguration(key);
		if (!optConfig.isPresent()) {
			throw new IllegalArgumentException(String.format("dynamic configuration is not known: %s", key));
		}
		if (!isSubjectPermittedToPerspective(optConfig.get())) {
			return Optional.empty();
		}

		GenericPerspective persp = applicationContext.getBean(GenericPerspective.class, key, optConfig.get(), uiController);

		// The layout is whatever the last update() loaded, and it may be null when no user was
		// present.
		persp.setAppLayout(appLayout);

		return Optional.of(persp);
	}
}
