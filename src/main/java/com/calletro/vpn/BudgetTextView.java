/*
 * Label for a user's plan tier. create inflates budget_view without attaching it to parent, then
 * sets text and background for state 0 (free, gray), 1 (vip, blue) or 2 (vip pro, green); any
 * other state keeps the layout's own text and background.
 */
package com.calletro.vpn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calletro.archievpnfree.go.R;

public class BudgetTextView extends TextView{

	public BudgetTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static BudgetTextView create(LayoutInflater inflater, ViewGroup parent, int state) {
		BudgetTextView text = (BudgetTextView) inflater.inflate(R.layout.budget_view, parent, false);
		if (state == 0) {
			text.setText(R.string.free);
			text.setBackgroundResource(R.drawable.circle_gray);
		}else if (state == 1) {
			text.setText(R.string.vip);
			text.setBackgroundResource(R.drawable.circle_blue);
		} else if(state == 2){
			text.setText(R.string.vip_pro);
			text.setBackgroundResource(R.drawable.circle_green);
		}
		
		return text;
	}
}
