/*
 * Builds the list of perspectives offered to the current user from the perspective configuration,
 * and keeps a per-user layout of divider positions. update() rebuilds the list: each config entry
 * becomes either a generic perspective or a reflectively created class perspective, is added only
 * if the subject passes a permission check, and the list is re-sorted. After that it loads the
 * saved AppLayout and hands it to every GenericPerspective. AppLayout writes itself as JSON to the
 * user settings on each divider change, and close() detaches attached perspectives and empties the
 * list.
 */
package de.selsavel.server.perspectives.impl;

import com.google.gson.JsonSyntaxException;

import de.selsavel.server.config.UiConfig;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.UserSettings;
import de.selsavel.server.perspectives.AbstractDiagnosticPerspective;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.Perspective;
import de.selsavel.server.perspectives.PerspectiveProvider;
import de.selsavel.server.security.PermissionHelper;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.tools.FileTools;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

public class GenericPerspectiveProvider implements PerspectiveProvider {
	private final static Logger logger = LoggerFactory.getLogger(GenericPerspectiveProvider.class);
	
	protected UserInteractionController uiController;
	private final List<Perspective> perspectives = new ArrayList<Perspective>();
	
	public static class AppLayout {
		/**
		 * Divider positions keyed first by perspective id, then by divider id; Gson serializes
		 * this map into the user settings.
		 */
		private final Map<String, Map<String, Float>> dividerLocations = new HashMap<>();
		
		public void updateDividerLocation(String perspectiveID, String dividerID, float location) {
			logger.debug("updateDividerLocation {} - {}", perspectiveID, dividerID);
			// For an unseen perspective getOrDefault returns a new map that is not yet stored,
			// which is why the put below is needed.
			Map<String, Float> perspMap = dividerLocations.getOrDefault(perspectiveID, new HashMap<>());
			perspMap.put(dividerID, location);
			dividerLocations.put(perspectiveID, perspMap);
			// Every single update persists the whole layout, so each divider move opens a DAO and
			// runs a transaction.
			storeAppLayout();
		}
		
		/**
		 * Returns defaultLoc when either the perspective or the divider has no stored value, e.g.
		 * an empty layout with defaultLoc 0.3 returns 0.3.
		 */
		public float getDividerLocation(String perspectiveID, String dividerID, float defaultLoc) {
			Map<String, Float> perspMap = dividerLocations.getOrDefault(perspectiveID, new HashMap<>());
			if (perspMap.containsKey(dividerID)) {
				return perspMap.get(dividerID);
			} else {
				return defaultLoc;
			}
		}
		
		private void storeAppLayout() {
			logger.info("storeAppLayout");
			try (UserDAO dao = new UserDAO()) {
				// The whole layout for all perspectives is serialized and replaces the previous
				// LAST_APP_LAYOUT value.
				String savedAppLayout = FileTools.gson().toJson(this);
				UserSettings settings = dao.getOrCreateUserSettings();
				dao.inTransaction(em -> settings.set(UserSettings.UserSettingsKey.LAST_APP_LAYOUT, savedAppLayout));
			}
		}
	}

	protected AppLayout appLayout;


	/**
	 * Builds the list at once; the no-arg constructor leaves uiController null and the list empty
	 * until a subclass sets the controller and calls update().
	 */
	public GenericPerspectiveProvider(UserInteractionController uiController) {
		super();
		Objects.requireNonNull(uiController);
		this.uiController = uiController;
		update();
	}
	
	public GenericPerspectiveProvider() {
		super();
	}

	@Override
	public GenericPerspectiveProvider update() {
		// Clearing first makes repeated calls rebuild from the current config and permissions
		// instead of appending.
		this.perspectives.clear();
		for(Map.Entry<String, PerspectiveConfiguration> entry : UiConfig.get().getPerspectiveConfig().entrySet()) {
			// Keys starting with "$" name generic perspectives; any other key is taken as a simple
			// class name in this package.
			if (entry.getKey().startsWith("$")) {
				initGenericPerspective(entry.getKey(), entry.getValue());
			} else {
				initClassPerspective(entry.getKey(), entry.getValue());
			}
		}
		// Runs after the list is built so every GenericPerspective created above receives the
		// layout.
		loadLastAppLayout();
		return this;
	}
	
	/**
	 * Unauthenticated subjects see nothing, WHEN_AUTHENTICATED items need nothing more, and any
	 * other visibility, including null, requires the project permission.
	 */
	private boolean isSubjectPermittedToPerspectiveItem(PerspectiveConfiguration configuration) {
		if (!Subjects.getSubject().isAuthenticated()) {
			return false;
		}
		if(configuration.getItemVisibility() == PerspectiveConfiguration.ItemVisibility.WHEN_AUTHENTICATED) return true;
		
		return PermissionHelper.subjectIsPermittedByProject(configuration.getPermission(), uiController.getCurrentProject());
	}
	
	/**
	 * Ignores item visibility: once authenticated, the project permission is always required.
	 */
	protected boolean isSubjectPermittedToPerspective(PerspectiveConfiguration configuration) {
		if (!Subjects.getSubject().isAuthenticated()) {
			return false;
		}
		return PermissionHelper.subjectIsPermittedByProject(configuration.getPermission(), uiController.getCurrentProject());
	}

	@Override
	public Optional<GenericPerspective> getDynamicPerspective(String key) {
		Optional<PerspectiveConfiguration> optConfig = UiConfig.get().getDynamicConfiguration(key);
		// An unknown key throws, while a known key without permission yields an empty Optional.
		if(!optConfig.isPresent()) throw new IllegalArgumentException(String.format("dynamic configuration is not known: %s", key));
		if(!isSubjectPermittedToPerspective(optConfig.get())) return Optional.empty();

		// Created fresh on each call and not added to the list; it shares the current appLayout,
		// which is null if no user was present at the last update().
		GenericPerspective persp = new GenericPerspective(key, optConfig.get(), this.uiController);

		persp.setAppLayout(appLayout);

		return Optional.of(persp);
	}

	@SuppressWarnings("unchecked")
	private void initClassPerspective(String className, PerspectiveConfiguration value) {
		try {
			Class<?> perspClass = Class.forName("de.selsavel.server.perspectives.impl." + className);

			AbstractPerspective persp;

			// Diagnostic perspectives take the controller in their constructor; all others need a
			// public no-arg constructor.
			if (AbstractDiagnosticPerspective.class.isAssignableFrom(perspClass)) {
				persp = (AbstractPerspective) perspClass.getConstructor(UserInteractionController.class)
						.newInstance(this.uiController);
			} else {
				persp = (AbstractPerspective) perspClass.newInstance();
			}

			// The instance is built before the permission check, and a denied one is simply
			// dropped.
			if (isSubjectPermittedToPerspective(value)) {
				perspectives.add(persp);
				sortPerspectives();
			}

		} catch (ClassCastException | NoSuchMethodException | ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| SecurityException e) {
			// A failure is logged and only this entry is skipped, so the remaining entries still
			// load.
			logger.error("Error adding perspective {}", className, e);
		}
	}

	private void initGenericPerspective(String key, PerspectiveConfiguration configuration) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(configuration);
		if(isSubjectPermittedToPerspectiveItem(configuration)) {
			registerPerspective(createPerspective(key, configuration, uiController));
		}
	}
	
	/**
	 * Factory hook; SpringPerspectiveProvider overrides it to obtain a Spring bean.
	 */
	protected GenericPerspective createPerspective(String key, PerspectiveConfiguration configuration, final UserInteractionController uiController) {
		return new GenericPerspective(key, configuration, uiController);
	}
	
	protected void registerPerspective(GenericPerspective perspective) {
		Objects.requireNonNull(perspective);
		this.perspectives.add(perspective);
		sortPerspectives();
	}
	
	@Override
	public List<Perspective> getPerspectives() {
		// Read-only view of the live list, so later update() or close() calls show through it.
		return Collections.unmodifiableList(this.perspectives);
	}
	
	@Override
	public void close() {
		// A failing detach is logged and the loop goes on, so the other perspectives are still
		// detached and the list still cleared.
		perspectives.forEach(perspective -> {
			if(perspective.isAttached()) {
				try {
					perspective.detach();
				} catch(Exception ex) {
					logger.warn("error detaching {}", perspective.getId(), ex);
				}
			}
		});
		perspectives.clear();
	}
	
	@Override
	public Optional<Perspective> getPerspective(String id) {
		Objects.requireNonNull(id);
		
		// Matches the name key, e.g. id "map" finds the first perspective whose getName() is
		// "perspective.map.name".
		return this.perspectives.stream().filter(p -> String.format("perspective.%s.name", id).equals(p.getName())).findFirst();
	}

	private void loadLastAppLayout() {
		// Reset so that with no current user the layout is null rather than a previous user's.
		this.appLayout = null;
		if(Subjects.getCurrentUser() != null) {
			try(UserDAO dao = new UserDAO()) {
				// A missing setting yields "", which is handled like no saved layout.
				String savedAppLayout = dao.getReadOnlySettings().get(UserSettings.UserSettingsKey.LAST_APP_LAYOUT, "");
				if(!savedAppLayout.isEmpty()) {
					try {
						appLayout = FileTools.gson().fromJson(savedAppLayout, AppLayout.class);
					} catch(JsonSyntaxException ex) {
						logger.warn("invalid ui config string", ex);
					}
				}
				// With a user present, malformed or absent JSON ends in a fresh empty layout.
				if(appLayout == null) appLayout = new AppLayout();
			}
		}
		
		// Also runs with a null layout, which then clears the layout of each generic perspective.
		for(Perspective p : perspectives) {
			if(p instanceof GenericPerspective) {
				((GenericPerspective)p).setAppLayout(appLayout);
			}
		}
	}

	@Override
	public boolean isPerspectiveActivatable(GenericPerspective perspective) {
		 return isSubjectPermittedToPerspective(perspective.getConfiguration());
	}
	
	protected void sortPerspectives() {
		// Only two GenericPerspectives are ordered, by their compareTo; any pair involving another
		// perspective type compares as equal.
		Collections.sort(perspectives, (pA, pB) -> {
			if(pA instanceof GenericPerspective && pB instanceof GenericPerspective)
				return ((GenericPerspective)pA).compareTo((GenericPerspective)pB);
			return 0;
		});
	}
}
