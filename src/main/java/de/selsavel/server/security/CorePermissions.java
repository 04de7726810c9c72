/*
 * Permission templates whose ${realm} and ${project} placeholders mark the parts that vary per
 * target.
 */
package de.selsavel.server.security;

import java.util.Objects;

public enum CorePermissions {

    IMPORT_RECORDING("recording:${realm}:${project}:import");

    private String permissionString;

    private CorePermissions(String permissionString) {
        this.permissionString = Objects.requireNonNull(permissionString);
    }

    public String getPermissionString() {
        return permissionString;
    }
}
