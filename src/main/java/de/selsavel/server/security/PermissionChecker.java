/*
 * Checks whether a Shiro subject holds a permission on a tool, project or realm, using a fluent
 * chain that check() starts. The chain fills in the realm id, the project id and the target
 * object, and buildPermissionString joins them as prefix:realmId:projectId:targetId:perm. Ids that
 * were never set are left out. For a tool with id 12 in project 7 of realm 3, the string reads
 * prefix:3:7:12:perm. A project in realm 3 with id 7 gives prefix:3:7:perm. A realm alone gives
 * prefix:realmId:perm. The final string goes to Subject.isPermitted.
 */
package de.selsavel.server.security;

import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.security.types.PermissionType;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

public class PermissionChecker {

    private final static Logger logger = LoggerFactory.getLogger(PermissionChecker.class);

    private PermissionChecker() {

    }

    /**
     * Each call returns a fresh object, so the ids gathered along one chain do not leak into
     * another.
     */
    public static SelectPermittableStep check() {
        return new SteppedPermissionChecker();
    }

    public interface SelectPermittableStep {

        SelectProjectStep forTool(SelsavelTool tool);

        CheckPermissionStep forProject(CustomerProject project);

        CheckPermissionStep forRealm(CustomerManager realm);

    }

    public interface SelectProjectStep {

        CheckPermissionStep with(CustomerProject project);

        SelectRealmStep withProjectId(long projectId);

    }

    public interface SelectRealmStep {

        CheckPermissionStep with(CustomerManager realm);

        CheckPermissionStep withRealmId(long realmId);

    }

    public interface CheckPermissionStep {

        boolean hasPermission(Subject subject, PermissionType type);

        boolean isSubjectPermittedForPermissionKey(Subject subject, String permissionKey);

        boolean currentSubjectHasPermission(PermissionType type);

        String buildPermissionString(PermissionType type);

    }

    /**
     * One mutable object implements every step interface. Each step sets fields and returns this,
     * so the interfaces only limit the order of calls.
     */
    private static class SteppedPermissionChecker
            implements SelectPermittableStep, SelectProjectStep, SelectRealmStep, CheckPermissionStep {

        private Permittable permittable;
        private Long realmId = null;
        private Long projectId = null;

        @Override
        public SelectProjectStep forTool(SelsavelTool tool) {
            this.permittable = tool;
            return this;
        }

        /**
         * The project id is not stored here, because it is the target's own id and is appended by
         * buildPermissionString.
         */
        @Override
        public CheckPermissionStep forProject(CustomerProject project) {
            this.permittable = project;
            this.realmId = Objects.requireNonNull(project.getRealm()).getId();
            return this;
        }

        @Override
        public CheckPermissionStep forRealm(CustomerManager realm) {
            this.permittable = realm;
            return this;
        }

        /**
         * Used after forTool. It takes the realm from the project, so the project must have a
         * non-null realm.
         */
        @Override
        public CheckPermissionStep with(CustomerProject project) {
            this.realmId = Objects.requireNonNull(project.getRealm()).getId();
            this.projectId = project.getId();
            return this;
        }

        @Override
        public SelectRealmStep withProjectId(long projectId) {
            this.projectId = projectId;
            return this;
        }

        @Override
        public CheckPermissionStep with(CustomerManager realm) {
            this.realmId = realm.getId();
            return this;
        }

        @Override
        public CheckPermissionStep withRealmId(long realmId) {
            this.realmId = realmId;
            return this;
        }

        @Override
        public boolean isSubjectPermittedForPermissionKey(Subject subject, String permissionKey) {
            logger.debug("subject: {}", subject);

            // A missing subject counts as not permitted, without asking Shiro.
            if (subject == null) {
                return false;
            }

            logger.debug("permKey: {}", permissionKey);

            try {
                return subject.isPermitted(permissionKey);
            } catch (UnknownSessionException e) {
                logger.warn("The session expired and the permission could not be granted");
                return false;
            }
        }

        @Override
        public boolean hasPermission(Subject subject, PermissionType type) {
            return isSubjectPermittedForPermissionKey(subject, buildPermissionString(type));
        }

        @Override
        public boolean currentSubjectHasPermission(PermissionType type) {
            return hasPermission(Subjects.getSubject(), type);
        }

        /**
         * Order is fixed: realm, then project, then target id, then the permission from the type.
         */
        @Override
        public String buildPermissionString(PermissionType type) {
            Stream.Builder<Long> streamBuilder = Stream.builder();
            if (this.realmId != null) {
                streamBuilder.accept(realmId);
            }
            if (this.projectId != null) {
                streamBuilder.accept(projectId);
            }
            streamBuilder.accept(this.permittable.getId());
            return permittable.getPrefix() + ":"
                    + streamBuilder.build().map(String::valueOf)
                            .map(s -> {
                                if (s == null) {
                                    throw new IllegalStateException("Null is not allowed here!");
                                }
                                return s;
                            })
                            .collect(Collectors.joining(":"))
                    + ":" + type.getPerm();
        }

    }

}
