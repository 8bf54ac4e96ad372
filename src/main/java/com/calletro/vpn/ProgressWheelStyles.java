/*
 * Provides static presets that style a ProgressWheel; each public preset combines one size helper
 * with one bar color and then starts the wheel spinning.
 */
package com.calletro.vpn;

import com.todddavies.components.progressbar.ProgressWheel;

public class ProgressWheelStyles {
    private static void styleSmall(ProgressWheel mPW) {
        mPW.setBarWidth(20);
        mPW.setBarLength(50);
        mPW.setRimWidth(2);
    }
    
    private static void setBlueBar(ProgressWheel mPW) {
        mPW.setBarColor(0xFF53A93F);
    }
    
    private static void setRedBar(ProgressWheel mPW) {
        mPW.setBarColor(0xFF0099CC);
    }
    
    private static void styleLarge(ProgressWheel mPW) {
        mPW.setBarWidth(35);
        mPW.setBarLength(400);
        mPW.setRimWidth(2);
    }
    
    public static void applyLargeBlue(ProgressWheel mPW) {
        styleLarge(mPW);
        setBlueBar(mPW);
        // spin() comes last, so the wheel starts with the new width, length and color already set.
        mPW.spin();
    }
    
    public static void applySmallBlue(ProgressWheel mPW) {
        styleSmall(mPW);
        setBlueBar(mPW);
        mPW.spin();
    }
    
    public static void applyConnecting(ProgressWheel mPW) {
        styleSmall(mPW);
        setRedBar(mPW);
        mPW.spin();
    }

    public static void applyLargeRed(ProgressWheel mPW) {
        styleLarge(mPW);
        setRedBar(mPW);
        mPW.spin();
    }
    
}
