package com.company.product.direct.util;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Helpers shared by the ExtDirect client.
 */
public final class ExtDirectUtils {

    private ExtDirectUtils() {
    }

    /**
     * @return the Gson set-up used for ExtDirect requests and results
     */
    public static GsonBuilder createGsonBuilder() {
        return new GsonBuilder();
    }

    /**
     * @param text the text to digest, as UTF-8
     * @return the lowercase hex MD5 of the text
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
