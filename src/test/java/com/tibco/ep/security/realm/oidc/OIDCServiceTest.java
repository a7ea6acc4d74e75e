/*
 * Checks the client secret handling, the equality and toString of OIDCRuntimeIdentityProvider, and
 * the cleanup after a failed token exchange. It also holds the secrets that OIDCRealmTest uses.
 * The tests set the JVM-wide master secret property in turn, and one clears it at its end.
 */
package com.tibco.ep.security.realm.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OIDCServiceTest {

    /**
     * The master secret that ENCRYPTED_CLIENT_SECRET decrypts with; the tests write it to a
     * temporary file.
     */
    static final String MASTER_SECRET = "correct horse battery staple";
    /** Holds characters that a form body must encode. */
    static final String CLIENT_SECRET = "realm+secret&=%";
    /** made with: echo -n 'realm+secret&=%' | openssl enc -aes-256-cbc -pbkdf2 -a -A -pass file:MASTER_SECRET_FILE */
    static final String ENCRYPTED_CLIENT_SECRET = MasterSecretManager.ENCRYPTED_VALUE_MARKER
            + "U2FsdGVkX19lURuMKivsiV2WOI+hsJBTsY63T0fLmCo=";

    private static OIDCIdentityProviderConfig providerWithClientSecret(String clientSecret) {
        return new OIDCRuntimeIdentityProvider("http://localhost/", "realm-client", clientSecret, "sub", Map.of());
    }

    /**
     * Adds a trailing newline, which MasterSecretManager drops because it reads only the first
     * line.
     */
    private static void setMasterSecret(Path dir, String masterSecret) throws IOException {
        Path file = Files.writeString(dir.resolve("master-secret"), masterSecret + "\n");
        System.setProperty(MasterSecretManager.MASTER_SECRET_FILE_PROPERTY, file.toString());
    }

    @Test
    void clientSecretIsDecryptedWhenMarked(@TempDir Path dir) throws IOException {
        setMasterSecret(dir, MASTER_SECRET);
        // An unmarked secret comes back unchanged, and the marked one decrypts to CLIENT_SECRET.
        assertEquals("plain-secret", OIDCService.decryptClientSecret(providerWithClientSecret("plain-secret")));
        assertEquals(CLIENT_SECRET, OIDCService.decryptClientSecret(providerWithClientSecret(ENCRYPTED_CLIENT_SECRET)));
    }

    @Test
    void clientSecretThatDoesNotDecryptIsKept(@TempDir Path dir) throws IOException {
        // With a wrong master secret MasterSecretManager throws, yet decryptClientSecret returns
        // the marked value unchanged.
        setMasterSecret(dir, "another master secret");
        assertThrows(SecurityRuntimeException.class,
                () -> MasterSecretManager.getInstance().decryptIfNeeded(ENCRYPTED_CLIENT_SECRET));
        assertEquals(ENCRYPTED_CLIENT_SECRET,
                OIDCService.decryptClientSecret(providerWithClientSecret(ENCRYPTED_CLIENT_SECRET)));
        // With the property cleared the secret cannot be read at all, which also throws
        // SecurityRuntimeException.
        System.clearProperty(MasterSecretManager.MASTER_SECRET_FILE_PROPERTY);
        assertThrows(SecurityRuntimeException.class,
                () -> MasterSecretManager.getInstance().decryptIfNeeded(ENCRYPTED_CLIENT_SECRET));
    }

    @Test
    void providerShowsNoClientSecretAndComparesNullMappings() {
        OIDCRuntimeIdentityProvider provider = new OIDCRuntimeIdentityProvider("http://localhost/", "realm-client",
                CLIENT_SECRET, "sub", null);
        assertFalse(provider.toString().contains(CLIENT_SECRET), provider.toString());
        assertEquals(provider, new OIDCRuntimeIdentityProvider("http://localhost/", "realm-client", CLIENT_SECRET, "sub", null));
        // This differs only in null versus empty mappings, which must not count as equal.
        assertNotEquals(provider, providerWithClientSecret(CLIENT_SECRET));
    }

    @Test
    void failedTokenExchangeStopsItsClient() throws Exception {
        // freePort returns a port that nothing listens on, so the token request fails to connect.
        OIDCIdentityProviderConfig unreachable = new OIDCRuntimeIdentityProvider("http://localhost:" + OIDCRealmTest.freePort() + "/",
                "realm-client", CLIENT_SECRET, "sub", Map.of());
        assertThrows(ConnectException.class, () -> OIDCService.getTokenResponseStringFromIP("code", unreachable, null));
        // No thread whose name starts with HttpClient@ may outlive the failed exchange.
        assertEquals(0, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("HttpClient@")).count());
    }
}
