/*
 * Namespace prefixes that a Permittable reports through getPrefix, spelled in lowercase.
 */
package de.selsavel.server.security.types;

public enum PermittablePrefix {
    project, customermanager, tool, server
}
