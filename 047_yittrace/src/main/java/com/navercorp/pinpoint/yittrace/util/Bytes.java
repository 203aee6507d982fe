/*
 * Converts between bytes and the \xHH text form in both directions. Output of toStringBinary
 * parses back to the same bytes.
 */
package com.navercorp.pinpoint.yittrace.util;

import java.io.ByteArrayOutputStream;

/**
 * A printable form of bytes: printable ASCII stays as it is (except the backslash), every other
 * byte is written as \xHH.
 */
public class Bytes {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String toStringBinary(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // Masks to an unsigned value: byte -1 becomes 255 and is written as "\xFF".
            int ch = b & 0xFF;
            // The backslash is escaped as "\x5C" so the reverse parse never takes a literal
            // backslash for the start of an escape.
            if (ch >= ' ' && ch <= '~' && ch != '\\') {
                result.append((char) ch);
            } else {
                result.append("\\x").append(HEX[ch >> 4]).append(HEX[ch & 0x0F]);
            }
        }
        return result.toString();
    }

    public static byte[] toBytesBinary(String in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length());
        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            // An escape needs four characters, so i + 3 must still be inside the string.
            if (ch == '\\' && in.length() > i + 3 && in.charAt(i + 1) == 'x') {
                int hi = Character.digit(in.charAt(i + 2), 16);
                int lo = Character.digit(in.charAt(i + 3), 16);
                // Bad hex digits, as in "\xZZ", leave the backslash to be written as a plain byte.
                if (hi >= 0 && lo >= 0) {
                    out.write((hi << 4) | lo);
                    i += 3;
                    continue;
                }
            }
            // Keeps only the low 8 bits, so a char above 0xFF loses its high bits.
            out.write((byte) ch);
        }
        return out.toByteArray();
    }
}
