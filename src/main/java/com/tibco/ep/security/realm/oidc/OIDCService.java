/*
 * Static helpers for the OIDC authorization-code login. They fetch the provider's discovery
 * document, read endpoint URLs from it, and make random state strings. They exchange an
 * authorization code for a token response over a Jetty HTTP client and pull the id_token out of
 * its JSON. The token is then checked as a JWT against the provider's issuer, the client ID as
 * audience and keys from the JWKS URL, and the identity is taken from a configured claim. Nothing
 * is cached, so every endpoint lookup reads the discovery document again over the network. The
 * static ObjectMapper is the only state shared between calls.
 */
package com.tibco.ep.security.realm.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.ep.dtm.logging.LoggingCategories;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpContentResponse;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static members, and the private constructor prevents instances.
 */
final class OIDCService {

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(OIDCService.class);
    /**
     * Shared by every call and used only for readTree.
     */
    private static ObjectMapper jsonParser = new ObjectMapper();
    private static final int DEFAULT_RANDOM_STRING_LENGTH = 64;

    static final String LV_CONTEXT_PATH = "/lv";
    static final String LV_OIDC_CALLBACK_PATH = LV_CONTEXT_PATH + "/oidc/callback";

    /**
     * Used with String.matches, which must match the whole request URI. "/oidc/v2/callback"
     * passes, but "/app/oidc/v2/callback" fails because nothing may come before "/oidc".
     */
    private static final String WS_OIDC_CALLBACK_PATH = "(/oidc/v)[0-9]+(/callback)$";

    static final String OIDC_ISSUER_PARAM = "issuer";
    static final String OIDC_STATE_PARAM = "state";

    static final String OIDC_QUERY_CODE_PARAM = "code";

    // query parameter constants for requests to Identity Provider
    static final String OIDC_QUERY_CLIENT_ID_PARAM = "client_id";
    static final String OIDC_QUERY_CLIENT_SECRET_PARAM = "client_secret";
    static final String OIDC_QUERY_RESPONSE_TYPE_PARAM = "response_type";
    static final String OIDC_QUERY_SCOPE_PARAM = "scope";
    static final String OIDC_QUERY_REDIRECT_URI_PARAM = "redirect_uri";
    static final String OIDC_QUERY_GRANT_TYPE_PARAM = "grant_type";

    // param to JSON data returned from Identity Provider
    static final String OIDC_QUERY_ID_TOKEN_PARAM = "id_token";

    static final String OIDC_JWK_KID_PARAM = "kid";
    static final String OIDC_JWT_SUB_PARAM = "sub";

    // discovery document parameters
    static final String OIDC_DISCOVERY_AUTHORIZATION_ENDPOINT_PARAM = "authorization_endpoint";
    static final String OIDC_DISCOVERY_TOKEN_ENDPOINT_PARAM = "token_endpoint";
    private static final String OIDC_DISCOVERY_USERINFO_ENDPOINT_PARAM = "userinfo_endpoint";
    private static final String OIDC_DISCOVERY_MFA_CHALLENGE_ENDPOINT_PARAM = "mfa_challenge_endpoint";
    static final String OIDC_DISCOVERY_JWKS_URI_PARAM = "jwks_uri";
    private static final String OIDC_DISCOVERY_REGISTRATION_ENDPOINT_PARAM = "registration_endpoint";
    private static final String OIDC_DISCOVERY_SCOPES_SUPPORTED_PARAM = "scopes_supported";
    private static final String OIDC_DISCOVERY_RESPONSE_TYPES_SUPPORTED_PARAM = "response_types_supported";
    private static final String OIDC_DISCOVERY_RESPONSE_MODES_SUPPORTED_PARAM = "response_modes_supported";
    private static final String OIDC_DISCOVERY_SUBJECT_TYPES_SUPPORTED_PARAM = "subject_types_supported";
    private static final String OIDC_DISCOVERY_ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED_PARAM = "id_token_signing_alg_values_supported";
    private static final String OIDC_DISCOVERY_TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED_PARAM = "token_endpoint_auth_methods_supported";
    private static final String OIDC_DISCOVERY_CLAIMS_SUPPORTED_PARAM = "claims_supported";

    private OIDCService() {}

    /**
     * Each of these three lookups fetches and parses the discovery document again. If the key is
     * absent, get returns null and asText throws NullPointerException.
     */
    static String getAuthorizationEndpoint(OIDCIdentityProviderConfig info) throws Exception {
        JsonNode discoveryJson = getDiscoveryInfo(info);
        return discoveryJson.get(OIDC_DISCOVERY_AUTHORIZATION_ENDPOINT_PARAM).asText();
    }

    static String getTokenEndpoint(OIDCIdentityProviderConfig info) throws Exception {
        JsonNode discoveryJson = getDiscoveryInfo(info);
        return discoveryJson.get(OIDC_DISCOVERY_TOKEN_ENDPOINT_PARAM).asText();
    }

    static String getJwksUri(OIDCIdentityProviderConfig info) throws Exception {
        JsonNode discoveryJson = getDiscoveryInfo(info);
        return discoveryJson.get(OIDC_DISCOVERY_JWKS_URI_PARAM).asText();
    }

    static String generateState() {
        return secureRandomString();
    }

    static String createRedirectUrlOnThisServer(HttpServletRequest httpRequest, String path) {
        String requestUriWithoutPath = getRequestUrlWithoutPath(httpRequest);
        // check path contiguity - conditionally trim an extra character to avoid duplication of '/'
        return String.format("%s%s", requestUriWithoutPath,
                requestUriWithoutPath.endsWith("/") && path.startsWith("/") ? path.substring(1) : path);
    }

    static Response createResponse(Object entity, Response.Status status) {
        Response.ResponseBuilder responseBuilder = Response.status(status);
        return responseBuilder.entity(entity).build();
    }

    /**
     * The redirect carries no-cache headers so the browser and proxies don't reuse it.
     */
    static Response redirect(Response.Status status, URI location) {
        return addNoCacheControl(Response.status(status)).location(location).build();
    }

    /**
     * Sets the form-encoded body and sends the request, blocking until the reply. Only the
     * parameter names are logged, because the values include the client secret.
     */
    static ContentResponse requestIdToken(Request tokenRequest, Map<String, String> requestParams)
            throws InterruptedException, TimeoutException, ExecutionException {
        String requestString = buildRequestParamsString(requestParams);
        DEBUG_LOGGER.trace("request id_token using params '{}'", requestParams.keySet());
        tokenRequest.content(new StringContentProvider(requestString));
        DEBUG_LOGGER.trace("request id_token using request '{}'", tokenRequest);
        return tokenRequest.send();
    }

    private static Response.ResponseBuilder addNoCacheControl(Response.ResponseBuilder responseBuilder) {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setPrivate(true);
        cacheControl.setNoCache(true);
        cacheControl.setMaxAge(0);
        return responseBuilder.cacheControl(cacheControl);
    }

    /**
     * Malformed JSON makes readTree throw. A reply without id_token raises NoSuchElementException
     * naming the provider. The assertion runs only when assertions are enabled.
     */
    static String extractJWTStringFromTokenResponseString(String tokenResponseString, String providerName)
            throws Exception {

        assert (tokenResponseString != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,
                "tokenResponseString");

        JsonNode tokenResponseJson = jsonParser.readTree(tokenResponseString);

        if (!tokenResponseJson.has(OIDC_QUERY_ID_TOKEN_PARAM)) {
            throw new NoSuchElementException(MessageFormat.format(
                    OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT, "TokenResponse", providerName,
                    OIDC_QUERY_ID_TOKEN_PARAM));
        }

        return tokenResponseJson.get(OIDC_QUERY_ID_TOKEN_PARAM).asText();
    }

    static JwtClaims jwtFromString(String idTokenString, String providerName,
            OIDCIdentityProviderConfig identityProviderInfo) throws Exception {

        assert (idTokenString != null) : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,
                "idTokenString");
        JsonNode discoveryJson = getDiscoveryInfo(identityProviderInfo);
        // jwks_uri is read before the issuer check, so a document without it fails here with
        // NullPointerException instead of the provider-named error.
        String jwks_uri = discoveryJson.get(OIDC_DISCOVERY_JWKS_URI_PARAM).asText();
        if (!discoveryJson.has(OIDC_ISSUER_PARAM)) {
            throw new NoSuchElementException(MessageFormat.format(
                    OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT, "Discovery document",
                    providerName, OIDC_ISSUER_PARAM));
        }
        String issuer = discoveryJson.get(OIDC_ISSUER_PARAM).asText();

        // The custom validator adds two checks and fails the token by returning a message; null
        // means pass. It rejects a token whose first JOSE object has no "kid" header, or whose
        // claims lack the configured identity claim. The builder also requires exp and sub,
        // requires the issuer to equal the discovery issuer and the audience to contain the client
        // ID, and resolves verification keys from the JWKS URL.
        JwtConsumerBuilder builder = (new JwtConsumerBuilder())
                .registerValidator(new Validator() {
                    @Override
                    public String validate(JwtContext ctx) {
                        String ret = null;
                        if (ctx.getJoseObjects().size() > 0
                                && ((JsonWebSignature) ctx.getJoseObjects().get(0)).getHeader(OIDC_JWK_KID_PARAM) == null) {
                            ret = MessageFormat.format(
                                    OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT, "JWT Header",
                                    providerName, OIDC_JWK_KID_PARAM);
                        } else if (!ctx.getJwtClaims().hasClaim(identityProviderInfo.getIdentityAttributeName())) {
                            ret = MessageFormat.format(
                                    OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT, "JWT claims",
                                    providerName, identityProviderInfo.getIdentityAttributeName());
                        }
                        return ret;
                    }
                })
                .setSkipVerificationKeyResolutionOnNone().setRequireExpirationTime().setRequireSubject()
                .setExpectedIssuer(true, issuer)
                .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(jwks_uri)))
                .setExpectedAudience(identityProviderInfo.getClientID());
        JwtConsumer consumer = builder.build();

        // jose4j throws InvalidJwtException when any check or the signature fails.
        return consumer.processToClaims(idTokenString);
    }

    /**
     * Fetches the document on every call, so each caller pays one network round trip.
     */
    static JsonNode getDiscoveryInfo(OIDCIdentityProviderConfig identityProviderInfo) throws Exception {
        String discoveryEndpoint = identityProviderInfo.getDocumentDiscoveryURL();
        DEBUG_LOGGER.trace("getting discovery info from endpoint at {}", discoveryEndpoint);
        String discoveryInfo = readURI(discoveryEndpoint);
        JsonNode discoveryJSON = jsonParser.readTree(discoveryInfo);

        DEBUG_LOGGER.trace("JSON node created, returning it");
        return discoveryJSON;
    }

    static String getTokenResponseStringFromIP(String code, OIDCIdentityProviderConfig identityProviderInfo,
            HttpServletRequest request) throws Exception {
        // A new client is built and started for each exchange and stopped in finally, even when
        // the exchange throws. Redirects are off, so the token endpoint's own reply is read.
        SslContextFactory sslContextFactory = new SslContextFactory();
        HttpClient httpClient = new HttpClient(sslContextFactory);
        httpClient.setFollowRedirects(false);
        httpClient.start();
        try {
            Request tokenRequest = httpClient.POST(getTokenEndpoint(identityProviderInfo));
            tokenRequest.header(HttpHeader.CONTENT_TYPE, "application/x-www-form-urlencoded");
            tokenRequest.header(HttpHeader.ACCEPT, "application/json");
            assert request.getRequestURI().equals(LV_OIDC_CALLBACK_PATH)
                    || request.getRequestURI().matches(WS_OIDC_CALLBACK_PATH) : request.getRequestURI();
            // getRequestURL leaves out the query string, so this is the callback URL without code
            // and state. It has to match the redirect_uri used in the authorization request, or
            // the provider refuses the code.
            String redirectUri = request.getRequestURL().toString();
            String decryptedClientSecret = decryptClientSecret(identityProviderInfo);

            Map<String, String> tokenRequestParams = new HashMap<>();
            tokenRequestParams.put(OIDC_QUERY_CODE_PARAM, code);
            tokenRequestParams.put(OIDC_QUERY_CLIENT_ID_PARAM, identityProviderInfo.getClientID());
            tokenRequestParams.put(OIDC_QUERY_CLIENT_SECRET_PARAM, decryptedClientSecret);
            tokenRequestParams.put(OIDC_QUERY_REDIRECT_URI_PARAM, redirectUri);
            tokenRequestParams.put(OIDC_QUERY_GRANT_TYPE_PARAM, "authorization_code");
            tokenRequestParams.put(OIDC_QUERY_SCOPE_PARAM, OIDCAPI.OIDC_DEFAULT_SCOPE);

            // never log the client secret
            Map<String, String> loggedParams = new HashMap<>(tokenRequestParams);
            // Only the copy used for logging is masked. The map that is sent keeps the decrypted
            // secret.
            loggedParams.put(OIDC_QUERY_CLIENT_SECRET_PARAM, "********");
            DEBUG_LOGGER.debug("requesting id_token from endpoint '{}' with params '{}'",
                    getTokenEndpoint(identityProviderInfo), loggedParams);
            ContentResponse tokenResponse = requestIdToken(tokenRequest, tokenRequestParams);
            // A non-200 status yields null only when the reply is an HttpContentResponse. Other
            // ContentResponse types skip the status check and return their body.
            if (tokenResponse instanceof HttpContentResponse) {
                if (tokenResponse.getStatus() != 200) {
                    return null;
                }
            }
            String tokenResponseString = tokenResponse.getContentAsString();
            DEBUG_LOGGER.trace("token string returned");
            return tokenResponseString;
        } finally {
            httpClient.stop();
        }
    }

    /**
     * Example with delim "/": "google/alice" splits into ["google","alice"], and "alice" is
     * returned only if "google" is a key in the mappings. "a/b/c" gives three parts, and "google/"
     * gives one because split drops trailing empty strings, so both return null. A missing claim
     * or delimiter also gives null. Pattern.quote makes split treat delim literally.
     */
    static String extractIdentity(JwtClaims jwtClaims, OIDCIdentityProviderConfig identityProviderInfo, String delim) {
        String delim_regex = Pattern.quote(delim);
        String identity = null;

        String identityAttributeName = identityProviderInfo.getIdentityAttributeName();

        String claim = jwtClaims.getClaimValueAsString(identityAttributeName);

        // claim is expected as "<subject provider><delim><identity>"
        if (claim != null && claim.contains(delim)) {
            String[] providerAndIdentity = claim.split(delim_regex);

            if (providerAndIdentity.length == 2) {
                String subjectProvider = providerAndIdentity[0];
                if (identityProviderInfo.getSubjectProviderMappings().containsKey(subjectProvider)) {
                    identity = providerAndIdentity[1];
                }
            }
        }

        return identity;
    }

    /**
     * Sets the status and type before writing the body. Write failures are only logged at debug,
     * so the caller is never told.
     */
    static void reportToResponse(HttpServletResponse response, int code, String message) {
        response.setStatus(code);
        response.setContentType("text/plain");
        try {
            PrintWriter writer = new PrintWriter(response.getOutputStream());
            writer.println(message);
            writer.flush();
        } catch (Exception e) {
            DEBUG_LOGGER.debug("failure sending error messages through response {}", response);
        }
    }

    /**
     * Returns the decrypted secret, or the stored value unchanged if decryptIfNeeded throws
     * SecurityRuntimeException. That failure is logged as a warning in the security category.
     */
    static String decryptClientSecret(OIDCIdentityProviderConfig identityProviderInfo) {
        String clientSecret = identityProviderInfo.getClientSecret();
        String decryptedClientSecret;
        try {
            decryptedClientSecret = MasterSecretManager.getInstance().decryptIfNeeded(clientSecret);
        } catch (SecurityRuntimeException e) {
            LoggingHelpers.warn(LoggerFactory.getLogger(LoggingCategories.DTM.Security.toString()), e);
            decryptedClientSecret = clientSecret;
        }
        return decryptedClientSecret;
    }

    /**
     * Joins entries as key=value with "&", each key and value URL-encoded in UTF-8. The order
     * follows map iteration, which is unspecified for a HashMap.
     */
    static String buildRequestParamsString(Map<String, String> requestParams) {
        StringBuilder sb = new StringBuilder();
        String delimiter = "";
        for (Map.Entry<String, String> mapEntry : requestParams.entrySet()) {
            // URLEncoder writes a space as "+" and throws NullPointerException for a null key or
            // value.
            sb.append(delimiter + URLEncoder.encode(mapEntry.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(mapEntry.getValue(), StandardCharsets.UTF_8));
            delimiter = "&";
        }
        return sb.toString();
    }

    static String secureRandomString() {
        return secureRandomString(DEFAULT_RANDOM_STRING_LENGTH);
    }

    /**
     * Each BigInteger(150, sr) is uniform in [0, 2^150), and in base 32 it gives at most 30 digits
     * (150/5), fewer with leading zeros. Chunks are appended until the length is reached and then
     * cut. For 64 this takes at least three chunks. Characters are 0-9 and a-v.
     */
    static String secureRandomString(int length) {
        SecureRandom sr = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append((new BigInteger(150, sr)).toString(32));
        }
        return sb.substring(0, length);
    }

    static String UUIDString() {
        return UUIDString(DEFAULT_RANDOM_STRING_LENGTH);
    }

    /**
     * Each UUID gives 32 hex characters once its dashes are removed, so 64 takes exactly two
     * UUIDs. Characters are 0-9 and a-f.
     */
    static String UUIDString(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(UUID.randomUUID().toString().replaceAll("-", ""));
        }
        return sb.substring(0, length);
    }

    static String getRequestUrlWithoutPath(HttpServletRequest httpRequest) {
        String requestURL = httpRequest.getRequestURL().toString();
        String requestURI = httpRequest.getRequestURI();
        // index + 1 keeps the slash that starts the path. If the URI is not found in the URL, the
        // whole URL is returned.
        int index = requestURL.indexOf(requestURI);
        return index < 0 ? requestURL : requestURL.substring(0, index + 1);
    }

    static String readURI(String uri) throws MalformedURLException, IOException, URISyntaxException {
        DEBUG_LOGGER.trace("opening OIDC service URI {} as URL stream", uri);
        StringBuilder sb = new StringBuilder();
        InputStream is = (new URI(uri)).toURL().openStream();
        DEBUG_LOGGER.trace("stream open, scanning stream content");
        // Scanner.next splits on whitespace and the tokens are joined with no separator, so all
        // whitespace is removed, including inside JSON string values. The trace log below prints
        // the whole content.
        try (Scanner scanner = new Scanner(is)) {
            while (scanner.hasNext())
                sb.append(scanner.next());
        } finally {
            is.close();
        }
        DEBUG_LOGGER.trace("result content is: {}", sb.toString());
        return sb.toString();
    }
}
