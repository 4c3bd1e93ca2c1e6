// Stand-in for CircularSeekBar's CircularSeekBar: shows a progress from 0 to 100 as an arc on a
// circular track.
package com.quatevan.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircularSeekBar extends View {

    private static final float MAX = 100f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(MAX, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = 8 * getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        if (size <= 0) return;
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(left, top, left + size, top + size, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x00, 0x96, 0x88));
        canvas.drawArc(left, top, left + size, top + size, -90, 360 * progress / MAX, false, paint);
    }
}
