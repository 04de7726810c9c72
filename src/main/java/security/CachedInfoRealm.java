package security;

/**
 * exposes the cache clearing methods of a Shiro realm.
 *
 */
public interface CachedInfoRealm {
	
	/**
	 * Call after role or permission changes so cached authorization is rebuilt.
	 */
	public void clearAuthorizationInfoCache();

	public void clearAuthenticationCache();
	
}
