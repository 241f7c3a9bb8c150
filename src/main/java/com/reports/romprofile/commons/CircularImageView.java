/*
 * Clips the normal image view drawing to the largest circle centred in the view, then strokes a
 * border on top once the clip is removed. The circle is rebuilt on every draw, so a change of size
 * needs no extra handling.
 */
package com.reports.romprofile.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view drawn as a circle with a border. The whole view, background included, is clipped to
 * the circle, so any drawable set on it (also by Picasso) shows round.
 */
public class CircularImageView extends AppCompatImageView {

    private final Path circlePath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // CENTER_CROP fills the square around the circle, so a picture that is not square loses
        // its edges rather than leaving gaps.
        setScaleType(ScaleType.CENTER_CROP);
        borderPaint.setStyle(Paint.Style.STROKE);
        // This is 2 dp in pixels; at a density of 3 it is 6 px.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // In a 100 × 60 view the radius is 30 and the centre is (50, 30), so the longer side is
        // cut.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        circlePath.reset();
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip is kept between save and restoreToCount, so the border drawn afterwards is not
        // clipped.
        int save = canvas.save();
        canvas.clipPath(circlePath);
        super.draw(canvas);
        canvas.restoreToCount(save);
        // The stroke is centred on its line, so it is drawn half its width inside the edge.
        canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth() / 2f, borderPaint);
    }
}
