/*
 * Builds a one-line context string for logs naming the current user, that user's current project
 * and the project's realm. getUserProjectRealmInfos() follows user → settings → project → realm
 * and stops at the first missing link, filling the rest with "unknown". The private overloads then
 * turn the remaining entities into "name, id=N" one argument at a time, from realm back to user,
 * until the all-String overload formats the final text.
 */
package de.selsavel.tools;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.UserSettingsService;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

import security.Subjects;

public class LoggerTools {
	
	private static final String UNKNOWN = "unknown";

	public static String getUserProjectRealmInfos() {
		SelsavelUser user = Subjects.getCurrentUser();
		if (user == null) {
			return getUserProjectRealmInfos(UNKNOWN, UNKNOWN, UNKNOWN);
		}
		UserSettingsService userSettingsService = SpringContext.getBean(UserSettingsService.class);
		// Without the settings service or the user's settings no project can be looked up, so
		// project and realm are both reported as unknown.
		if (userSettingsService == null || user.getUserSettings() == null) {
			return getUserProjectRealmInfos(user, UNKNOWN, UNKNOWN);
		}
		CustomerProject project = userSettingsService.getCurrentProject(user.getUserSettings());
		if (project == null) {
			return getUserProjectRealmInfos(user, UNKNOWN, UNKNOWN);
		}
		CustomerManager realm = project.getRealm();
		if (realm == null) {
			return getUserProjectRealmInfos(user, project, UNKNOWN);
		}
		return getUserProjectRealmInfos(user, project, realm);

	}

	private static String getUserProjectRealmInfos(SelsavelUser user, CustomerProject project,
			CustomerManager realm) {
		return getUserProjectRealmInfos(user, project, format(realm.getName(),realm.getId()));
	}

	private static String getUserProjectRealmInfos(SelsavelUser user, CustomerProject project,
			String realm) {
		return getUserProjectRealmInfos(user, format(project.getName(), project.getId()), realm);
	}

	private static String getUserProjectRealmInfos(SelsavelUser user, String project,
			String realm) {
		return getUserProjectRealmInfos(format(user.getScreenName(),user.getId()), project, realm);
	}

	private static String getUserProjectRealmInfos(String user, String project,
			String realm) {
		// Example: user = <screen name, id=5>, project = <project name, id=12>, realm = <unknown>.
		return String.format("user = <%s>, project = <%s>, realm = <%s>", user, project, realm);
	}
	
	private static String format(String name, Long id) {
		// A null id prints as "null", since %s accepts any object.
		return String.format("%s, id=%s", name, id);
	}

}
