/*
 * Caches one Typeface loaded from the app's assets and can apply a typeface to the platform
 * action-bar title view.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtils {

    static Typeface typeface;

    /**
     * The first call loads the font file; later calls return the cached instance whatever context
     * they pass.
     */
    public static Typeface getTypeface(Context context) {
        if(typeface == null){
            typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Ubuntu-Regular.ttf");
        }
        return typeface;
    }


    /**
     * Sets the typeface of the TextView with the ID "action_bar_title".
     *
     * @param typeface the typeface to set
     */
    public static void applyActionBarTypeface(Activity activity, Typeface typeface) {
        // The id is looked up in the android package at run time; when no such title view is
        // found, nothing is changed.
        int text = activity.getResources().getIdentifier("action_bar_title", "id", "android");
        TextView title = (TextView) activity.findViewById(text);
        if (title != null) {
            title.setTypeface(typeface);
        }
    }
}
