/*
 * Role kinds that PermissionCreator.toRoleString turns into role names.
 */
package de.selsavel.server.security.types;

public enum RoleType {
    OWNER, GUEST, TOOL
}
