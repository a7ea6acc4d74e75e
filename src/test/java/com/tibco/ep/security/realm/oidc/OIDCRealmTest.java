/*
 * Drives the whole browser sign-in over real HTTP. Once per class it starts the identity provider
 * of StandInIdentityProvider.main and three realms through OIDCRealm.main, each on a free port and
 * all sharing one master secret file. The signIn helper follows the redirects by hand: authorize
 * at the realm, the provider's form post as the user, then the callback. All tests share these
 * servers and the captured error stream, so log lines of earlier tests stay in the capture.
 */
package com.tibco.ep.security.realm.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jose4j.jwt.consumer.InvalidJwtException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.oidc.StandInIdentityProvider;

/**
 * The realm as its main starts it, against the stand-in identity provider.
 */
class OIDCRealmTest {

    private static final String DEFAULT_REDIRECT_URL = "http://localhost/default";
    /**
     * Collects everything written to System.err once start redirects it, which is where the tests
     * expect the realm's sign-in log line.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * One client serves all requests. With its default settings it returns a 307 answer instead of
     * following it, so the tests can read Location.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    static Path dir;
    private static String identityProvider;
    private static String realm;
    private static String realmWithoutDefault;
    private static String realmThatExpires;

    @BeforeAll
    static void start() throws Exception {
        System.setErr(new PrintStream(LOG, true));
        // Written without a trailing newline, unlike in OIDCServiceTest; MasterSecretManager reads
        // only up to the first \n, so both give the same secret.
        Path masterSecret = Files.writeString(dir.resolve("master-secret"), OIDCServiceTest.MASTER_SECRET);
        // A JVM-wide property that the realms' decryption of the encrypted client secret depends
        // on.
        System.setProperty(MasterSecretManager.MASTER_SECRET_FILE_PROPERTY, masterSecret.toString());
        int port = freePort();
        // The arguments are the port, the client ID the realms use and the plain client secret,
        // which ENCRYPTED_CLIENT_SECRET decrypts to.
        StandInIdentityProvider.main(new String[] {String.valueOf(port), "realm-client", OIDCServiceTest.CLIENT_SECRET});
        identityProvider = "http://localhost:" + port;
        // The three realms differ as follows: one has a default redirect URL, one has none, and
        // one times out its pending sign-ins after 0 seconds.
        realm = startRealm(DEFAULT_REDIRECT_URL, 300);
        realmWithoutDefault = startRealm(null, 300);
        realmThatExpires = startRealm(null, 0);
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed on return, so that
        // a server can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a realm with two providers at the stand-in: "stand-in" with the encrypted client
     * secret, "wrong-secret" with one the stand-in refuses. Returns the URL of its oidc resources.
     */
    private static String startRealm(String defaultRedirectUrl, int timeoutSeconds) throws Exception {
        int port = freePort();
        // The part shared by both provider entries: the same discovery URL, client ID and identity
        // claim sub, and a mapping that accepts only the auth0 subject provider.
        String provider = "\"documentDiscoveryURL\": \"" + identityProvider + "/.well-known/openid-configuration\", "
                + "\"clientID\": \"realm-client\", \"identityAttributeName\": \"sub\", "
                + "\"subjectProviderMappings\": {\"auth0\": \"auth0\"}";
        // %s formats a null defaultRedirectUrl as the quoted text null, so that realm receives the
        // string "null" rather than no key; the tests expect it to answer 200 without a redirect.
        Path settings = Files.writeString(dir.resolve("settings-" + port + ".json"), String.format(
                "{\"port\": %d, \"defaultRedirectUrl\": \"%s\", \"pendingAuthenticationTimeoutSeconds\": %d, "
                        + "\"identityProviders\": {\"stand-in\": {%s, \"clientSecret\": \"%s\"}, "
                        + "\"wrong-secret\": {%s, \"clientSecret\": \"not-the-secret\"}}}",
                port, defaultRedirectUrl, timeoutSeconds, provider, OIDCServiceTest.ENCRYPTED_CLIENT_SECRET, provider));
        OIDCRealm.main(new String[] {settings.toString()});
        return "http://localhost:" + port + "/lv/oidc";
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)));
    }

    private static HttpResponse<String> postForm(String url, String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse(null);
    }

    /**
     * Starts a sign-in at the realm, posts the stand-in's form as the user and returns the realm's
     * answer to the callback the stand-in redirects to.
     */
    private static HttpResponse<String> signIn(String realmUrl, String providerName, String user, String redirectUrl)
            throws Exception {
        // The realm answers authorize with a redirect to the provider's authorize URL. Its query,
        // plus the user, is posted as the form body, as a browser would post the sign-in form.
        String authorize = location(get(realmUrl + "/authorize?identityProviderName=" + providerName
                + (redirectUrl == null ? "" : "&redirectUrl=" + redirectUrl)));
        // The provider's answer redirects to the realm's callback with code and state. Getting
        // that URL runs the filter and then the callback resource.
        String callback = location(postForm(identityProvider + "/authorize",
                authorize.substring(authorize.indexOf('?') + 1) + "&user=" + URLEncoder.encode(user, StandardCharsets.UTF_8)));
        return get(callback);
    }

    @Test
    void providersAreListed() throws Exception {
        HttpResponse<String> response = get(realm + "/providers");
        assertEquals(200, response.statusCode());
        assertEquals(Set.of("stand-in", "wrong-secret"), new ObjectMapper().readValue(response.body(), Set.class));
    }

    @Test
    void signInStartRedirectsToProvider() throws Exception {
        HttpResponse<String> response = get(realm + "/authorize?identityProviderName=stand-in");
        // The query must carry the realm's own callback as the form-encoded redirect_uri, and the
        // spaces of scope appear as +.
        assertEquals(307, response.statusCode());
        String location = location(response);
        assertTrue(location.startsWith(identityProvider + "/authorize?"), location);
        for (String param : List.of("response_type=code", "client_id=realm-client", "redirect_uri=" + URLEncoder.encode(realm + "/callback", StandardCharsets.UTF_8),
                "scope=openid+profile+email", "state=")) {
            assertTrue(location.contains(param), location);
        }
    }

    @Test
    void signInEndsSignedInAndRedirectedToStoredUrl() throws Exception {
        HttpResponse<String> response = signIn(realm, "stand-in", "auth0|alice", "http://localhost/after");
        assertEquals(307, response.statusCode());
        assertEquals("http://localhost/after", location(response));
        // The cookie shows that the filter created an HTTP session when it stored the signed-in
        // user.
        assertTrue(response.headers().firstValue("Set-Cookie").orElse("").startsWith("JSESSIONID="));
        // The user is given as auth0|alice but logged as alice, the part after the delimiter, once
        // the auth0 mapping accepted it.
        assertTrue(LOG.toString().contains("alice signed in through identity provider stand-in"), LOG.toString());
    }

    @Test
    void signInWithoutStoredUrlGoesToDefaultElseAnswersOk() throws Exception {
        HttpResponse<String> toDefault = signIn(realm, "stand-in", "auth0|bob", null);
        assertEquals(307, toDefault.statusCode());
        assertEquals(DEFAULT_REDIRECT_URL, location(toDefault));
        // Without a stored or default redirect URL, the callback answers 200 with an empty body.
        HttpResponse<String> ok = signIn(realmWithoutDefault, "stand-in", "auth0|carol", null);
        assertEquals(200, ok.statusCode());
        assertEquals("", ok.body());
    }

    @Test
    void refusals() throws Exception {
        // A missing provider name and an unknown one both give 400 and name the parameter.
        for (String query : List.of("", "?identityProviderName=nobody")) {
            HttpResponse<String> badProvider = get(realm + "/authorize" + query);
            assertEquals(400, badProvider.statusCode());
            assertTrue(badProvider.body().contains("identityProviderName"), badProvider.body());
        }
        assertEquals(401, get(realm + "/callback?state=unknown&code=unknown").statusCode());
        // With a 0 second timeout the pending sign-in is still found but no longer waiting, so the
        // refusal says it expired.
        HttpResponse<String> expired = signIn(realmThatExpires, "stand-in", "auth0|alice", null);
        assertEquals(401, expired.statusCode());
        assertTrue(expired.body().contains("expired"), expired.body());
        // github is not in the mapping, so the refusal carries the raw claim value.
        HttpResponse<String> unmapped = signIn(realm, "stand-in", "github|carol", null);
        assertEquals(401, unmapped.statusCode());
        assertTrue(unmapped.body().contains("github|carol"), unmapped.body());
        // The provider refuses the plain wrong secret, which the realm reports as a refused token
        // request.
        HttpResponse<String> wrongSecret = signIn(realm, "wrong-secret", "auth0|alice", null);
        assertEquals(401, wrongSecret.statusCode());
        assertTrue(wrongSecret.body().contains("refused the token request"), wrongSecret.body());
    }

    @Test
    void idTokenIsAcceptedOnlyForItsClient() throws Exception {
        String callback = location(postForm(identityProvider + "/authorize",
                "response_type=code&client_id=realm-client&redirect_uri=http://localhost/cb&state=s&user=auth0%7Calice"));
        // The code sits between code= and &state= in the provider's redirect, so this relies on
        // code coming before state.
        String code = callback.substring(callback.indexOf("code=") + 5, callback.indexOf("&state="));
        String tokenResponse = postForm(identityProvider + "/token", "grant_type=authorization_code&code=" + code
                + "&client_id=realm-client&client_secret=" + URLEncoder.encode(OIDCServiceTest.CLIENT_SECRET, StandardCharsets.UTF_8)
                + "&redirect_uri=http://localhost/cb").body();
        String idToken = OIDCService.extractJWTStringFromTokenResponseString(tokenResponse, "stand-in");
        String discovery = identityProvider + "/.well-known/openid-configuration";
        // An empty client secret is passed and the token still validates for realm-client; an
        // otherwise equal configuration with another client ID must reject the same token.
        assertEquals("auth0|alice", OIDCService.jwtFromString(idToken, "stand-in",
                new OIDCRuntimeIdentityProvider(discovery, "realm-client", "", "sub", Map.of())).getSubject());
        assertThrows(InvalidJwtException.class, () -> OIDCService.jwtFromString(idToken, "stand-in",
                new OIDCRuntimeIdentityProvider(discovery, "another-client", "", "sub", Map.of())));
    }
}
