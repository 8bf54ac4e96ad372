// Stand-in for the ProgressWheel library view: a rim circle with a bar arc that spins after spin().
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int barWidth = 20;
    private int barLength = 60;
    private int rimWidth = 2;
    private int angle;
    private boolean spinning;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(0xFF0099CC);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0xFFDDDDDD);
    }

    public void setBarWidth(int width) {
        barWidth = width;
        invalidate();
    }

    public void setBarLength(int length) {
        barLength = length;
        invalidate();
    }

    public void setRimWidth(int width) {
        rimWidth = width;
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }



    /** Starts spinning. */
    public void spin() {
        spinning = true;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        float inset = Math.max(barWidth, rimWidth) / 2f;
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        rimPaint.setStrokeWidth(rimWidth);
        barPaint.setStrokeWidth(Math.min(barWidth, Math.min(getWidth(), getHeight()) / 4f));
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, angle - 90, Math.min(barLength, 360), false, barPaint);
        if (spinning) {
            angle = (angle + 10) % 360;
            postInvalidateDelayed(30);
        }
    }
}
