/*
 * An array adapter that draws every item, both in the closed spinner view and in its drop-down
 * list, centered and in the application's typeface. Both overrides cast the inflated view to
 * TextView, so the layout resource's root must be a TextView.
 */
package com.calletro.vpn;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CenteredArrayAdapter extends ArrayAdapter<CharSequence> {
    public CenteredArrayAdapter(Context context, int resource, CharSequence[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);
        v.setTypeface(AioApplication.instance.getTypeface());
        v.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTypeface(AioApplication.instance.getTypeface());
        v.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        // Only the closed view forces white text; drop-down rows keep the color set in the layout
        // resource.
        v.setTextColor(Color.WHITE);
        return v;
    }
}
