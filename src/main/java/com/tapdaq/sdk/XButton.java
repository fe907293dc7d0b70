package com.tapdaq.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 *  The round close button of an interstitial.
 */
class XButton extends ImageView {
    private final int diameter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    XButton(Context context, int diameter) {
        super(context);
        this.diameter = diameter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = diameter / 2f;
        float inset = diameter * 0.3f;

        paint.setColor(Color.BLACK);
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(diameter / 10f);
        canvas.drawLine(inset, inset, diameter - inset, diameter - inset, paint);
        canvas.drawLine(diameter - inset, inset, inset, diameter - inset, paint);
    }
}
