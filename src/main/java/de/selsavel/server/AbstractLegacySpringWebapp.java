/*
 * Spring configuration base for web applications that sets up Apache Shiro security and multipart
 * upload handling. It declares three realms (Active Directory, Keycloak and OAuth2), each with its
 * own SHA-256 credentials matcher built by the shared static helper. It also supplies a custom
 * authenticator, an in-memory cache manager and a filter chain definition that Shiro's Spring
 * support picks up.
 */
package de.selsavel.server;

import org.apache.shiro.authc.Authenticator;
import org.apache.shiro.authc.credential.Sha256CredentialsMatcher;
import org.apache.shiro.cache.AbstractCacheManager;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.spring.web.config.DefaultShiroFilterChainDefinition;
import org.apache.shiro.spring.web.config.ShiroFilterChainDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import security.SelsavelActiveDirectoryRealm;
import security.SelsavelKeycloakRealm;
import security.SelsavelOAuth2Realm;
import security.shiro.SelsavelAuthenticator;

public abstract class AbstractLegacySpringWebapp extends AbstractLegacySpringApplication {
    protected AbstractLegacySpringWebapp(
            PersistenceConfiguration.LegacyPersistenceConfiguration legacyPersistenceConfiguration,
            SpringLegacyGlobalConfig springLegacyGlobalConfig) {
        super(legacyPersistenceConfiguration, springLegacyGlobalConfig);
    }

    /* begin shiro config */

    @Bean
    public CommonsMultipartResolver filterMultipartResolver() { //NOSONAR
        // Spring's MultipartFilter looks up a bean with this exact name by default, so renaming
        // the method would detach the resolver from the filter.
        return new CommonsMultipartResolver();
    }

    @Bean
    public Realm realm() {
        SelsavelActiveDirectoryRealm realm = new SelsavelActiveDirectoryRealm();
        realm.setCredentialsMatcher(credentialsMatcher());
        return realm;
    }

    /**
     * Logins {@code user@realm} of realms with a {@link de.selsavel.server.data.realms.KeycloakConnector}.
     */
    @Bean
    public Realm keycloakRealm() {
        SelsavelKeycloakRealm realm = new SelsavelKeycloakRealm();
        realm.setCredentialsMatcher(credentialsMatcher());
        return realm;
    }

    /**
     * Logins through the Keycloak of {@code keycloak.json}, when the OAuth feature is on.
     */
    @Bean
    public Realm oAuth2Realm() {
        SelsavelOAuth2Realm realm = new SelsavelOAuth2Realm();
        realm.setCredentialsMatcher(credentialsMatcher());
        return realm;
    }

    /**
     * Called once per realm, so each realm gets a separate matcher instance with identical
     * settings.
     */
    private static Sha256CredentialsMatcher credentialsMatcher() {
        Sha256CredentialsMatcher matcher = new Sha256CredentialsMatcher();
        // With hex encoding off, Shiro decodes the stored password hash as Base64 before
        // comparing.
        matcher.setStoredCredentialsHexEncoded(false);
        // The submitted password is hashed with this iteration count, so it must equal the count
        // used when the stored hashes were made, or every login fails.
        matcher.setHashIterations(SelsavelUser.HASH_ITERATIONS);
        return matcher;
    }

    @Bean
    public Authenticator authenticator() {
        return new SelsavelAuthenticator();
    }

    @Bean
    public AbstractCacheManager cacheManager() {
        // Caches live only in this JVM's memory and hold entries through soft references, so
        // entries may be dropped under memory pressure.
        return new MemoryConstrainedCacheManager();
    }

    // Allows anonymous access to all paths
    @Bean
    public ShiroFilterChainDefinition shiroFilterChainDefinition() { //NOSONAR 
        DefaultShiroFilterChainDefinition chainDefinition = new DefaultShiroFilterChainDefinition();
        chainDefinition.addPathDefinition("/**", "anon");
        return chainDefinition;
    }

    /* end shiro config */

}
