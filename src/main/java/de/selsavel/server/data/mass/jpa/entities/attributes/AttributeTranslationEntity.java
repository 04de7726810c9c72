/*
 * Holds a localized name and an optional description for an attribute. The unique constraint
 * allows one row per attribute and locale, because the locale is stored split into its language
 * and country codes.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import java.util.Locale;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = { "attribute_id", "langCode", "countryCode" }) })
public class AttributeTranslationEntity extends AbstractEntity {

    private AttributeEntity attribute;
    private String langCode;
    private String countryCode;

    private String name;
    private String description;

    // The locale is dereferenced here, so a null locale throws NullPointerException.
    // Locale.GERMANY, for example, becomes langCode de and countryCode DE. Description starts null
    // until setDescription is called.
    public AttributeTranslationEntity(AttributeEntity attribute, Locale locale, String name) {
        this.attribute = attribute;
        this.langCode = locale.getLanguage();
        this.countryCode = locale.getCountry();

        this.name = name;
    }

    @SuppressWarnings("unused")
    public AttributeTranslationEntity() {
        super();
    }

    public AttributeEntity getAttribute() {
        return attribute;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDescription() {
        return description;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

}
