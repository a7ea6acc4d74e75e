/*
 * Holds the texts of security failures as MessageFormat patterns: a caller fills {0} with
 * MessageFormat.format, as MasterSecretManager does when the master secret property is unset or a
 * value does not decrypt.
 */
package com.tibco.ep.security;

/**
 * Messages of the security services, as MessageFormat patterns.
 */
public final class SecurityMessageBundle {

    /**
     * {0} the name of the value that is null
     */
    public static final String SECURITY_NULL_VALUE = "{0} must not be null";

    /**
     * {0} the name of the system property that names the master secret file
     */
    public static final String SECURITY_NO_MASTER_SECRET =
            "Cannot decrypt an encrypted value: no master secret file is set in system property {0}";

    /**
     * {0} the reason the value did not decrypt
     */
    public static final String SECURITY_DECRYPTION_FAILED = "Cannot decrypt an encrypted value: {0}";

    private SecurityMessageBundle() {}
}
