/*
 * Reads users and roles of one Keycloak realm through the admin client, authenticated with the
 * token the current Shiro subject holds for that realm. The constructor turns the realm's JSON
 * configuration into a client Configuration used for server calls. Admin-backed listings run
 * through requestWithRetry: it gets a token from ensureValidToken, which refreshes an expired
 * access token and stores the result in the subject's principals, builds a short-lived client, and
 * retries once on NotAuthorizedException. listAllEntities handles paging. Expired or unverifiable
 * tokens surface as ConnectorException with logoutNeeded set.
 */
package de.selsavel.server.data.realms;

import com.google.gson.JsonObject;

import de.selsavel.server.data.mass.jpa.entities.RealmEntity;
import de.selsavel.tools.FileTools;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.keycloak.TokenVerifier;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.keycloak.admin.client.resource.RoleResource;
import org.keycloak.authorization.client.Configuration;
import org.keycloak.authorization.client.util.Http;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.RefreshToken;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.SelsavelKeycloakRealm.PrincipalCollectionWithToken;
import security.Subjects;

public class KeycloakConnector extends AbstractRealmConnector {

    /**
     * Set once in the constructor; supplies the server URL, client id and secret to getKeycloak,
     * refreshToken and getAuthServerUrl.
     */
    private Configuration configuration;
    private Logger logger = LoggerFactory.getLogger(KeycloakConnector.class);

    /**
     * Member names read from the realm's JSON configuration: the secret sits inside the
     * credentials object, while the server URL and client id are top-level members.
     */
    private static final String SECRET_KEY = "secret";
    private static final String CREDENTIALS_KEY = "credentials";
    private static final String HOST_KEY = "auth-server-url";
    private static final String CLIENTID_KEY = "resource";
    /**
     * Number of entries requested per page by listAllEntities.
     */
    private static final int PAGE_SIZE = 100;

    public KeycloakConnector(RealmEntity realm) {
        super(realm);

        // Gson's get returns null for an absent member, so a configuration lacking any of these
        // keys makes the chained calls throw NullPointerException.
        JsonObject jsonConfig = FileTools.gson().fromJson(realm.getJsonConfiguration(), JsonObject.class);
        HashMap<String, Object> mapCred = new HashMap<>();
        mapCred.put(SECRET_KEY, jsonConfig.get(CREDENTIALS_KEY).getAsJsonObject().get(SECRET_KEY).getAsString());
        this.configuration = new Configuration(jsonConfig.get(HOST_KEY).getAsString(), realm.getName(),
                jsonConfig.get(CLIENTID_KEY).getAsString(), mapCred, null);
    }

    /**
     * Builds an admin client that uses the given access token for its requests instead of
     * obtaining its own; callers close it with try-with-resources.
     */
    private Keycloak getKeycloak(String accessToken) {
        return KeycloakBuilder.builder().serverUrl(configuration.getAuthServerUrl()).realm(getRealm().getName())
                .authorization(accessToken).clientId(configuration.getResource())
                .clientSecret(configuration.getCredentials().get(SECRET_KEY).toString()).build();
    }

    protected AccessTokenResponse refreshToken(String refreshToken) {
        // getAuthServerUrl guarantees a trailing slash, so a server URL ending in /auth yields
        // /auth/realms/<realm>/protocol/openid-connect/token.
        String url = String.format("%srealms/%s/protocol/openid-connect/token", getAuthServerUrl(), getRealm().getName());
        String clientId = configuration.getResource();
        String secret = configuration.getCredentials().get("secret").toString();


        // The authenticator lambda adds nothing to params or headers, so the client id and secret
        // reach the server only as the form parameters below.
        Http http = new org.keycloak.authorization.client.util.Http(configuration, (params, headers) -> {
        });

        return http.<AccessTokenResponse>post(url)
                .authentication()
                .client()
                .form()
                .param("grant_type", "refresh_token")
                .param("refresh_token", refreshToken)
                .param("client_id", clientId)
                .param("client_secret", secret)
                .response()
                .json(AccessTokenResponse.class)
                .execute();

    }

    /**
     * Returns the stored token response for this realm while its access token is unexpired. If the
     * access token has expired but the refresh token has not, it fetches a new response and stores
     * it in the subject's principals so later calls see it. Returns null when the subject has no
     * token or the access token cannot be parsed, and throws TokenExpiredException when the
     * refresh token has expired too.
     */
    protected AccessTokenResponse ensureValidToken() throws TokenExpiredException, VerificationException {
        Optional<AccessTokenResponse> optAccessTokenResponse = getSubjectTokenForRealm(getRealm().getName());
        // getAccessToken yields null on a parse failure, and map turns that into an empty
        // Optional, so an unreadable token is handled like a missing one.
        Optional<AccessToken> optAccessToken = optAccessTokenResponse.map(this::getAccessToken);

        if (optAccessTokenResponse.isPresent() && optAccessToken.isPresent()) {
            if (!optAccessToken.get().isExpired()) {
                return optAccessTokenResponse.get();
            } else {
                // The refresh token is parsed only to read its expiry; a parse failure throws
                // VerificationException to the caller.
                RefreshToken refreshToken = TokenVerifier
                        .create(optAccessTokenResponse.get().getRefreshToken(), RefreshToken.class).getToken();
                if (refreshToken.isExpired()) {
                    throw new TokenExpiredException(String.format("Access token for realm %s expired at %s (timeout: %d" +
                                    " secs) and refresh token expired at %s (timeout: %d secs)", getRealm().getName(),
                            Instant.ofEpochSecond(optAccessToken.get().getExp()), optAccessTokenResponse.get().getExpiresIn(),
                            Instant.ofEpochSecond(refreshToken.getExp()), optAccessTokenResponse.get().getRefreshExpiresIn()));
                }

                AccessTokenResponse refreshed = refreshToken(optAccessTokenResponse.get().getRefreshToken());
                // Reaching here means getSubjectTokenForRealm found a
                // PrincipalCollectionWithToken, so the cast holds; the refreshed response is
                // stored under this realm's name.
                PrincipalCollectionWithToken principals =
                        (PrincipalCollectionWithToken) Subjects.getSubject().getPrincipals();
                principals.setToken(getRealm().getName(), refreshed);
                return refreshed;
            }
        }
        return null;
    }

    /**
     * Lists every realm user through the paged users().list(first, max) call; a ForbiddenException
     * becomes a ConnectorException with logoutNeeded false.
     */
    private List<UserRepresentation> requestUsers(Keycloak cloak) throws ConnectorException {
        Objects.requireNonNull(cloak);
        try {
            return listAllEntities(cloak.realm(getRealm().getName()).users()::list);
        }catch(ForbiddenException fe){
            throw new ConnectorException(fe);
        }
    }

    private Set<UserRepresentation> requestUsersWithRole(Keycloak cloak, String role){
        Objects.requireNonNull(cloak);
        Objects.requireNonNull(role);
        RoleResource roleRes = cloak.realm(getRealm().getName()).roles().get(role);
        try {
            // Asking for the representation first makes an unknown role fail here with
            // NotFoundException, which is logged and gives an empty set; a null representation
            // also gives an empty set.
            if (roleRes.toRepresentation() != null) {
                return listAllEntities(roleRes::getRoleUserMembers);
            }
        }catch(NotFoundException nfe){
            logger.error("(most probably) role {} not found on server {} for realm {}", role,
                    configuration.getAuthServerUrl(), getRealm().getName());
        }catch(ForbiddenException fe){
            throw new ConnectorException(fe);
        }catch(Exception e){
            // Any other exception, including NotAuthorizedException, is logged and yields an empty
            // set, so requestWithRetry never sees it and does not retry this call.
            logger.error("not authorized to get role users for {}", getRealm(), e);
        }
        return Collections.emptySet();
    }

    /**
     * Requests page after page at offset pageOffset * PAGE_SIZE and keeps going while every page
     * so far came back full. Example: 250 users give pages of 100, 100 and 50; totals 100 and 200
     * match 100 and 200, but 250 differs from 300, so it stops after three calls. Exactly 200
     * users cost a third call that returns nothing, and an empty realm stops after one call.
     */
    private <T, C extends Collection<T>> C listAllEntities(BiFunction<Integer,Integer,C> listFunction){
        C allEntities = null;
        int pageOffset = 0;
        do{
            C partialUsers = listFunction.apply(pageOffset * PAGE_SIZE, PAGE_SIZE);
            if (allEntities != null){
                allEntities.addAll(partialUsers);
            }else{
                // The first page's collection becomes the accumulator, so later pages are added to
                // it and it must accept addAll.
                allEntities = partialUsers;
            }
            pageOffset++;
        }while(allEntities.size() == pageOffset * PAGE_SIZE);

        return allEntities;
    }

    @Override
    public Stream<UserSummary> listUsers() throws ConnectorException {
        List<UserRepresentation> userList;
        try {
            userList = requestWithRetry(this::requestUsers);
        } catch (TokenExpiredException | VerificationException e) {
            // Token expiry or verification failures set logoutNeeded, asking the caller to log the
            // subject out.
            throw new ConnectorException(e, true);
        }
        return userList.stream().map(ur -> mapToUserSummary(ur, getRealm().getName()));
    }

    /**
     * Creates one admin client from a valid token and runs the function. On NotAuthorizedException
     * it re-checks the token and runs the function once more on a client built with that token; a
     * second failure propagates. A missing token throws Shiro's UnauthorizedException.
     */
    private <T> T requestWithRetry(Function<Keycloak, T> function) throws TokenExpiredException, VerificationException {
        AccessTokenResponse token = ensureValidToken();
        // UnauthorizedException is unchecked, so it passes through the callers' catch blocks,
        // which handle only TokenExpiredException and VerificationException.
        if(token == null)
            throw new UnauthorizedException("no access token was set!");

        try(Keycloak keycloak = getKeycloak(token.getToken())) {
            try {
                return function.apply(keycloak);
            } catch (NotAuthorizedException e) {
                // ensure that the access token is valid
                AccessTokenResponse validToken = ensureValidToken();
                // When the token was still unexpired, ensureValidToken returns the same response
                // and the retry runs with the same token.
                if (validToken == null)
                    throw e;
                // in case it was necessary to refresh the access token -> retry the function
                try (Keycloak retryKeycloak = getKeycloak(validToken.getToken())) {
                    return function.apply(retryKeycloak);
                }
            }
        }
    }

    /**
     * Keeps only the username and the given realm name.
     */
    private UserSummary mapToUserSummary(UserRepresentation ur, String realmName){
        return new UserSummary(ur.getUsername(), realmName);
    }

    /**
     * Parses the access token from the response; on VerificationException it logs and returns
     * null.
     */
    protected AccessToken getAccessToken(AccessTokenResponse accessTokenResponse) {
        Objects.requireNonNull(accessTokenResponse);
        try {
            return TokenVerifier.create(accessTokenResponse.getToken(), AccessToken.class).getToken();
        } catch (VerificationException e) {
            logger.error("error obtaining access token for <{}>", Subjects.getSubject(), e);
        }
        return null;
    }

    /**
     * Returns empty when the subject is not authenticated or its principals carry no per-realm
     * tokens; otherwise returns the stored lookup for the realm.
     */
    protected Optional<AccessTokenResponse> getSubjectTokenForRealm(String realmName){
        Objects.requireNonNull(realmName);

        Subject subject = Subjects.getSubject();
        if(!subject.isAuthenticated())
            return Optional.empty();

        PrincipalCollection principals = Subjects.getSubject().getPrincipals();
        if(!(principals instanceof PrincipalCollectionWithToken)) {
            logger.error("principal collection is of type {} but expected PrincipalCollectionWithToken",
                    principals.getClass());
            return Optional.empty();
        }
        return ((PrincipalCollectionWithToken)principals).getTokenForRealm(realmName);
    }

    @Override
    public Stream<UserSummary> listUsersWithRole(String role) {
        try{
            // requestUsersWithRole already turns most failures into an empty set, so only
            // ForbiddenException, as ConnectorException, and token failures reach the caller.
            Set<UserRepresentation> userList = requestWithRetry(cloak -> requestUsersWithRole(cloak, role));
            return userList.stream().map(ur -> mapToUserSummary(ur, getRealm().getName()));
        } catch (TokenExpiredException | VerificationException e) {
            throw new ConnectorException(e, true);
        }
    }

    @Override
    public Stream<String> listUserRoles(String username){
        // The returned names are the user's effective realm-level roles, fetched with the same
        // admin client that found the user.
        try{
            // Loads all users page by page via listAllEntities, then matches the
            // username exactly. More than one match throws IllegalStateException, and an unknown
            // user gives an empty stream.
            return requestWithRetry(keycloak -> listAllEntities(keycloak.realm(getRealm().getName()).users()::list).stream()
                    .filter(userRepresentation -> userRepresentation.getUsername().equals(username))
                    .reduce((a,b) -> {throw new IllegalStateException("Two users with the" +
                            " same name in the same realm!");})
                    .map(userRepresentation ->
                            keycloak.realm(getRealm().getName()).users().get(userRepresentation.getId())
                        .roles().realmLevel().listEffective()
                    )
            ).map(roleRepresentations -> roleRepresentations.stream().map(RoleRepresentation::getName))
                    .orElseGet(Stream::empty);
        } catch (TokenExpiredException | VerificationException e) {
            throw new ConnectorException(e, true);
        }
    }

    @Override
    public Stream<String> listCurrentUserRoles() {
        try {
            AccessTokenResponse accessToken = ensureValidToken();
            // Roles come from the realm_access claim of the access token itself, with no admin
            // call.
            return getAccessToken(accessToken).getRealmAccess().getRoles().stream();
        } catch (TokenExpiredException | VerificationException e) {
            throw new ConnectorException(e, true);
        }
    }

    /**
     * Appends a slash when it is missing so refreshToken can concatenate the path; a URL already
     * ending in a slash is returned unchanged.
     */
    protected String getAuthServerUrl(){
        String authServerUrl = configuration.getAuthServerUrl();
        if(!authServerUrl.endsWith("/"))
            authServerUrl += "/";
        return authServerUrl;
    }

}
