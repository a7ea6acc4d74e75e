/*
 * Runs the OIDC sign-in as a standalone server. main reads a JSON settings file, initialises one
 * OIDCAPI and registers one OIDCRealm both as the Jersey resource and behind the callback filter.
 * A sign-in takes two calls in order: authorize hands off to OIDCAPI and yields the provider
 * redirect carrying a state, and the callback must bring that state back so that its pending
 * sign-in is found. The filter alone exchanges the code and writes the signed-in user into the
 * HTTP session, and the callback resource runs only after the filter lets the request through.
 */
package com.tibco.ep.security.realm.oidc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.ep.security.realm.oidc.OIDCAPI.PendingAuthentication;
import com.tibco.ep.security.realm.oidc.OIDCAPI.PendingAuthentication.AuthenticationState;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jose4j.jwt.JwtClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the OIDC sign-in of {@link OIDCAPI} under the LiveView context on embedded Jetty.
 * <p>
 * As a Jersey resource it answers the providers, authorize and callback requests. A servlet filter
 * in front of the callback signs the user in first: the pending sign-in is checked, the code is
 * exchanged for an ID token, the token is validated and the identity is stored as the HTTP
 * session's signed-in user. A refusal is answered with 401 and the callback stops there.
 */
@Path("/oidc")
public final class OIDCRealm {

    /**
     * The info line of a successful sign-in goes to this logger; OIDCRealmTest expects to find it
     * on System.err.
     */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(OIDCRealm.class);
    private static final ObjectMapper jsonParser = new ObjectMapper();

    /**
     * The HTTP session attribute that holds the signed-in user.
     */
    static final String SIGNED_IN_USER_ATTRIBUTE = "signedInUser";
    /**
     * Handed to OIDCService.extractIdentity as the separator in the identity claim. The tests
     * expect "auth0|alice" to sign in as alice when auth0 is mapped, and "github|carol" to be
     * refused.
     */
    static final String IDENTITY_DELIMITER = "|";

    private final OIDCAPI api;

    private OIDCRealm(OIDCAPI api) {
        this.api = api;
    }

    /**
     * Starts the realm.
     *
     * @param args the path of the JSON settings file
     * @throws Exception when the settings cannot be read or the server does not start
     */
    public static void main(String[] args) throws Exception {
        // args[0] must name a readable JSON file; with no argument an
        // ArrayIndexOutOfBoundsException is thrown before anything starts.
        JsonNode settings = jsonParser.readTree(new File(args[0]));
        Map<String, OIDCIdentityProviderConfig> identityProviders = new LinkedHashMap<>();
        settings.path("identityProviders").fields().forEachRemaining(entry -> {
            JsonNode provider = entry.getValue();
            // asText(null) passes null for a missing key instead of an empty string. A missing
            // subjectProviderMappings object becomes null, which the config interface allows.
            identityProviders.put(entry.getKey(), new OIDCRuntimeIdentityProvider(
                    provider.path("documentDiscoveryURL").asText(null), provider.path("clientID").asText(null),
                    provider.path("clientSecret").asText(null), provider.path("identityAttributeName").asText(null),
                    jsonParser.convertValue(provider.get("subjectProviderMappings"),
                            new TypeReference<Map<String, String>>() {})));
        });
        OIDCAPI api = new OIDCAPI();
        // A missing timeout falls back to OIDCAPI's default; one test realm uses 0, so its
        // callbacks always come too late.
        api.init(settings.path("pendingAuthenticationTimeoutSeconds").asInt(OIDCAPI.DEFAULT_PENDING_AUTHENTICATION_TIMEOUT_SECONDS),
                settings.path("defaultRedirectUrl").asText(null), identityProviders);

        OIDCRealm realm = new OIDCRealm(api);
        // SESSIONS enables the HTTP sessions that signIn stores the signed-in user in.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(OIDCService.LV_CONTEXT_PATH);
        // The filter covers only /oidc/callback within the context and only direct requests, not
        // forwards or includes. It passes the cast request to this same realm instance.
        context.addFilter(new FilterHolder(new Filter() {
            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
                realm.signInBeforeCallback((HttpServletRequest) request, (HttpServletResponse) response, chain);
            }

            @Override
            public void init(FilterConfig filterConfig) {
            }

            @Override
            public void destroy() {
            }
        }), "/oidc/callback", EnumSet.of(DispatcherType.REQUEST));
        // Jersey serves this registered instance rather than one per request, so the resource
        // methods and the filter share the same api.
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(realm))), "/*");
        Server server = new Server(settings.path("port").asInt());
        server.setHandler(context);
        // start() returns while Jetty's threads keep serving, so main ends and OIDCRealmTest can
        // start several realms in one JVM.
        server.start();
    }

    @GET
    @Path("providers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response providers() {
        return api.onGetProviders();
    }

    @GET
    @Path("authorize")
    @Produces(MediaType.TEXT_PLAIN)
    public Response authorize(@QueryParam("identityProviderName") String identityProviderName,
            @QueryParam("redirectUrl") String redirectUrl, @Context HttpServletRequest request) {
        return api.onOIDCInitiate(identityProviderName, request, redirectUrl, Optional.empty());
    }

    @GET
    @Path("callback")
    @Produces(MediaType.TEXT_PLAIN)
    public Response callback(@QueryParam(OIDCService.OIDC_STATE_PARAM) String state,
            @Context HttpServletRequest request) {
        return api.onOIDCCallback(state, request);
    }

    private void signInBeforeCallback(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String refusal = signIn(request.getParameter(OIDCService.OIDC_STATE_PARAM),
                request.getParameter(OIDCService.OIDC_QUERY_CODE_PARAM), request);
        // A refusal is logged only at debug level and is answered with 401 and its text. The chain
        // is not called, so the callback resource never runs for it.
        if (refusal != null) {
            DEBUG_LOGGER.debug(refusal);
            OIDCService.reportToResponse(response, HttpServletResponse.SC_UNAUTHORIZED, refusal);
            return;
        }
        chain.doFilter(request, response);
    }

    /**
     * @return null when the user is signed in, else why the sign-in is refused
     */
    private String signIn(String state, String code, HttpServletRequest request) {
        // A missing state parameter skips the lookup, and the refusal text then shows the state as
        // null.
        PendingAuthentication pendingAuthentication = state == null ? null : api.getPendingAuthentication(state);
        if (pendingAuthentication == null) {
            return MessageFormat.format(OIDCMessageBundle.OIDC_CALLBACK_UNKNOWN_STATE, state);
        }
        // The first step is taken before any network call. A repeated callback with the same
        // state, or one after the timeout, is refused here without exchanging the code.
        if (!pendingAuthentication.advanceAuthenticationStateFrom(AuthenticationState.WAIT_FOR_CALLBACK)) {
            return MessageFormat.format(OIDCMessageBundle.OIDC_CALLBACK_STATE_NOT_PENDING, state);
        }
        String providerName = pendingAuthentication.getProviderName();
        OIDCIdentityProviderConfig identityProviderInfo = api.identityProviderForName(providerName);
        try {
            // The tests expect null when the provider refuses, as it does for a wrong client
            // secret; a failed connection throws and lands in the catch.
            String tokenResponseString = OIDCService.getTokenResponseStringFromIP(code, identityProviderInfo, request);
            if (tokenResponseString == null) {
                return MessageFormat.format(OIDCMessageBundle.OIDC_TOKEN_REQUEST_REFUSED, providerName);
            }
            // Extraction or validation may throw; the tests expect InvalidJwtException for a token
            // issued to another client ID.
            JwtClaims jwtClaims = OIDCService.jwtFromString(
                    OIDCService.extractJWTStringFromTokenResponseString(tokenResponseString, providerName),
                    providerName, identityProviderInfo);
            String identity = OIDCService.extractIdentity(jwtClaims, identityProviderInfo, IDENTITY_DELIMITER);
            // A null identity means that no mapped subject provider matched. The raw claim value
            // goes into the refusal, for example github|carol.
            if (identity == null) {
                return MessageFormat.format(OIDCMessageBundle.OIDC_NO_IDENTITY, providerName,
                        jwtClaims.getClaimValueAsString(identityProviderInfo.getIdentityAttributeName()));
            }
            // The second step is taken only after the token checks pass. If it cannot be taken,
            // the sign-in is refused as expired or used, and no session is written.
            if (!pendingAuthentication.advanceAuthenticationStateFrom(AuthenticationState.OBTAIN_ID_TOKEN)) {
                return MessageFormat.format(OIDCMessageBundle.OIDC_CALLBACK_STATE_NOT_PENDING, state);
            }
            // getSession(true) creates the session when there is none, which is why a successful
            // callback answer carries a JSESSIONID cookie.
            request.getSession(true).setAttribute(SIGNED_IN_USER_ATTRIBUTE, identity);
            DEBUG_LOGGER.info(OIDCMessageBundle.OIDC_SIGNED_IN, identity, providerName);
            return null;
        } catch (Exception e) {
            return MessageFormat.format(OIDCMessageBundle.OIDC_SIGN_IN_FAILED, providerName, e.getMessage());
        }
    }
}
