/*
 * Blurs a bitmap's RGB channels with a stack blur, whose weights rise linearly toward the centre
 * pixel, and leaves the alpha channel unchanged. The method either reuses the bitmap or works on a
 * mutable copy, then reads its pixels. A horizontal pass writes each channel's result into three
 * side arrays, and a vertical pass over those arrays writes back into the pixel array, which is
 * then stored in the bitmap. Both passes share one circular stack, one division table and one
 * edge-offset array.
 */
package com.reports.romprofile.commons.internal;

import android.graphics.Bitmap;

public class FastBlur {

    // Stack blur: a horizontal pass into separate channel arrays, then a vertical pass back into the pixels.
    public static Bitmap blur(Bitmap bitmap, int radius, boolean reuseBitmap) {
        Bitmap result;
        if (reuseBitmap) {
            result = bitmap;
        } else {
            // The copy keeps the source config and is made before the radius check, so for a
            // radius below 1 it is discarded and the method returns null.
            result = bitmap.copy(bitmap.getConfig(), true);
        }
        if (radius < 1) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        int maxX = width - 1;
        int maxY = height - 1;
        // The window spans radius pixels on each side plus the centre, so radius 2 gives a 5-pixel
        // window.
        int divisor = radius + radius + 1;
        int[] reds = new int[pixelCount];
        int[] greens = new int[pixelCount];
        int[] blues = new int[pixelCount];
        int[] edgeOffsets = new int[Math.max(width, height)];
        // halfDivisor always equals radius + 1, and the weights radius+1-|k| over the window sum
        // to its square: for radius 2 the weights 1,2,3,2,1 sum to 9.
        int halfDivisor = (divisor + 1) >> 1;
        int weightSum = halfDivisor * halfDivisor;
        int divideTableSize = weightSum * 256;
        // The lookup table replaces a division per channel per pixel; weightSum*256 entries cover
        // the largest sum, 255*weightSum, so for radius 2 it has 2304 entries and
        // divideTable[2295] is 255.
        int[] divideTable = new int[divideTableSize];
        for (int n = 0; n < divideTableSize; n++) {
            divideTable[n] = n / weightSum;
        }
        // Circular buffer with one RGB entry per window position, holding the pixels currently in
        // the window; both passes reuse it.
        int[][] stack = new int[divisor][3];
        int radiusPlusOne = radius + 1;
        int index = 0;
        int rowOffset = 0;
        // horizontal pass
        for (int y = 0; y < height; y++) {
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            // Seeds the window for the row's first pixel: positions left of the edge repeat the
            // first pixel and positions past maxX repeat the last, through the clamp.
            for (int k = -radius; k <= radius; k++) {
                int pixel = pixels[index + Math.min(maxX, Math.max(k, 0))];
                int[] entry = stack[k + radius];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                int weight = radiusPlusOne - Math.abs(k);
                int red = entry[0];
                redSum += red * weight;
                int green = entry[1];
                greenSum += green * weight;
                int blue = entry[2];
                blueSum += weight * blue;
                // outSum gathers the centre and left half, and inSum the right half; each slide
                // changes the weighted sum by inSum minus outSum.
                if (k > 0) {
                    redInSum += red;
                    greenInSum += green;
                    blueInSum += blue;
                } else {
                    redOutSum += red;
                    greenOutSum += green;
                    blueOutSum += blue;
                }
            }
            // Stack index radius holds the centre pixel of the first window.
            int stackPointer = radius;
            for (int x = 0; x < width; x++) {
                reds[index] = divideTable[redSum];
                greens[index] = divideTable[greenSum];
                blues[index] = divideTable[blueSum];
                // Moving one pixel right lowers the weight of every pixel at or left of the centre
                // by one, so outSum is subtracted.
                int redRemaining = redSum - redOutSum;
                int greenRemaining = greenSum - greenOutSum;
                int blueRemaining = blueSum - blueOutSum;
                // The oldest entry, radius slots behind the centre, leaves the window, and its
                // slot is overwritten with the pixel entering radius+1 to the right.
                int[] entry = stack[((stackPointer - radius) + divisor) % divisor];
                int redOut = redOutSum - entry[0];
                int greenOut = greenOutSum - entry[1];
                int blueOut = blueOutSum - entry[2];
                if (y == 0) {
                    // Entering-column offsets depend only on x, so they are computed on the first
                    // row, clamped to the last column, and reused for every later row.
                    edgeOffsets[x] = Math.min(x + radius + 1, maxX);
                }
                int pixel = pixels[rowOffset + edgeOffsets[x]];
                int red = (pixel & 0xff0000) >> 16;
                entry[0] = red;
                int green = (pixel & 0xff00) >> 8;
                entry[1] = green;
                int blue = pixel & 0xff;
                entry[2] = blue;
                int redIn = redInSum + red;
                int greenIn = greenInSum + green;
                int blueIn = blueInSum + blue;
                redSum = redRemaining + redIn;
                greenSum = greenRemaining + greenIn;
                blueSum = blueRemaining + blueIn;
                // After the pointer advances, the new centre entry is moved from the right-half
                // sum into the left-half sum.
                stackPointer = (stackPointer + 1) % divisor;
                int[] next = stack[stackPointer % divisor];
                int nextRed = next[0];
                redOutSum = redOut + nextRed;
                int nextGreen = next[1];
                greenOutSum = greenOut + nextGreen;
                int nextBlue = next[2];
                blueOutSum = blueOut + nextBlue;
                redInSum = redIn - nextRed;
                greenInSum = greenIn - nextGreen;
                blueInSum = blueIn - nextBlue;
                index++;
            }
            rowOffset += width;
        }
        // vertical pass
        for (int x = 0; x < width; x++) {
            int k = -radius;
            int blueSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            // yOffset starts radius rows above the image, and Math.max clamps it to row 0, so the
            // top rows repeat the first row.
            int yOffset = k * width;
            int redSum = 0;
            int greenSum = 0;
            for (; k <= radius; k++) {
                int sourceIndex = Math.max(0, yOffset) + x;
                int[] entry = stack[k + radius];
                entry[0] = reds[sourceIndex];
                entry[1] = greens[sourceIndex];
                entry[2] = blues[sourceIndex];
                int weight = radiusPlusOne - Math.abs(k);
                redSum += reds[sourceIndex] * weight;
                greenSum += greens[sourceIndex] * weight;
                blueSum += blues[sourceIndex] * weight;
                if (k > 0) {
                    redInSum += entry[0];
                    greenInSum += entry[1];
                    blueInSum += entry[2];
                } else {
                    redOutSum += entry[0];
                    greenOutSum += entry[1];
                    blueOutSum += entry[2];
                }
                // Holding yOffset at row maxY stops images shorter than the window from reading
                // past the last row.
                if (k < maxY) {
                    yOffset += width;
                }
            }
            int stackPointer = radius;
            int target = x;
            for (int y = 0; y < height; y++) {
                // Keeps the original alpha byte and replaces only the three colour bytes with the
                // averaged values.
                pixels[target] = (pixels[target] & ~0xffffff) | (divideTable[redSum] << 16) | (divideTable[greenSum] << 8) | divideTable[blueSum];
                int redRemaining = redSum - redOutSum;
                int greenRemaining = greenSum - greenOutSum;
                int blueRemaining = blueSum - blueOutSum;
                int[] entry = stack[((stackPointer - radius) + divisor) % divisor];
                int redOut = redOutSum - entry[0];
                int greenOut = greenOutSum - entry[1];
                int blueOut = blueOutSum - entry[2];
                if (x == 0) {
                    // The first column overwrites the horizontal offsets with row starts for this
                    // pass before any are read; later columns reuse them.
                    edgeOffsets[y] = Math.min(y + radiusPlusOne, maxY) * width;
                }
                int sourceIndex = edgeOffsets[y] + x;
                int red = reds[sourceIndex];
                entry[0] = red;
                int green = greens[sourceIndex];
                entry[1] = green;
                int blue = blues[sourceIndex];
                entry[2] = blue;
                int redIn = redInSum + red;
                int greenIn = greenInSum + green;
                int blueIn = blueInSum + blue;
                redSum = redRemaining + redIn;
                greenSum = greenRemaining + greenIn;
                blueSum = blueRemaining + blueIn;
                stackPointer = (stackPointer + 1) % divisor;
                int[] next = stack[stackPointer];
                int nextRed = next[0];
                redOutSum = redOut + nextRed;
                int nextGreen = next[1];
                greenOutSum = greenOut + nextGreen;
                int nextBlue = next[2];
                blueOutSum = blueOut + nextBlue;
                redInSum = redIn - nextRed;
                greenInSum = greenIn - nextGreen;
                blueInSum = blueIn - nextBlue;
                target += width;
            }
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
