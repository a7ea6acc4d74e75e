/*
 * Holds the texts of the OIDC realm's refusals and log lines. OIDCRealm.signIn fills the
 * MessageFormat patterns with numbered arguments, and its result becomes the body of a 401 answer.
 * The two slf4j formats use {} instead and go to the logger together with their arguments. In a
 * MessageFormat pattern a single quote starts quoted text, so an apostrophe has to be written
 * twice. The tests search answers and the log for parts of these texts, such as "expired",
 * "refused the token request" and "signed in through identity provider", so rewording them breaks
 * those tests.
 */
package com.tibco.ep.security.realm.oidc;

/**
 * Messages of the OIDC realm, as MessageFormat patterns; those passed to an slf4j call as its
 * format take {}.
 */
final class OIDCMessageBundle {

    /**
     * slf4j format: {} the default redirect URL
     */
    static final String OIDC_WARNING_INVALID_DEFAULT_REDIRECT_URL =
            "The default redirect URL \"{}\" is not a valid URL and is not used";

    /**
     * {0} the name of the argument, {1} its value
     */
    static final String OIDC_INCOMING_REQUEST_BAD_ARGUMENT = "Bad argument {0}: \"{1}\"";

    /**
     * {0} the name of the identity provider
     */
    static final String OIDC_DISCOVERY_INVALID_AUTHORIZATION_ENDPOINT =
            "The discovery document of identity provider {0} gives an invalid authorization endpoint";

    /**
     * {0} where the information is missing, {1} the name of the identity provider, {2} the missing key
     */
    static final String OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT =
            "{0} from identity provider {1} has no {2}";

    /**
     * {0} the state of the callback
     */
    static final String OIDC_CALLBACK_UNKNOWN_STATE = "No sign-in is pending for state \"{0}\"";

    /**
     * {0} the state of the callback
     */
    static final String OIDC_CALLBACK_STATE_NOT_PENDING = "The sign-in for state \"{0}\" has expired or is used";

    /**
     * {0} the name of the identity provider
     */
    static final String OIDC_TOKEN_REQUEST_REFUSED = "Identity provider {0} refused the token request";

    /**
     * {0} the name of the identity provider, {1} the value of the identity claim
     */
    static final String OIDC_NO_IDENTITY = "No identity of a mapped subject provider from identity provider {0} in \"{1}\"";

    /**
     * {0} the name of the identity provider, {1} what failed
     */
    static final String OIDC_SIGN_IN_FAILED = "Sign-in through identity provider {0} failed: {1}";

    /**
     * slf4j format: {} the identity, {} the name of the identity provider
     */
    static final String OIDC_SIGNED_IN = "{} signed in through identity provider {}";

    private OIDCMessageBundle() {}
}
