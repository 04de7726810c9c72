/*
 * Registered attributes for tool configuration, each pairing a key string with the class of its
 * value, which is String for both constants.
 */
package de.selsavel.server.tools;

import de.selsavel.server.data.attributes.RegisteredAttribute;

public enum ToolAttribute implements RegisteredAttribute {

    JSON_CONFIGURATION("attribute.jsonConfiguration", String.class),
    CONFIGURATION_VERSION("attribute.configurationVersion", String.class);

    private Class<?> valueClass;
    private String url;

    /**
     * The id argument becomes the value returned by getUrl.
     */
    private ToolAttribute(String id, Class<?> clazz) {
        this.valueClass = clazz;
        this.url = id;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Class<?> getValueClass() {
        return valueClass;
    }

}
