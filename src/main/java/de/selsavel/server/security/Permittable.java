package de.selsavel.server.security;

import de.selsavel.server.security.types.PermittablePrefix;

/**
 * Anything that can appear as a permission target: a prefix namespace plus an id.
 */
public interface Permittable {

    /**
     * @return the unique id of this instance
     */
    public long getId();

    /**
     * @return the namespace prefix for this instance
     */
    public PermittablePrefix getPrefix();
}
