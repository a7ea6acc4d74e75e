package com.tibco.ep.security.realm.oidc;

import java.util.Map;

/**
 * The settings of one OIDC identity provider, as the realm reads them.
 */
interface OIDCIdentityProviderConfig {

    /**
     * @return the URL of the provider's OpenID Connect discovery document
     */
    String getDocumentDiscoveryURL();

    /**
     * @return the client ID this realm is registered under at the provider
     */
    String getClientID();

    /**
     * @return the client secret, plain or encrypted with the master secret
     */
    String getClientSecret();

    /**
     * @return the name of the ID token claim that holds the identity
     */
    String getIdentityAttributeName();

    /**
     * @return the subject providers whose identities are accepted, or null
     */
    Map<String, String> getSubjectProviderMappings();
}
