/*
 * Stand-in for an OpenID Connect identity provider, a sign-in service that is not part of this
 * project. It serves the authorization-code flow on localhost so that the realm's sign-in runs for
 * real: a discovery document, a form that asks for the user, a one-time code, an ID token signed
 * with an RSA key made at start, and that key as a JWK set. It knows one client.
 */
package standin.oidc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jose4j.json.JsonUtil;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

/**
 * Usage: {@code StandInIdentityProvider PORT CLIENT_ID CLIENT_SECRET}.
 */
public final class StandInIdentityProvider {

    private final String issuer;
    private final String clientId;
    private final String clientSecret;
    private final RsaJsonWebKey key;
    private final SecureRandom random = new SecureRandom();
    /** code -> [user, redirect_uri], each code used once */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();

    private StandInIdentityProvider(int port, String clientId, String clientSecret) throws Exception {
        this.issuer = "http://localhost:" + port;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.key = RsaJwkGenerator.generateJwk(2048);
        this.key.setKeyId(UUID.randomUUID().toString());
    }

    public static void main(String[] args) throws Exception {
        StandInIdentityProvider provider = new StandInIdentityProvider(Integer.parseInt(args[0]), args[1], args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/.well-known/openid-configuration", provider::discovery);
        server.createContext("/authorize", provider::authorize);
        server.createContext("/token", provider::token);
        server.createContext("/jwks", exchange -> send(exchange, 200, "application/json",
                new JsonWebKeySet(provider.key).toJson()));
        server.start();
        System.out.println("stand-in identity provider at " + provider.issuer);
    }

    private void discovery(HttpExchange exchange) throws IOException {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("issuer", issuer);
        document.put("authorization_endpoint", issuer + "/authorize");
        document.put("token_endpoint", issuer + "/token");
        // The discovery document lacks response_types_supported, subject_types_supported and
        // id_token_signing_alg_values_supported, which a real OpenID Connect provider must
        // publish.
        document.put("jwks_uri", issuer + "/jwks");
        send(exchange, 200, "application/json", JsonUtil.toJson(document));
    }

    /**
     * GET answers a form that asks for the user and carries the query on; POST of that form
     * redirects to redirect_uri with a new code and the state.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> params = post ? form(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)) : form(exchange.getRequestURI().getRawQuery());
        String redirectUri = params.get("redirect_uri");
        if (!clientId.equals(params.get("client_id")) || !"code".equals(params.get("response_type"))
                || redirectUri == null) {
            send(exchange, 400, "text/plain", "unknown client_id, or no code response_type or redirect_uri");
            return;
        }
        if (!post) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"/authorize\">");
            params.forEach((name, value) -> page.append("<input type=\"hidden\" name=\"").append(escape(name))
                    .append("\" value=\"").append(escape(value)).append("\">"));
            page.append("User: <input name=\"user\"> <button>Sign in</button></form></body></html>");
            send(exchange, 200, "text/html", page.toString());
            return;
        }
        // Any non-empty user name signs in without a password, where a real provider checks
        // credentials.
        String user = params.get("user");
        if (user == null || user.isEmpty()) {
            send(exchange, 400, "text/plain", "no user");
            return;
        }
        byte[] codeBytes = new byte[24];
        random.nextBytes(codeBytes);
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(codeBytes);
        codes.put(code, new String[] {user, redirectUri});
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8) : "");
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod())
                || !"authorization_code".equals(params.get("grant_type"))) {
            send(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        // The client is accepted only through client_id and client_secret form fields, and a Basic
        // Authorization header is ignored, unlike a real provider, where Basic is the default
        // method.
        if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"token\"");
            send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        String[] grant = params.get("code") == null ? null : codes.remove(params.get("code"));
        if (grant == null || !grant[1].equals(params.get("redirect_uri"))) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        try {
            JwtClaims claims = new JwtClaims();
            claims.setIssuer(issuer);
            claims.setAudience(clientId);
            // No nonce claim is added, even when the authorize request carried one, whereas a real
            // provider copies it into the ID token.
            claims.setSubject(grant[0]);
            claims.setIssuedAtToNow();
            claims.setExpirationTimeMinutesInTheFuture(5);
            JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(claims.toJson());
            jws.setKey(key.getPrivateKey());
            jws.setKeyIdHeaderValue(key.getKeyId());
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
            // The reply holds only id_token, without the access_token and token_type that OAuth
            // 2.0 requires in a successful token response.
            send(exchange, 200, "application/json",
                    JsonUtil.toJson(Map.of("id_token", jws.getCompactSerialization())));
        } catch (Exception e) {
            send(exchange, 500, "application/json", "{\"error\":\"server_error\"}");
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
