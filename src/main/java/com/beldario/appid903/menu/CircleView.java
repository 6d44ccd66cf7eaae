/*
 * Custom view that fills a circle of the given radius centered on its top-left corner; the paint
 * and radius fields must be assigned before the first draw.
 */
package com.beldario.appid903.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class CircleView extends View {
    Paint paint;
    float radius;

    public CircleView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(0, 0, radius, paint);
    }
}
