package com.calletro.vpn;

public class ScrambleDecoder {
    public static String unscramble(String s) {
        return Scrambler.scramble(s);
    }
    public static String decode(String text) {
        return new String(k.a.a.c.a.a.f(unscramble(text)), k.a.a.b.a.a);
    }
}
