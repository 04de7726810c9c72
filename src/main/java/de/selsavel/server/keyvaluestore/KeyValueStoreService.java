/*
 * Lazily creates one shared service, replaceable through setSingleton, whose getDefaultStore
 * chooses the store backend from a system property.
 */
package de.selsavel.server.keyvaluestore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyValueStoreService {

  private static final Logger logger = LoggerFactory.getLogger(KeyValueStoreService.class);
  
  private static KeyValueStoreService singleton = null;

  public synchronized static KeyValueStoreService getInstance() {
    if(singleton == null){
        singleton = new KeyValueStoreService();
    }
    return singleton;
  }

  public DistributedKeyValueStore getDefaultStore() {
    // Each call returns a new store: a Redis store already connected when the redis.server
    // property is set, otherwise a memory store whose data all memory stores share.
    if (System.getProperty("redis.server") == null) {
      logger.debug("no real key-value store configured. Use InMemory store.");
      return new MemoryKeyValueStore();
    }

    RedisKeyValueStore redisKeyValueStore = new RedisKeyValueStore();
    redisKeyValueStore.connect();
    return redisKeyValueStore;
  }

  public static void setSingleton(KeyValueStoreService singleton) {
    KeyValueStoreService.singleton = singleton;
  }

}
