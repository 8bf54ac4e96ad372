/*
 * Reverses Scrambler.scrambleText by reapplying the same swap, which undoes itself for an
 * unchanged length, then Base64-decodes the result as UTF-8.
 */
package com.calletro.vpn;

public class ScrambleDecoder {
    public static String unscramble(String s) {
        return Scrambler.scramble(s);
    }
    public static String decode(String text) {
        return new String(org.apache.commons.net.util.Base64.decodeBase64(unscramble(text)), org.apache.commons.io.Charsets.UTF_8);
    }
}
