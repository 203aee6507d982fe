package com.drarenor.athena.security;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Inner tokens: a JWT (HS256) whose subject is the given text (a user name, or the JSON of a
 * tenant), valid for a day, signed with a key drawn when the program starts.
 */
public class SecurityUtil {
    private static final long VALID_SECONDS = 24 * 60 * 60;
    private static final String ALGORITHM = "HmacSHA256";
    private static final byte[] KEY = new byte[32];
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    static {
        new SecureRandom().nextBytes(KEY);
    }

    public static String generateToken(String subject) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject header = new JSONObject();
        header.put("alg", "HS256");
        header.put("typ", "JWT");
        JSONObject payload = new JSONObject();
        payload.put("sub", subject);
        payload.put("iat", now);
        payload.put("exp", now + VALID_SECONDS);
        String content = encode(header.toJSONString().getBytes(StandardCharsets.UTF_8)) + "."
                + encode(payload.toJSONString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(KEY, ALGORITHM));
            return content + "." + encode(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return ENCODER.encodeToString(bytes);
    }
}
