package com.fenrovel.contract.tools.desktop.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The bundled MinerU token, read from zx.desktop.bundled-token. No token ships with the program:
 * when the setting is blank the default channel is unavailable.
 */
@Component
public class BundledMinerUTokenProvider {
    private final String token;

    public BundledMinerUTokenProvider(@Value("${zx.desktop.bundled-token:}") String token) {
        this.token = token.trim();
    }

    public boolean isAvailable() {
        return !token.isEmpty();
    }

    public String value() {
        return token;
    }

    /**
     * The HMAC key of the quota state file, derived from the token so that no key is stored.
     */
    public byte[] quotaSigningKey() {
        try {
            return MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
