/*
 * Unchecked failure that MasterSecretManager throws when the master secret is missing or
 * unreadable, or when a marked value does not decrypt; the two-argument form keeps the underlying
 * exception as its cause.
 */
package com.tibco.ep.security;

/**
 * An unchecked failure of a security service, such as a secret that cannot be decrypted.
 */
public class SecurityRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public SecurityRuntimeException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause the failure underneath
     */
    public SecurityRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
