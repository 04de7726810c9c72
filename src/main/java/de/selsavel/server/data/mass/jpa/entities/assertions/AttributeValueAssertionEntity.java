/*
 * Persists a statement that an attribute value holds for a parent entity within a configuration
 * set. The constructor keeps the parent and the value only in transient fields. Just before
 * insertion, prePersist copies the parent's class and id, and the value's id and storage class,
 * into plain columns, so both must already be persistent. After that, getValue refuses on
 * persistent instances, and the value has to be fetched by its id through a separate query.
 */
package de.selsavel.server.data.mass.jpa.entities.assertions;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.attributes.AbstractAttributeValueEntity;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Index;
import javax.persistence.PrePersist;
import javax.persistence.Table;

@Entity
@Table(indexes = { @Index(columnList = "configurationSet_id, parentId, parentClass, storageClass") })
public class AttributeValueAssertionEntity extends AbstractEntity {

    private ConfigurationSet configurationSet;

    // Transient, so it is null on instances loaded from the database; only parentId and
    // parentClass are kept across loads.
    private transient AbstractEntity parent;

    private long parentId;
    private Class<? extends AbstractEntity> parentClass;

    private long valueId;
    @Enumerated(EnumType.STRING)
    private Attributes.StorageClass storageClass;

    private transient AbstractAttributeValueEntity value;

    public AttributeValueAssertionEntity(AbstractEntity parent, ConfigurationSet configurationSet,
            AbstractAttributeValueEntity value) {
        Objects.requireNonNull(parent);
        Objects.requireNonNull(value);
        Objects.requireNonNull(configurationSet);

        this.parent = parent;
        this.configurationSet = configurationSet;
        this.value = value;
    }

    @SuppressWarnings("unused")
    public AttributeValueAssertionEntity() {
        super();
    }

    // Throws IllegalStateException if the parent or the value is not yet persistent, which aborts
    // the insert. Save both before persisting this assertion.
    @PrePersist
    void prePersist() {
        if (parent != null && parent.isPersistent()) {
            if (value != null && value.isPersistent()) {
                this.parentClass = (Class<? extends AbstractEntity>) parent.getClass();
                this.parentId = parent.getId();

                // The storage class is derived from the attribute's declared data type, not from
                // the runtime class of the value entity.
                this.storageClass = Attributes.StorageClass.forClass(value.getAttribute().getDataType());
                this.valueId = value.getId();
            } else {
                throw new IllegalStateException("the value entity must be persisted before!");
            }
        } else {
            throw new IllegalStateException("the parent entity must be persisted before!");
        }

    }

    public ConfigurationSet getConfigurationSet() {
        return configurationSet;
    }

    /**
     * use this method <b>only</b> for non persistent Assertions<br>
     * for persistent Assertions either query the database using a DAO
     * 
     * @return the AttributeValueEntity (from a non persistent Assertion)
     * @throws IllegalStateException
     *             if this assertion is already persistent
     */
    public AbstractAttributeValueEntity getValue() {
        if (isPersistent()) {
            throw new IllegalStateException("that acces direction is not defined! use a dao to retrieve the value!");
        }
        return value;
    }

    // Stays 0 until prePersist has run.
    public long getValueId() {
        return valueId;
    }

}
