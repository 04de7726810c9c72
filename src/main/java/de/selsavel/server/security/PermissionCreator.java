/*
 * Builds Shiro-style permission and role strings for realms, projects and tools, where any id
 * segment may be a wildcard. Each id comes from a PermissionIntermediate, which holds either a
 * concrete id or nothing, and nothing is written as "*". The constructor joins these segments
 * once, and toPermissionString or toRoleString then adds the prefix and the permission or role
 * name. For example, createForProject(any(), using(7L)) produces the project prefix, then "*:7",
 * then the permission.
 */
package de.selsavel.server.security;

import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.security.types.PermittablePrefix;
import de.selsavel.server.security.types.RoleType;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PermissionCreator {

    private final PermittablePrefix permittablePrefix;

    private final String intermediateString;

    private PermissionCreator(PermittablePrefix permittablePrefix, Stream<PermissionIntermediate<?>> intermediates) {
        this.permittablePrefix = permittablePrefix;
        // Segments are joined with ":" once, at construction. With no intermediates this is empty,
        // so the result has two colons in a row, such as prefix::perm.
        this.intermediateString = intermediates.map(PermissionIntermediate::toIntermediateString).collect(Collectors.joining(":"));
    }

    public static PermissionCreator create(PermittablePrefix prefix, PermissionIntermediate<?>... intermediates) {
        return new PermissionCreator(prefix, Arrays.stream(intermediates));
    }

    public static PermissionCreator createForRealm(PermissionIntermediate<CustomerManager> forCustomerManager) {
        return new PermissionCreator(PermittablePrefix.customermanager, Stream.of(forCustomerManager));
    }

    public static PermissionCreator createForProject(PermissionIntermediate<CustomerManager> forRealm, PermissionIntermediate<CustomerProject> forProject) {
        return new PermissionCreator(PermittablePrefix.project, Stream.of(forRealm, forProject));
    }

    public static PermissionCreator createForTool(PermissionIntermediate<CustomerManager> forRealm, PermissionIntermediate<CustomerProject> forProject, PermissionIntermediate<SelsavelTool> forTool) {
        return new PermissionCreator(PermittablePrefix.tool, Stream.of(forRealm, forProject, forTool));
    }

    public String toPermissionString(PermissionType type) {
        // The prefix is written through its string form, with the permission from type.getPerm()
        // as the last segment.
        return String.format("%s:%s:%s", permittablePrefix, intermediateString, type.getPerm());
    }

    public String toRoleString(RoleType role) {
        // Same layout as a permission string, but the last segment is the role constant's name.
        return String.format("%s:%s:%s", permittablePrefix, intermediateString, role.name());
    }

    /**
     * One id segment. The type parameter keeps the realm, project and tool slots of the factory
     * methods from being mixed up at compile time.
     */
    public static class PermissionIntermediate<T extends Permittable> {

        private final Long intermediate;

        private PermissionIntermediate(Long intermediate) {
            this.intermediate = intermediate;
        }

        /**
         * A null id here stands for every id of that kind.
         */
        public static <T extends Permittable> PermissionIntermediate<T> any() {
            return new PermissionIntermediate<>(null);
        }

        public static <T extends Permittable> PermissionIntermediate<T> using(T abstractEntity) {
            Objects.requireNonNull(abstractEntity);
            return new PermissionIntermediate<>(abstractEntity.getId());
        }

        public static <T extends Permittable> PermissionIntermediate<T> using(Long id) {
            Objects.requireNonNull(id);
            return new PermissionIntermediate<>(id);
        }

        /**
         * A null id gives "*" and any other id its decimal form, so 42 becomes "42".
         */
        private String toIntermediateString() {
            if (intermediate == null) {
                return "*";
            }
            return String.valueOf(intermediate);
        }

    }

}
