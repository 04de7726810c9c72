/*
 * Placeholders that can appear in template permission strings, each tied to the Permittable class
 * whose id replaces it. PermissionHelper substitutes them and PermissionTemplateExtractor locates
 * them by segment.
 */
package de.selsavel.server.security;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

import java.util.Arrays;
import java.util.Optional;

public enum PermissionIntermediateTemplate {

    REALM("${realm}", CustomerManager.class),
    PROJECT("${project}", CustomerProject.class);

    private final String template;
    private final Class<? extends Permittable> templateClass;

    PermissionIntermediateTemplate(String template, Class<? extends Permittable> templateClass) {
        this.template = template;
        this.templateClass = templateClass;
    }

    public String getTemplate() {
        return this.template;
    }

    public Class<? extends Permittable> getTemplateClass() {
        return this.templateClass;
    }

    /**
     * The reduce throws if two constants share a string, so the result is empty on no match or
     * holds the single exact match. Although this is an instance method, it does not use this.
     */
    public Optional<PermissionIntermediateTemplate> forTemplate(String template) {
        return Arrays.stream(PermissionIntermediateTemplate.values()).filter(intermediateTemplate -> intermediateTemplate.template.equals(template)).reduce((a, b) -> {
            throw new IllegalStateException("There can not be two templates with the same string representation!");
        });
    }

    /**
     * Classes are compared with ==, so a subclass of CustomerProject or CustomerManager does not
     * match.
     */
    public Optional<PermissionIntermediateTemplate> forClass(Class<? extends Permittable> clazz) {
        return Arrays.stream(PermissionIntermediateTemplate.values()).filter(intermediateTemplate -> intermediateTemplate.templateClass == clazz).reduce((a, b) -> {
            throw new IllegalStateException("There can not be two templates with the same class representation!");
        });
    }


}
