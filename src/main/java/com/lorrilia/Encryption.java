package com.lorrilia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The encoding of the licence request protocol, on both lines: Base64 of the UTF-8 text.
 */
public class Encryption {

    public static String encodeLine1(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeLine1(String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    public static String encodeLine2(String text) {
        return encodeLine1(text);
    }

    public static String decodeLine2(String text) {
        return decodeLine1(text);
    }
}
