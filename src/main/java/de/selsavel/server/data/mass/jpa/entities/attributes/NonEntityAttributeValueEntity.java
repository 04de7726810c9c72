package de.selsavel.server.data.mass.jpa.entities.attributes;

/**
 * This Class is <b>not</b> persitent!
 *
 * @param <T> the value Class
 */
public class NonEntityAttributeValueEntity<T> extends AbstractAttributeValueEntity {

    /**
     * Held only in memory; this class has no entity annotation and is never written to the
     * database.
     */
    private T value;

    public NonEntityAttributeValueEntity(AttributeEntity attribute, T value) {
	super(attribute);
	this.value = value;
    }

    /**
     * Leaves attribute null, so getAttribute returns null for such instances.
     */
    public NonEntityAttributeValueEntity(T value) {
	this.value = value;
    }

    @Override
    public T getValue() {
	return value;
    }
}
