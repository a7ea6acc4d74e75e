/*
 * Holds the realm's OpenID Connect runtime state: the configured identity providers, the pending
 * authentication requests keyed by a generated state value, and an optional caller-supplied
 * redirect URL for each state. init copies configuration into runtime provider entries and parses
 * the default redirect URL, deinit clears all three maps, and update runs deinit then init as one
 * locked step. onOIDCInitiate records a pending authentication under a fresh state and redirects
 * the browser to the provider's authorization endpoint with an authorization-code request.
 * onOIDCCallback consumes that state and redirects to the stored URL or the default one, or
 * answers OK when there is neither. PendingAuthentication tracks an expiry time and a small state
 * machine that callers advance only when they know the prior state.
 */
package com.tibco.ep.security.realm.oidc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents OIDC state for the realm.
 * <p>
 * We represent Identity Providers as a map between provider names and provider configurations
 * <p>
 * The oidcStateRedirectUrlMap is a map whose keys are strings representing an authentication request (denoted as "state") and whose values
 * are URLs to redirect upon succesfully authenticating at the corresponding provider, given the state of the authentication request
 * <p>
 * The pendingAuthentications map records in-progress authentication requests. Each key is a state parameter and each value is the relevant data
 * (provider name and expiration time).
 */
class OIDCAPI  {

    private final static Logger DEBUG_LOGGER = LoggerFactory.getLogger(OIDCAPI.class);
    /**
     * Provider name to runtime provider config, filled by init from copies of the configured
     * entries; lookups by name return null for unknown providers.
     */
    private final Map<String, OIDCIdentityProviderConfig> identityProviders;
    /**
     * Null when the configured default redirect URL failed to parse; the callback then answers OK
     * instead of redirecting.
     */
    private URI defaultRedirectUrl;

    /**
     * Lifetime of a pending authentication when no other timeout is configured; with 300 an entry
     * created at time t stops being alive at t + 300000 ms.
     */
    static final int DEFAULT_PENDING_AUTHENTICATION_TIMEOUT_SECONDS = 300;
    /**
     * Space-separated OIDC scopes sent on every authorization request; "openid" is the scope that
     * makes the request an OIDC one.
     */
    static final String OIDC_DEFAULT_SCOPE = "openid profile email";
    private int pendingAuthenticationTimeoutSeconds = DEFAULT_PENDING_AUTHENTICATION_TIMEOUT_SECONDS;

    /**
     * Maps a state value to the URL the user should land on after the provider calls back; absent
     * when the initiating request gave no redirect URL.
     */
    private final Map<String, String> oidcStateRedirectUrlMap;
    /**
     * Maps a state value to its PendingAuthentication; an entry is added on initiate and removed
     * when the callback for that state arrives or when deinit runs.
     */
    private final Map<String, PendingAuthentication> pendingAuthentications;

    /**
     * Concurrent maps so individual reads and writes are thread-safe even outside the instance
     * lock; compound updates still take the lock.
     */
    OIDCAPI()
    {
        identityProviders = new ConcurrentHashMap<>();
        oidcStateRedirectUrlMap = new ConcurrentHashMap<>();
        pendingAuthentications = new ConcurrentHashMap<>();
    }

    /**
     * Expects empty maps, normally right after construction or deinit; a non-empty state is only
     * logged and the new providers are merged over the old entries.
     */
    void init(int defaultPendingAuthenticationTimeoutSeconds, String defaultRedirectUrl, Map<String, OIDCIdentityProviderConfig> identityProviders)
    {
        DEBUG_LOGGER.debug("initializing OIDC API ");
        synchronized (this) {
            if( (!this.identityProviders.isEmpty()) ||  (!oidcStateRedirectUrlMap.isEmpty()) || (!pendingAuthentications.isEmpty()) )
            {
                // this API is in an inconsistent state, programmer error
                DEBUG_LOGGER.debug("initializing OIDC API with non empty states");
            }

            // Despite the parameter name, this becomes the timeout passed to every
            // PendingAuthentication created by onOIDCInitiate.
            this.pendingAuthenticationTimeoutSeconds = defaultPendingAuthenticationTimeoutSeconds;

            // Each configured provider is rebuilt as a runtime entry, so later changes to the
            // caller's config map do not add or remove providers here.
            identityProviders.entrySet().forEach(entry ->
            {

                String identityProviderName = entry.getKey();
                OIDCIdentityProviderConfig configurationIdentityProviderInfo = entry.getValue();
                Map<String, String> configurationSubjectProviderMappings = configurationIdentityProviderInfo.getSubjectProviderMappings();

                Map<String, String> runtimeSubjectProviderMappings;


                // copy the provider mappings only when they are present; otherwise keep them null
                if( configurationSubjectProviderMappings != null ){
                    // LinkedHashMap keeps the configured order of the subject mappings; null input
                    // stays null rather than becoming an empty map.
                    runtimeSubjectProviderMappings = new LinkedHashMap<>();
                    runtimeSubjectProviderMappings.putAll(configurationSubjectProviderMappings);
                }
                else
                {
                    runtimeSubjectProviderMappings = null;
                }

                OIDCIdentityProviderConfig runtimeIdentityProviderInfo = new OIDCRuntimeIdentityProvider(
                        configurationIdentityProviderInfo.getDocumentDiscoveryURL(),
                        configurationIdentityProviderInfo.getClientID(),
                        configurationIdentityProviderInfo.getClientSecret(),
                        configurationIdentityProviderInfo.getIdentityAttributeName(),
                        runtimeSubjectProviderMappings);
                
                this.identityProviders.put(identityProviderName, runtimeIdentityProviderInfo);
            });

            try
            {
                // Parsing as a URL first rejects strings that are valid URIs but lack a known
                // protocol, such as a bare relative path, before the URI is kept.
                @SuppressWarnings("unused") URL u = new URL(defaultRedirectUrl);
                this.defaultRedirectUrl = new URI(defaultRedirectUrl);
            }
            catch (URISyntaxException | MalformedURLException e)
            {
                // An invalid default URL does not fail init; it is logged and the callback simply
                // has no default to fall back on.
                DEBUG_LOGGER.warn(OIDCMessageBundle.OIDC_WARNING_INVALID_DEFAULT_REDIRECT_URL, defaultRedirectUrl);
                this.defaultRedirectUrl = null;
            }
        }
        DEBUG_LOGGER.debug("initialized OIDC API");
    }

    /**
     * The whole replace runs under one lock, and Java monitors are reentrant, so deinit and init
     * take the same lock again without blocking and no other thread sees the empty state in
     * between.
     */
    void update(int defaultPendingAuthenticationTimeoutSeconds, String defaultRedirectUrl, Map<String, OIDCIdentityProviderConfig> identityProviders)
    {
        DEBUG_LOGGER.debug("updating OIDC API");
        synchronized (this) {
            deinit();
            init(defaultPendingAuthenticationTimeoutSeconds, defaultRedirectUrl, identityProviders);
        }
        DEBUG_LOGGER.debug("updated OIDC API");
    }

    /**
     * Drops all providers and every in-flight authentication, so a callback arriving afterwards
     * finds no stored redirect URL for its state.
     */
    void deinit()
    {
        DEBUG_LOGGER.debug("deinitializing OIDC API");
        synchronized (this) {
            identityProviders.clear();
            oidcStateRedirectUrlMap.clear();
            pendingAuthentications.clear();
        }
        DEBUG_LOGGER.debug("deinitialized OIDC API");
    }

    /**
     * When the user requests to authenticate against an OIDC provider, we redirect the user to that identity provider.
     * "state" and "redirect_uri" are both query parameters that (should) get passed to the callback.
     * @param identityProviderName name of the identity provider that the user wants to authenticate against
     * @param request the HttpServletRequest from OIDC initiate
     * @param redirectUrl url to redirect to upon successful authentication through the identity provider.
     *                    (Not to be confused with "redirect_uri" parameter that we also pass to the identity provider, which points to our backend)
     * @param callbackPath optional redirect URI passed to the identity provider; defaults to the callback on this server
     * @return HTTP 307 Temporary Redirect (or an error response if failed to redirect)
     */
    Response onOIDCInitiate(String identityProviderName, HttpServletRequest request, String redirectUrl, Optional<String> callbackPath)
    {
        DEBUG_LOGGER.trace("incoming request for authentication against : {}", identityProviderName);
        // A fresh state is generated for every request, even one later rejected, but nothing is
        // stored until the provider name is known.
        String state = OIDCService.generateState();
        DEBUG_LOGGER.trace("generated state : [{}]", state);

        final OIDCIdentityProviderConfig identityProviderInfo;
        // The assignment inside the condition runs only when the name is non-null, so a null name
        // never reaches the map lookup.
        if (identityProviderName == null || (identityProviderInfo = identityProviderForName(identityProviderName)) == null)
        {
            String errorMessage = MessageFormat.format(OIDCMessageBundle.OIDC_INCOMING_REQUEST_BAD_ARGUMENT, "identityProviderName", identityProviderName);
            DEBUG_LOGGER.debug(errorMessage);
            return Response.status(Response.Status.BAD_REQUEST).entity(errorMessage).build();
        }
        synchronized (this) {
            // The pending entry and redirect URL are stored under the lock before redirecting, so
            // the callback for this state can find them as soon as the provider answers.
            PendingAuthentication pendingAuthentication = PendingAuthentication.newInstance(identityProviderName, pendingAuthenticationTimeoutSeconds);
            getPendingAuthentications().put(state, pendingAuthentication);
            // Without a redirect URL no entry is stored, and the callback will fall back to the
            // default redirect URL.
            if (redirectUrl != null)
            {
                // Store the redirect URL corresponding with the given state parameter, to redirect the user to later.
                oidcStateRedirectUrlMap.put(state, redirectUrl);
            }
            // The redirect URI will either be supplied by the caller
            // or default to being a callback to this backend server.
            String redirect_uri = callbackPath.orElseGet(() -> OIDCService.createRedirectUrlOnThisServer(request, OIDCService.LV_OIDC_CALLBACK_PATH));
            DEBUG_LOGGER.trace("created redirect URI {}", redirect_uri);

            // Build OIDC AuthorizationCode Flow parameters
            Map<String, String> requestParams = new HashMap<>();
            // Requests the authorization-code flow: the provider returns a code to redirect_uri,
            // and the state value comes back unchanged so the callback can match it.
            requestParams.put(OIDCService.OIDC_QUERY_RESPONSE_TYPE_PARAM, "code");
            requestParams.put(OIDCService.OIDC_QUERY_CLIENT_ID_PARAM, identityProviderInfo.getClientID());
            requestParams.put(OIDCService.OIDC_QUERY_REDIRECT_URI_PARAM, redirect_uri);
            requestParams.put(OIDCService.OIDC_QUERY_SCOPE_PARAM, OIDC_DEFAULT_SCOPE);
            requestParams.put(OIDCService.OIDC_STATE_PARAM, state);

            // Build GET-style request parameter string
            String paramString = OIDCService.buildRequestParamsString(requestParams);

            // Append parameter string
            String authorizationEndpointString = null;
            try
            {
                // Any failure while resolving the endpoint, for example from provider discovery,
                // becomes a 500 carrying the exception as its entity.
                authorizationEndpointString = OIDCService.getAuthorizationEndpoint(identityProviderInfo);
            }
            catch (Exception e)
            {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e).build();
            }
            // Keeps an existing query on the endpoint: one with no '?' gets '?' before the
            // parameters, while one already ending in ...?tenant=a gets '&', giving
            // ...?tenant=a&response_type=code&....
            String separator = authorizationEndpointString.contains("?") ? "&" : "?";
            String identityProviderURI = String.format("%s%s%s", authorizationEndpointString, separator, paramString);
            URI uri = null;
            try
            {
                // validate the URI without encoding it
                @SuppressWarnings("unused") URL u = new URL(identityProviderURI);
                // Both parsers must accept the assembled string; a failure is reported as an
                // invalid authorization endpoint for this provider.
                uri = new URI(identityProviderURI);
            }
            catch (URISyntaxException | MalformedURLException e)
            {
                String errorMessage = MessageFormat.format(OIDCMessageBundle.OIDC_DISCOVERY_INVALID_AUTHORIZATION_ENDPOINT, identityProviderName);
                DEBUG_LOGGER.warn(errorMessage, e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorMessage).build();
            }
            DEBUG_LOGGER.debug("In authorize endpoint, redirecting user to '{}'", identityProviderURI);
            // 307 keeps the original request method on redirect, here sending the browser to the
            // provider's login page.
            return OIDCService.redirect(Response.Status.TEMPORARY_REDIRECT, uri);
        }
    }

    /**
     * Called by the identity provider in reponse to an authentication request.
     *
     * Upon receiving this (callback) request, we discard the pending authentication state.
     * We do not confirm to the provider whether we might succesfully authenticate the user or not.
     * Instead, we just redirect the user to either the given redirect URL (if specified) or the default one (if present)
     * (or simply respond with OK in case no URL is specified manually or by default).
     *
     * @param state used to fetch redirect URL
     * @param request the current request
     * @return HTTP 307 Temporary Redirect (or an OK response if there is no URL to redirect to).
     */
    Response onOIDCCallback(String state, HttpServletRequest request)
    {
        // The state is consumed here whatever happens next, so a second callback with the same
        // state finds no redirect URL and gets the default one or OK.
        synchronized (this){
            // The pending entry is removed without checking its expiry or authentication state.
            getPendingAuthentications().remove(state);
            // remove returns the stored URL or null when the state had none, was already consumed,
            // or was never issued.
            String redirectUrl = oidcStateRedirectUrlMap.remove(state);
            URI location = null;
            try
            {
                // A null or unparsable stored URL leaves location null, and the code falls through
                // to the default redirect.
                @SuppressWarnings("unused") URL u = new URL(redirectUrl);
                location = new URI(redirectUrl);
            }
            catch (NullPointerException e)
            {
                DEBUG_LOGGER.debug("state: \"{}\" corresponds with no redirect url", state);
            }
            catch (URISyntaxException | MalformedURLException e)
            {
                DEBUG_LOGGER.debug("state: \"{}\" corresponds with invalid redirect url: {}", state, redirectUrl);
            }

            // Fallback order is stored URL, then default URL, then a plain 200 OK with no body.
            if(location == null) {
                if (defaultRedirectUrl == null) {
                    return OIDCService.createResponse(null, Response.Status.OK);
                }

                DEBUG_LOGGER.debug("redirecting subject with state \"{}\" to default redirect page \"{}\"", state, defaultRedirectUrl);

                return OIDCService.redirect(Response.Status.TEMPORARY_REDIRECT, defaultRedirectUrl);
            }

            DEBUG_LOGGER.debug("redirecting subject with state \"{}\" to page \"{}\"", state, location);
            return OIDCService.redirect(Response.Status.TEMPORARY_REDIRECT, location);
        }
    }
    /**
     * Shared by all instances; Jackson's ObjectMapper can be used from several threads once
     * configured.
     */
    private static ObjectMapper jsonParser = new ObjectMapper();

    /**
     * Returns the provider names as a JSON array of strings, such as ["a","b"] for two providers,
     * or 500 if serialization fails.
     */
    Response onGetProviders()
    {
        synchronized (this){
            try
            {
                // The name set is serialized while the lock is held, so a concurrent update cannot
                // change it midway.
                return OIDCService.createResponse(jsonParser.writeValueAsString(getIdentityProviderNames()), Response.Status.OK);
            }
            catch (JsonProcessingException e)
            {
                DEBUG_LOGGER.debug("identity provider names cannot be mapped to JSON");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        }
    }

    /* Getters */
    // Access to the maps goes through these synchronized getters.

    /**
     * retrieves the pending authentication object associated with a state
     *
     * @param state the state parameter passed and expected at the callback, must not be null
     *
     * @return the pending authentication associated with this state parameter, or null
     */
    PendingAuthentication getPendingAuthentication(String state)
    {
        // A null state would make the ConcurrentHashMap throw NullPointerException, hence the
        // non-null rule above.
        synchronized (this) {
            return pendingAuthentications.get(state);
        }
    }

    boolean hasPendingAuthentication(String state)
    {
        synchronized (this) {
            return pendingAuthentications.containsKey(state);
        }
    }

    Set<String> getIdentityProviderNames()
    {
        synchronized (this) {
            // Returns the map's own key view rather than a copy, so later init or deinit calls are
            // visible through it.
            return identityProviders.keySet();
        }
    }

    OIDCIdentityProviderConfig identityProviderForName(String name)
    {
        synchronized (this) {
            return identityProviders.get(name);
        }
    }

    /**
     * Returns the live map itself; callers such as onOIDCInitiate write through it, and the lock
     * covers only the return, not later use.
     */
    Map<String, PendingAuthentication> getPendingAuthentications()
    {
        synchronized (this) {
            return pendingAuthentications;
        }
    }

    Map<String, String> getOidcStateRedirectUrlMap()
    {
        synchronized (this) {
            return oidcStateRedirectUrlMap;
        }
    }

    /**
     * A pending authentication combines the name of the identity provider and authentication state information
     * to keep track of the step in the pending authentication in progress on this particular providerName.
     * This is helpful because multiple identity providers may have state in progress for their own
     * authentication.
     *
     */
    static class PendingAuthentication
    {
        /**
         * The name of the identity provider for which this authentication request applies.
         */
        private final String providerName;

        /**
         * The point in time at which this authentication request expires.
         */
        private final Timestamp expirationTime;

        private AuthenticationState currentState;


        /**
         * Logs the timeout used, then builds an entry that starts in WAIT_FOR_CALLBACK.
         */
        public static PendingAuthentication newInstance(String providerName, int pendingAuthenticationTimeoutSeconds)
        {
            DEBUG_LOGGER.debug(
                    "Pending authentication timeout Seconds: {}",
                    pendingAuthenticationTimeoutSeconds);
            return new PendingAuthentication(providerName, pendingAuthenticationTimeoutSeconds);
        }

        /**
         * The expiry is fixed at creation from the wall clock; a timeout of 0 yields an entry that
         * is already not alive.
         */
        protected PendingAuthentication(String providerName, int timeout)
        {
            this.providerName = providerName;
            // Timeout is converted from seconds to milliseconds, so 300 adds 300000 ms to the
            // current time.
            expirationTime
                    = new Timestamp(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeout));
            // Every new entry waits for the provider callback first; only
            // advanceAuthenticationStateFrom changes this field.
            currentState = AuthenticationState.WAIT_FOR_CALLBACK;
        }

        /**
         * Returns the name of the identity provider.
         * @return - get the name of the identity provider
         */
        public String getProviderName()
        {
            return providerName;
        }

        /**
         * Returns the expiration time of this pending authentication.
         * This is used to determine if the reference is still alive.
         *
         * @return - get the expiration time of this pending authentication entry
         */
        public Timestamp getExpirationTime()
        {
            return expirationTime;
        }

        public AuthenticationState getAuthenticationState()
        {
            return currentState;
        }

        /**
         * advancing the authentication state requires the caller to know the previous state. this prevents other threads 
         * from discarding the updated state and missaligns the actual information with the implied information about 
         * the past events.
         * <p>
         * The state is only touched when the parameter is matched or when the entry expires.<br>
         * Otherwise the current state value will be left untouched.
         *
         * @param state the expected previous state, must not be null
         * @return true when the state was advanced, false otherwise
         */
        public boolean advanceAuthenticationStateFrom(AuthenticationState state)
        {
            // Enum constants are singletons, so identity comparison is exact; with current
            // WAIT_FOR_CALLBACK, passing WAIT_FOR_CALLBACK moves to OBTAIN_ID_TOKEN and returns
            // true, while passing DONE leaves the state alone and returns false.
            if(state == currentState)
            {
                DEBUG_LOGGER.trace("Pending Authentication state advanced from {}",currentState);
                // Expiry is checked only when the expected state matches, so a mismatched call
                // never moves an expired entry to TIMEOUT.
                if( isAlive() )
                {
                    // Follows the enum's next link; advancing from DONE yields null, since DONE
                    // has no successor.
                    currentState = currentState.advance();
                    DEBUG_LOGGER.trace("to {}",currentState);
                    return true;
                }
                else
                {
                    // An expired entry is pinned to TIMEOUT, and because TIMEOUT has no successor,
                    // later calls can only return false or move it to null.
                    currentState = AuthenticationState.TIMEOUT;
                    DEBUG_LOGGER.trace("to {}",currentState);
                    return false;
                }
            }
            else
            {
                DEBUG_LOGGER.trace("Pending Authentication state {} does not match expected state {}",currentState,state);
                return false;
            }
        }

        /**
         * when time did not exceede expiration time, this PendingAuthenitaction is seen as valid
         *
         * @return true when this pending authentication is not stale
         */
        public boolean isAlive()
        {
            // Strictly before: at the exact millisecond of expiry the entry is already not alive.
            return new Timestamp(System.currentTimeMillis()).before(expirationTime);
        }

        @Override
        public String toString()
        {
            return String.format("PendingAuthentication [providerName=%s, alive until %s]", providerName, expirationTime);
        }


        /**
         * keeps track of where its going and where its been
         *
         */
        enum AuthenticationState
        {
            /**
             * whenever the timout is or has been reached, we'll get stuck here
             */
            TIMEOUT(null,"TIMEOUT")

            /**
             * the final state, when this point is advanced towards, its ended
             */
            ,DONE(null,"DONE")

            /**
             * the callback has been received and the ID token is to be obtained
             */
            ,OBTAIN_ID_TOKEN(DONE,"OBTAIN_ID_TOKEN")

            /**
             * waiting for the callback from the identity provider
             */
            ,WAIT_FOR_CALLBACK(OBTAIN_ID_TOKEN,"WAIT_FOR_CALLBACK")
            ;

            /**
             * Successor in the flow WAIT_FOR_CALLBACK to OBTAIN_ID_TOKEN to DONE; null for the
             * terminal states DONE and TIMEOUT.
             */
            private AuthenticationState next;
            private String message;

            /**
             * Constants are declared from last to first because an enum constant's arguments may
             * not refer to a constant declared after it.
             */
            AuthenticationState(AuthenticationState next, String message){
                this.next=next;
                this.message=message;
            }

            /**
             * Just returns the successor; the alive check and the expected-state match live in
             * advanceAuthenticationStateFrom.
             */
            AuthenticationState advance(){
                return next;
            }

            /**
             * Returns the stored message, which here is the same text as the constant's name, so
             * log lines read the same as name() would.
             */
            @Override
            public String toString() {
                return message;
            }
        }



    }

}
