/*
 * Stores values in Redis as JSON text produced by Gson, over one Lettuce client and connection
 * kept in two fields. connect must succeed before any read or write, since those check both fields
 * first and throw IllegalStateException otherwise. close releases and clears both, which lets
 * connect be called again.
 */
package de.selsavel.server.keyvaluestore;

import com.google.gson.Gson;

import de.selsavel.tools.FileTools;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisKeyValueStore implements DistributedKeyValueStore {

  private static final Logger logger = LoggerFactory.getLogger(RedisKeyValueStore.class);

  private RedisClient redisClient;
  private StatefulRedisConnection<String, String> storeConnection;
  
  private final Gson gson = FileTools.gson();

  @Override
  public void connect() {
    // Host and port come from the redis.server and redis.port system properties, defaulting to
    // localhost and 6379; a non-numeric port makes parseInt throw NumberFormatException.
    final String server = System.getProperty("redis.server", "localhost");
    final int port = Integer.parseInt(System.getProperty("redis.port", "6379"));
    connect(server, port);
  }

  @Override
  public void close() {
    if(storeConnection != null) {
    	storeConnection.close();
		storeConnection = null;
    }
    if(redisClient != null) {
    	redisClient.shutdown();
		redisClient = null;
    }
  }

  public boolean isConnected() {
    // Unlike verifyConnected, this also asks the connection whether it is still open.
    return redisClient != null && storeConnection != null && storeConnection.isOpen();
  }

  @Override
  public void storeValue(final String key, final Object o) {
    Objects.requireNonNull(key);
    Objects.requireNonNull(o);
    verifyConnected();
    storeConnection.sync().set(key, gson.toJson(o));
  }

  private boolean verifyConnected() {
    if(storeConnection == null || redisClient == null) {
      throw new IllegalStateException("The connection to the redis server was not established!");
    }
    return true;
  }

  @Override
  public <T> Optional<T> getStoredValue(final String key, Class<T> resultClass) {
    Objects.requireNonNull(key);
    verifyConnected();
    // GET returns null for a missing key, which yields an empty Optional; otherwise Gson rebuilds
    // a resultClass object from the stored JSON.
    String stored = storeConnection.sync().get(key);
    if (stored == null) {
      return Optional.empty();
    } else {
      return Optional.of(gson.fromJson(stored, resultClass));
    }
  }

  @Override
  public boolean removeValue(final String key) {
	verifyConnected();
	long deleted = storeConnection.sync().del(key);
	// DEL returns how many keys it removed, so this is true only when the key existed.
	return deleted > 0;
  }

  public void connect(final String host, final int port) {
    Objects.requireNonNull(host);

    // Connecting a second time without close throws instead of opening another connection.
    if(redisClient == null && storeConnection == null){
      RedisURI redisURI = RedisURI.Builder.redis(host, port).build();
      try{
        redisClient = RedisClient.create(redisURI);
        storeConnection = redisClient.connect();
      } catch(Exception ex){
        // On failure the client is shut down to release its resources, and the original exception
        // is rethrown to the caller.
        if(redisClient != null){
          redisClient.shutdown();
        }
        throw ex;
      }
    }else{
        throw new IllegalStateException("already connected!");
    }
  }

  @Override
  public void storeValue(final String key, final Object o, final long pttl) {
    if(pttl < 1){
      throw new IllegalArgumentException("Timout must be greater than 0!");
    }
    // The value is written with SET and its expiry set by a second command; PEXPIRE counts
    // milliseconds, so pttl 5000 lets the key live about five seconds.
    storeValue(key, o);
    storeConnection.sync().pexpire(key, pttl);
  }

  @Override
  public void renewExpiration(final String key, final long pttl) {
    if(pttl < 1){
      throw new IllegalArgumentException("Timout must be greater than 0!");
    }
    verifyConnected();
    storeConnection.sync().pexpire(key, pttl);
  }
}
