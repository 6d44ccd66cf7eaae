package com.beldario.appid903.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the picture to a centred square with round corners (a circle
 * once the radius reaches half the side) and draws a ring of the stroke colour around it.
 */
public class CircleTransform implements Transformation {

    private final int radius;
    private final int margin;
    private final int strokeColor;

    /**
     * @param radius      corner radius in px; at least half the side gives a circle
     * @param margin      empty border around the picture, in px
     * @param strokeColor colour of the ring
     */
    public CircleTransform(int radius, int margin, int strokeColor) {
        this.radius = radius;
        this.margin = margin;
        this.strokeColor = strokeColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        if (squared != source) {
            source.recycle();
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float corner = Math.min(radius, (size - 2 * margin) / 2f);
        RectF rect = new RectF(margin, margin, size - margin, size - margin);

        Paint picture = new Paint(Paint.ANTI_ALIAS_FLAG);
        picture.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, corner, corner, picture);

        // The ring is a twentieth of the side wide and lies inside the picture's edge.
        float strokeWidth = Math.max(1f, size / 20f);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(strokeWidth);
        stroke.setColor(strokeColor);
        rect.inset(strokeWidth / 2, strokeWidth / 2);
        float strokeCorner = Math.max(0f, corner - strokeWidth / 2);
        canvas.drawRoundRect(rect, strokeCorner, strokeCorner, stroke);

        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle(radius=" + radius + ",margin=" + margin + ",stroke=" + strokeColor + ")";
    }
}
