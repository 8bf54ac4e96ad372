/*
 * Base64-encodes UTF-8 text and then swaps the halves of each fixed-size block. The swap keeps the
 * length and the block size, so applying scramble again restores the input.
 */
package com.calletro.vpn;

public class Scrambler {

    // Swaps the two halves of each block of 2 * (length % 3 + 1) characters; the leftover tail is kept.
    public static String scramble(String input) {
        if (input == null) {
            return input;
        }
        // With length 10, part is 10 % 3 + 1 = 2, so blocks hold 4 characters. Two full blocks map
        // "abcd" to "cdab", and 10 % 4 = 2 trailing characters are copied as they are.
        int part = (input.length() % 3) + 1;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length() / part / 2; ++i) {
            for (int j = 0; j < part * 2; ++j) {
                char c = input.charAt(i * part * 2 + j + (j > part - 1 ? -1 * part : 1 * part));
                result.append(c);
            }
        }
        int fix = input.length() % (part * 2);
        for (int i = 0; i < fix; i++) {
            char c = input.charAt(input.length() + i - fix);
            result.append(c);
        }
        return result.toString();
    }

    public static String scrambleText(String text) {
        return scramble(org.apache.commons.net.util.Base64.encodeBase64StringUnChunked(text.getBytes(org.apache.commons.io.Charsets.UTF_8)));
    }
}
