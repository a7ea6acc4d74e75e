/*
 * Turns configuration values that carry the ENC: marker back into plain text and leaves every
 * other value as it is. Each call of decryptIfNeeded reads the master secret again from the file
 * that the system property names. The class therefore keeps no state, and a changed property takes
 * effect on the next call. The base64 payload is split into header, salt and cipher text, and
 * PBKDF2 output is cut into the AES key and IV. Every failure surfaces as a
 * SecurityRuntimeException.
 */
package com.tibco.ep.security.crypto;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values encrypted with the master secret.
 * <p>
 * An encrypted value is {@link #ENCRYPTED_VALUE_MARKER} followed by the output of
 * {@code openssl enc -aes-256-cbc -pbkdf2 -a -A -pass file:MASTER_SECRET_FILE}: base64 of
 * "Salted__", an 8 byte salt and the AES-256-CBC cipher text, whose key and IV are derived from the
 * master secret and the salt with PBKDF2-HMAC-SHA256 and 10000 iterations. The master secret is the
 * first line of the file named by the system property {@link #MASTER_SECRET_FILE_PROPERTY}.
 */
public final class MasterSecretManager {

    /**
     * The prefix that marks a value as encrypted.
     */
    public static final String ENCRYPTED_VALUE_MARKER = "ENC:";

    /**
     * The system property that names the master secret file.
     */
    public static final String MASTER_SECRET_FILE_PROPERTY = "com.tibco.ep.security.masterSecretFile";

    /**
     * These values must match those used when the value was encrypted; a different header, salt
     * size or iteration count yields another key, and the value does not decrypt.
     */
    private static final byte[] SALTED_MAGIC = "Salted__".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT_LENGTH = 8;
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;
    private static final int PBKDF2_ITERATIONS = 10000;

    private static final MasterSecretManager INSTANCE = new MasterSecretManager();

    private MasterSecretManager() {}

    /**
     * @return the master secret manager
     */
    public static MasterSecretManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param value a plain or an encrypted value
     * @return the value itself when it is not marked as encrypted, else its decrypted text
     * @throws SecurityRuntimeException when a marked value cannot be decrypted
     */
    public String decryptIfNeeded(String value) {
        if (value == null || !value.startsWith(ENCRYPTED_VALUE_MARKER)) {
            return value;
        }
        // The secret is read before the payload is checked. With the property unset, even a
        // malformed value fails with the no-master-secret message, and that exception passes the
        // catch below unchanged.
        char[] masterSecret = readMasterSecret();
        try {
            byte[] data = Base64.getDecoder().decode(value.substring(ENCRYPTED_VALUE_MARKER.length()));
            // At least one byte of cipher text must follow the 8-byte header and 8-byte salt, so a
            // payload of 16 bytes or fewer is rejected. Bad base64 has already thrown
            // IllegalArgumentException in the decoder and is handled the same way.
            if (data.length <= SALTED_MAGIC.length + SALT_LENGTH
                    || !Arrays.equals(Arrays.copyOf(data, SALTED_MAGIC.length), SALTED_MAGIC)) {
                throw new IllegalArgumentException("not in the salted format of openssl enc");
            }
            byte[] salt = Arrays.copyOfRange(data, SALTED_MAGIC.length, SALTED_MAGIC.length + SALT_LENGTH);
            // Asking for 384 bits, (32 + 16) * 8, gives 48 bytes: the first 32 become the AES-256
            // key and the last 16 the CBC IV.
            byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(masterSecret, salt, PBKDF2_ITERATIONS, (KEY_LENGTH + IV_LENGTH) * 8))
                    .getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, KEY_LENGTH, "AES"),
                    new IvParameterSpec(keyAndIv, KEY_LENGTH, IV_LENGTH));
            // Decrypts from offset 16 to the end. With a wrong master secret the padding check
            // usually fails with a GeneralSecurityException, which the catch turns into a
            // SecurityRuntimeException.
            byte[] plain = cipher.doFinal(data, SALTED_MAGIC.length + SALT_LENGTH,
                    data.length - SALTED_MAGIC.length - SALT_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new SecurityRuntimeException(
                    MessageFormat.format(SecurityMessageBundle.SECURITY_DECRYPTION_FAILED, e.getMessage()), e);
        }
    }

    /**
     * Like {@code openssl -pass file:}, the secret is the file's first line.
     */
    private static char[] readMasterSecret() {
        String fileName = System.getProperty(MASTER_SECRET_FILE_PROPERTY);
        if (fileName == null) {
            throw new SecurityRuntimeException(
                    MessageFormat.format(SecurityMessageBundle.SECURITY_NO_MASTER_SECRET, MASTER_SECRET_FILE_PROPERTY));
        }
        try {
            String content = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
            // Only \n ends the line, so a file that holds the secret with or without a trailing
            // newline gives the same secret, as the two test classes show.
            int endOfLine = content.indexOf('\n');
            return (endOfLine < 0 ? content : content.substring(0, endOfLine)).toCharArray();
        } catch (IOException e) {
            // e.toString() is used so that the message also names the exception class, not only
            // its text.
            throw new SecurityRuntimeException(
                    MessageFormat.format(SecurityMessageBundle.SECURITY_DECRYPTION_FAILED, e.toString()), e);
        }
    }
}
