/*
 * Permission actions; ANY maps to the "*" wildcard granted to owner and tool roles.
 */
package de.selsavel.server.security.types;

public enum PermissionType {

    READ("read"),
    ANY("*"),
    WRITE("write");

    private String perm;

    private PermissionType(String perm) {
        this.perm = perm;
    }

    public String getPerm() {
        return perm;
    }
}
