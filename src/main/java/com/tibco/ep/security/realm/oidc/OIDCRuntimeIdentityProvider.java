/*
 * Holds one OIDC identity provider's settings: the discovery document URL, client ID, client
 * secret, the name of the claim that carries the identity, and a map whose keys are the accepted
 * subject providers. Values arrive through the constructor and can be replaced later by the
 * package-level setters. equals and hashCode read all five fields, so a setter call changes how an
 * instance compares and hashes. toString shows the client ID, claim name and mappings, masks the
 * secret, and leaves out the discovery URL.
 */
package com.tibco.ep.security.realm.oidc;

import java.util.Map;
import java.util.Objects;

final class OIDCRuntimeIdentityProvider implements OIDCIdentityProviderConfig {

    private String documentDiscoveryURL;
    private String clientID;
    private String clientSecret;
    private String identityAttributeName;
    private Map<String, String> subjectProviderMappings = null;

    OIDCRuntimeIdentityProvider(String documentDiscoveryUrl, String clientId, String clientSecret,
            String identityAttributeName, Map<String, String> subjectProviderMappings) {
        this.documentDiscoveryURL = documentDiscoveryUrl;
        this.clientID = clientId;
        this.clientSecret = clientSecret;
        this.identityAttributeName = identityAttributeName;
        this.subjectProviderMappings = subjectProviderMappings;
    }

    @Override
    public String toString() {
        // The secret is always printed as fixed asterisks, so text built from this object never
        // contains it.
        return String.format(
                "OIDC Identity Provider: clientId: %s; clientSecret: ********; identityAttributeName: %s; subjectProviderMappings: %s",
                clientID, identityAttributeName, subjectProviderMappings);
    }

    @Override
    public boolean equals(Object other) {
        // Compares all five fields, including the discovery URL and the client secret. The first
        // four are expected to be set; a null mappings map equals only another null map.
        if (other instanceof OIDCRuntimeIdentityProvider) {
            OIDCRuntimeIdentityProvider info = (OIDCRuntimeIdentityProvider) other;
            return documentDiscoveryURL.equals(info.documentDiscoveryURL) && clientID.equals(info.clientID)
                    && clientSecret.equals(info.clientSecret)
                    && identityAttributeName.equals(info.identityAttributeName)
                    && Objects.equals(subjectProviderMappings, info.subjectProviderMappings);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the 17/31 scheme over the same fields as equals, so equal instances hash alike. The
        // first four fields must be non-null or this throws NullPointerException. Null mappings
        // add 0.
        int result = 17;
        result = 31 * result + this.documentDiscoveryURL.hashCode();
        result = 31 * result + this.clientID.hashCode();
        result = 31 * result + this.clientSecret.hashCode();
        result = 31 * result + this.identityAttributeName.hashCode();
        result = 31 * result + (this.subjectProviderMappings == null ? 0 : this.subjectProviderMappings.hashCode());
        return result;
    }

    @Override
    public String getDocumentDiscoveryURL() {
        return this.documentDiscoveryURL;
    }

    @Override
    public String getClientID() {
        return this.clientID;
    }

    @Override
    public String getClientSecret() {
        return this.clientSecret;
    }

    @Override
    public String getIdentityAttributeName() {
        return this.identityAttributeName;
    }

    @Override
    public Map<String, String> getSubjectProviderMappings() {
        // Returns the stored map itself, so a caller's changes to it are seen by this object and
        // by equals and hashCode.
        return this.subjectProviderMappings;
    }

    /**
     * Each setter changes a field that equals and hashCode read, so an instance should not be
     * changed while it is a key in a hash-based set or map.
     */
    void setDocumentDiscoveryUrl(String documentDiscoveryUrl) {
        this.documentDiscoveryURL = documentDiscoveryUrl;
    }

    void setClientId(String clientId) {
        this.clientID = clientId;
    }

    void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    void setIdentityAttributeName(String identityAttributeName) {
        this.identityAttributeName = identityAttributeName;
    }

    void setSubjectProviderMappings(Map<String, String> subjectProviderMappings) {
        this.subjectProviderMappings = subjectProviderMappings;
    }

}
