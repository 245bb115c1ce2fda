package com.velmeria.esales.connector;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class holds an authorization key and the constituents used to generate it.
 *
 * @see AuthorizedConnector
 */
public class Authorization {

    private final String customerKey;
    private final String token;

    /**
     * Generate an authorization key for the client
     *
     * @param privateKey Your private authorization key
     * @param user The customer name of the user, visitor, etc., if any.
     */
    public Authorization(String privateKey, String user) {
        customerKey = hash(user);
        token = fromCustomerKey(privateKey, customerKey);
    }

    /**
     * @return The 64 character long customer key.
     */
    public String getCustomerKey() {
        return customerKey;
    }

    /**
     * @return The 64 character long token used to
     * verify the {@link #getCustomerKey() customer key}.
     */
    public String getToken() {
        return token;
    }

    /**
     * Confirm that the authorization is valid against the private key.
     *
     * @return False if the authorization is invalid or if the token or customer key is null or empty,
     * otherwise returns true.
     */
    public static boolean isValidToken(String token, String privateKey, String customerKey) {
        return customerKey != null && customerKey.length() > 0 && token != null && token.length() > 0
                && fromCustomerKey(privateKey, customerKey).equals(token);
    }

    /**
     * Generate a key for the client based on a private key and a customer key.
     *
     * @param privateKey Your private authorization key
     * @param customerKey The customer key of the user, visitor, etc.
     * @return A 64 character long key.
     */
    private static String fromCustomerKey(String privateKey, String customerKey) {
        return hash(privateKey, customerKey);
    }

    private static String hash(String... inputs) {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // This should never happen, since the JVM supports SHA-256
            throw new RuntimeException(e);
        }

        md.reset();

        if (inputs != null) {
            for (String input : inputs) {
                if (input != null) {
                    md.update(input.getBytes(StandardCharsets.UTF_8));
                }
            }
        }

        StringBuilder hexDigest = new StringBuilder();
        for (byte b : md.digest()) {
            hexDigest.append(String.format("%02x", b));
        }

        return hexDigest.toString();
    }
}
