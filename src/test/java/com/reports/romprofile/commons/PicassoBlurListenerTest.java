/*
 * Runs PicassoBlurListener.transform on a 40×40 two-colour bitmap while RenderScript context
 * creation fails, and checks the recycling of the source, the shrunk size and a blur across the
 * colour edge.
 */
package com.reports.romprofile.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.RSDriverException;
import android.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The blurred rows of the visitors and blockers lists. Robolectric's own RenderScript shadow turns
 * every call into a no-op and throws nothing, so a device without RenderScript is played here by a
 * shadow that fails the context creation as the platform does; FastBlur must then blur. Native
 * graphics, so the down-scaling is really drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PicassoBlurListenerTest.NoRenderScript.class)
public class PicassoBlurListenerTest {

    @Implements(RenderScript.class)
    public static class NoRenderScript {
        @Implementation
        protected static RenderScript internalCreate(Context context, int sdkVersion, RenderScript.ContextType type, int flags) {
            throw new RSDriverException("Failed to create RS context.");
        }
    }

    @Test
    public void shrinksAndBlursWithFastBlurWhenRenderScriptFails() {
        // Left half white, right half black: shrunk by 2 the edge lies between x 9 and 10.
        Bitmap source = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) source.setPixel(x, y, x < 20 ? Color.WHITE : Color.BLACK);
        }
        // A 20×20 result from the 40×40 source is a shrink by 2.
        Bitmap blurred = new PicassoBlurListener(RuntimeEnvironment.getApplication(), 25, 2).transform(source);
        // transform recycles its input, so the caller can't draw the source after the call.
        assertTrue(source.isRecycled());
        assertEquals(20, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        // Grey falling steadily from the white side to the black side, none of it pure.
        int left = Color.red(blurred.getPixel(0, 10));
        int right = Color.red(blurred.getPixel(19, 10));
        assertTrue(left < 255 && right > 0 && left > Color.red(blurred.getPixel(9, 10))
                && Color.red(blurred.getPixel(10, 10)) > right);
    }
}
