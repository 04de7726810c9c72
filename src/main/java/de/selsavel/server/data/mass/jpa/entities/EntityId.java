package de.selsavel.server.data.mass.jpa.entities;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Objects;

/**
 * Gson serializes this type as an object with an "id" and a fully qualified "class" field, so that
 * the type survives a round trip.
 */
@JsonAdapter(value = EntityId.EntityIdTypeAdapter.class)
public class EntityId<T extends AbstractEntity> {

  private final Long id;
  private final Class<T> type;

  @Override
  public String toString() {
    return "EntityId [type=" + type.getSimpleName() + ", id=" + id + "]";
  }

  /**
   * Both parts are required, because equals, hashCode and toString dereference them without null
   * checks.
   */
  public EntityId(Long id, Class<T> type) {
    Objects.requireNonNull(id, "Entity id cannot be null");
    Objects.requireNonNull(type, "Entity type cannot be null");

    this.id = id;
    this.type = type;
  }

  @SuppressWarnings("unchecked")
  public EntityId(T entity) {
    Objects.requireNonNull(entity, "Null entities are not allowed");
    // An entity that has not been persisted has no id yet, so it cannot be wrapped.
    if (entity.isPersistent() == false) {
      throw new IllegalArgumentException("Cannot create id wrapper from non persisted entity");
    }
    this.id = entity.getId();
    // Takes the runtime class, so a subclass instance yields that subclass as type.
    this.type = (Class<T>) entity.getClass();
  }

  /**
   * Exact class match only: a subclass or superclass of the stored type returns false.
   */
  public <S extends AbstractEntity> boolean is(Class<S> testType) {
    return type.equals(testType);
  }

  public Long getId() {
    return id;
  }

  public Class<T> getType() {
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof EntityId<?>) {
      EntityId<?> entityId = (EntityId<?>) obj;
      return entityId.id.equals(id) && entityId.type.equals(type);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Uses the simple name while equals uses the full class, so classes sharing a simple name only
    // collide in hash and stay unequal.
    return (id.toString() + type.getSimpleName()).hashCode();
  }

  /**
   * Creates an {@link EntityId} according to the specified {@link AbstractEntity} instance. If
   * <code>null</code> is passed in, <code>null</code> will be returned.
   *
   * @param <R> Concrete type of the entity
   * @param entity The entity to create the wrapper for
   * @return Wrapper instance of the specified entity
   */
  public static <R extends AbstractEntity> EntityId<R> of(R entity) {
    return (entity != null) ? new EntityId<>(entity) : null;
  }

  /**
   * Returns the id of the id wrapper. Returns <code>null</code> if the wrapper is
   * <code>null</code>.
   *
   * @param id The id wrapper to look up
   * @return The entity id of the entity wrapped by the id wrapper
   */
  public static Long idOrNull(EntityId<?> id) {
    return id != null ? id.getId() : null;
  }

  public static class EntityIdTypeAdapter extends TypeAdapter<EntityId<?>> {

    /** {@inheritDoc} */
    @Override
    public void write(JsonWriter out, EntityId<?> value) throws IOException {
      out.beginObject();
      out.name("id").value(value.getId());
      // Writes the binary class name so that read can resolve it with Class.forName.
      out.name("class").value(value.getType().getName());
      out.endObject();
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public EntityId<?> read(JsonReader in) throws IOException {
      in.beginObject();
      // A missing "id" field reads as 0 rather than failing.
      long id = 0L;
      // A missing "class" field leaves this null, and the constructor below then throws
      // NullPointerException.
      Class<?> clazz = null;
      while (in.hasNext()) {
        String name = in.nextName();
        switch (name) {
          case "id":
            id = in.nextLong();
            break;
          case "class":
            String className = in.nextString();
            try {
              clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
              throw new IllegalStateException("class not present in this context: " + className);
            }
            break;
          default:
            // Any unknown field fails the read instead of being skipped.
            throw new IllegalStateException("illegal name for entity id object:" + name);
        }
      }
      in.endObject();
      return new EntityId<>(id, (Class<AbstractEntity>) clazz);
    }
  }
}
