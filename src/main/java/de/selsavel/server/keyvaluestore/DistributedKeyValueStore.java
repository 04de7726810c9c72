/*
 * Declares a key-value store opened by connect and released by close, storing values with or
 * without a time to live, renewing expiration, reading typed values and removing keys.
 */
package de.selsavel.server.keyvaluestore;

import java.util.Optional;

public interface DistributedKeyValueStore {
  public void connect();
  public void close();
  
  public void storeValue(final String key, final Object o);
  public void storeValue(final String key, final Object o, final long pttl);
  public void renewExpiration(final String key, final long pttl);
  public <T> Optional<T> getStoredValue(final String key, Class<T> resultClass);
  public boolean removeValue(final String key);
}
