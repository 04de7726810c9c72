/*
 * Tracks which users are editing a project by keeping their logins as a JSON array in the default
 * distributed key-value store, one entry per project. Add and remove read the current list through
 * getProjectEditors, change it, write it back and publish an added or removed event naming the
 * user. All of this runs while holding the store object's monitor, so the read-modify-write
 * sequences here do not interleave within one JVM on the same store instance. Reading maps stored
 * logins back to users through UserDAO.
 */
package de.selsavel.server.data.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.messages.UserInformationMessage;
import de.selsavel.server.keyvaluestore.DistributedKeyValueStore;
import de.selsavel.server.keyvaluestore.KeyValueStoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * This service stores the project editor lists in json format in the distributed key value store
 */
public class ProjectConfigurationService extends AbstractEntityService {

    private DistributedKeyValueStore keyValueStore;
    private Gson gson = new GsonBuilder().create();

    /**
     * The editor list key joins realm name, project name and sub-topic with slashes; realm r and
     * project p give r/p/edit/projects_editors.
     */
    private enum StorageKey {
        PROJECTS_EDITORS("edit/projects_editors");

        private final String subTopic;

        StorageKey(String subTopic) {
            this.subTopic = Objects.requireNonNull(subTopic);
        }

        public String getStorageKey(CustomerProject project) {
            return String.format("%s/%s/%s", project.getRealm().getName(),
                    project.getName(),
                    subTopic);
        }
    }

    /**
     * Event topics use the same realm/project prefix, so r and p give
     * r/p/edit/projects_editors/added for additions.
     */
    public enum EventKey {
        PROJECT_EDITORS_ADDED("edit/projects_editors/added"),
        PROJECT_EDITORS_REMOVED("edit/projects_editors/removed");

        private final String key;

        EventKey(String key) {
            this.key = key;
        }

        public String getEventKey(CustomerProject project) {
            return String.format("%s/%s/%s", project.getRealm().getName(),
                    project.getName(),
                    key);
        }
    }

    protected ProjectConfigurationService(AbstractRealmDAO<?> realmDAO) {
        super(realmDAO);
        this.keyValueStore = KeyValueStoreService.getInstance().getDefaultStore();
    }

    public void addUserToProjectEditorList(SelsavelUser editorUser, CustomerProject editorProject) {
        // Java monitors are reentrant, so the nested getProjectEditors call takes the same lock
        // again without blocking.
        synchronized (keyValueStore) {
            Objects.requireNonNull(editorUser);
            Objects.requireNonNull(editorProject);

            Optional<List<SelsavelUser>> optProjectEditors = getProjectEditors(editorProject);
            List<SelsavelUser> projectEditors;
            boolean listChanged = false;
            if (optProjectEditors.isPresent()) {
                projectEditors = optProjectEditors.get();
                // Duplicates are detected with the user's equals; adding a user already present
                // writes nothing and publishes no event.
                if (!projectEditors.contains(editorUser)) {
                    projectEditors.add(editorUser);
                    listChanged = true;
                }
            } else {
                // No stored entry means no editors yet, so a new one-element list is started.
                projectEditors = new ArrayList<>();
                projectEditors.add(editorUser);
                listChanged = true;
            }
            if (listChanged) {
                // Only logins are stored; the users are looked up again on every read.
                List<String> projectEditorsLogins = projectEditors.stream().map(SelsavelUser::getLogin).collect(Collectors.toList());
                keyValueStore.storeValue(StorageKey.PROJECTS_EDITORS.getStorageKey(editorProject), gson.toJson(projectEditorsLogins));
                UserInformationMessage userMessage = new UserInformationMessage(editorUser);
                Events.getInstance().publishGenericEvent(EventKey.PROJECT_EDITORS_ADDED.getEventKey(editorProject),
                        userMessage);
            }
        }
    }

    public void renewProjectEditorExpiration(CustomerProject editorProject, long timeout) {
        Objects.requireNonNull(editorProject);

        synchronized (keyValueStore) {
            // Only the expiration of the stored list is extended; its contents stay unchanged.
            keyValueStore.renewExpiration(StorageKey.PROJECTS_EDITORS.getStorageKey(editorProject), timeout);
        }
    }

    public boolean removeUserFromProjectEditorList(SelsavelUser editorUser, CustomerProject editorProject) {

        synchronized (keyValueStore) {
            // A missing list, or a user not in it, returns false without writing or publishing
            // anything.
            Optional<List<SelsavelUser>> optProjectEditors = getProjectEditors(editorProject);
            if (optProjectEditors.isPresent()) {
                List<SelsavelUser> projectEditors = optProjectEditors.get();
                final boolean userRemoved = projectEditors.remove(editorUser);
                if (userRemoved) {
                    // Removing the last editor deletes the key instead of storing an empty array,
                    // so later reads report an empty Optional rather than an empty list.
                    if (projectEditors.isEmpty()) {
                        keyValueStore.removeValue(StorageKey.PROJECTS_EDITORS.getStorageKey(editorProject));
                    } else {
                        List<String> projectEditorsLogins = projectEditors.stream().map(SelsavelUser::getLogin).collect(Collectors.toList());
                        keyValueStore.storeValue(StorageKey.PROJECTS_EDITORS.getStorageKey(editorProject), gson.toJson(projectEditorsLogins));
                    }
                    UserInformationMessage userMessage = new UserInformationMessage(editorUser);
                    Events.getInstance().publishGenericEvent(EventKey.PROJECT_EDITORS_REMOVED.getEventKey(editorProject),
                            userMessage);
                }

                return userRemoved;
            }

            return false;
        }
    }

    public Optional<List<SelsavelUser>> getProjectEditors(CustomerProject project) {
        synchronized (keyValueStore) {
            StorageKey storageKey = StorageKey.PROJECTS_EDITORS;
            // An absent key yields an empty Optional, while a present key yields a list, possibly
            // an empty one.
            final Optional<String> projectEditorsJson = keyValueStore.getStoredValue(storageKey.getStorageKey(project), String.class);
            if (projectEditorsJson.isPresent()) {
                try (UserDAO uDao = new UserDAO()) {
                    List<SelsavelUser> projectEditors = new ArrayList<>();
                    for (String username : gson.fromJson(projectEditorsJson.get(), String[].class)) {
                        // Logins with no matching user are skipped, so the returned list can be
                        // shorter than the stored one, and the next add or remove writes the
                        // shorter list back.
                        final SelsavelUser user = uDao.findByLogin(username);
                        if (user != null) {
                            projectEditors.add(user);
                        }
                    }

                    return Optional.of(projectEditors);
                }
            }
        }

        return Optional.empty();
    }

}
