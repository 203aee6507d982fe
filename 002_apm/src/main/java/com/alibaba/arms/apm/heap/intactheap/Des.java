package com.alibaba.arms.apm.heap.intactheap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) with the first 8 UTF-8 bytes of the key, zero-padded when shorter. The encrypted
 * strings are Base64 text.
 */
public class Des {
    private final Cipher cipher;

    public Des(String key) {
        try {
            cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8))));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getDecryptString(String encrypted) {
        try {
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot decrypt", e);
        }
    }
}
