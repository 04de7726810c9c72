/*
 * Keeps values in one static ConcurrentHashMap, so every instance in the JVM sees the same
 * entries; objects are stored as references rather than serialized, and connect and close do
 * nothing.
 */
package de.selsavel.server.keyvaluestore;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryKeyValueStore implements DistributedKeyValueStore {
  private static final Map<String, Object> store = new ConcurrentHashMap<String, Object>();

  @Override
  public void connect() {
  }

  @Override
  public void close() {
  }

  @Override
  public void storeValue(String key, Object o) {
    store.put(key, o);
  }

  @Override
  public <T> Optional<T> getStoredValue(String key, Class<T> resultClass) {
    // Class.cast throws ClassCastException if the stored object is not a resultClass; an absent
    // key gives an empty Optional.
    return Optional.ofNullable(store.get(key)).map(resultClass::cast);
  }

	@Override
	public boolean removeValue(String key) {
		return store.remove(key) != null;
	}

  @Override
  public void storeValue(String key, Object o, long pttl) {
    // FIXME implement timeout
    storeValue(key, o);
  }

  @Override
  public void renewExpiration(String key, long pttl) {
    // FIXME implement timeout
  }
}
