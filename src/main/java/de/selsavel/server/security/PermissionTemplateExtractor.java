/*
 * Reverses a template substitution: both strings are split on colons, and the segment holding the
 * placeholder in the template is parsed as a long from the permission.
 */
package de.selsavel.server.security;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class PermissionTemplateExtractor {

    private PermissionTemplateExtractor() {
        throw new IllegalStateException("PermissionTemplateExtractor can't be instantiated!");
    }

    /**
     * Returns empty when the placeholder is not a whole segment, the segment counts differ, or the
     * segment is not numeric. For example, "a:${project}:r" with "a:42:r" gives index 1 and then
     * 42.
     */
    public static Optional<Long> extractTemplateIdFromPermission(String permission, String templatePermission, PermissionIntermediateTemplate template) {
        final List<String> templateSplit = Arrays.asList(templatePermission.split(":"));
        final int templateIndex = templateSplit.indexOf(template.getTemplate());
        if (templateIndex != -1) {
            String[] permissionSplit = permission.split(":");
            if (permissionSplit.length == templateSplit.size()) {
                final String templateContent = permissionSplit[templateIndex];
                try {
                    long id = Long.parseLong(templateContent);
                    return Optional.of(id);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return Optional.empty();
    }
}
