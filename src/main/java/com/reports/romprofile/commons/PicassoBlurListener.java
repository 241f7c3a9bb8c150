/*
 * Blurs an image for Picasso in two steps. It first draws the source into a bitmap shrunk by the
 * sampling factor, which makes the blur cheaper and wider for each pixel, then blurs that copy.
 * The result stays at the reduced size and replaces the source, which is recycled.
 */
package com.reports.romprofile.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.RSRuntimeException;

import com.reports.romprofile.commons.internal.FastBlur;
import com.reports.romprofile.commons.internal.RSBlur;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that shrinks the picture by the sampling factor and blurs it with the
 * given radius. RenderScript does the blur; where it can't run, FastBlur does.
 */
public class PicassoBlurListener implements Transformation {

    private final Context mContext;
    private final int mRadius;
    private final int mSampling;

    public PicassoBlurListener(Context context, int radius, int sampling) {
        mContext = context.getApplicationContext();
        mRadius = radius;
        mSampling = sampling;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Integer division: a 1080 × 720 source with sampling 4 gives 270 × 180. Sampling must be
        // at least 1 and no larger than either side, or a size of zero results.
        int scaledWidth = source.getWidth() / mSampling;
        int scaledHeight = source.getHeight() / mSampling;

        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by 1/sampling lets drawBitmap at (0, 0) shrink the whole source into
        // the smaller bitmap, and the filter flag smooths the reduction.
        canvas.scale(1 / (float) mSampling, 1 / (float) mSampling);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);

        try {
            bitmap = RSBlur.blur(mContext, bitmap, mRadius);
        } catch (RSRuntimeException e) {
            bitmap = FastBlur.blur(bitmap, mRadius, true);
        }

        // Picasso's Transformation contract asks for the source to be recycled when a new bitmap
        // is returned.
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // Picasso caches transformed results by this key, so the key must change whenever radius
        // or sampling does.
        return "PicassoBlurListener(radius=" + mRadius + ", sampling=" + mSampling + ")";
    }
}
