/*
 * Exercises ImgUtil's Base64 encoding and decoding of a bitmap, and both scaleBitmap forms, on
 * solid-colour bitmaps. Robolectric's native graphics mode makes the pixels real, so sizes and
 * colours can be read back.
 */
package com.elvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Pictures travel to and from the server as Base64 strings, and are stored scaled down. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgUtilTest {

    /**
     * Returns an ARGB_8888 bitmap of the given size filled with one colour, so any pixel can stand
     * for the whole image.
     */
    private static Bitmap filled(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void base64RoundTripKeepsTheImage() {
        String text = ImgUtil.bitmapToString(filled(40, 20, Color.RED));
        // The regex allows only the Base64 alphabet and padding, with no line breaks, so an
        // encoding that wrapped its lines would fail here.
        assertTrue(text.matches("[A-Za-z0-9+/=]+"));

        Bitmap back = ImgUtil.stringToBitmap(text);
        assertEquals(40, back.getWidth());
        assertEquals(20, back.getHeight());
        // The centre pixel, checked with loose bounds: a pixel that is not exactly pure red still
        // passes.
        int pixel = back.getPixel(20, 10);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);

        // Empty and null input both give null rather than an exception.
        assertNull(ImgUtil.stringToBitmap(""));
        assertNull(ImgUtil.stringToBitmap(null));
    }

    @Test
    public void scalingKeepsTheLongestSideWithinTheBoundAndTheShape() {
        Bitmap photo = filled(2000, 1000, Color.BLUE);

        // The single-bound form scales the longest side to 960. For 2000 by 1000 the factor is
        // 960/2000 = 0.48, so the height becomes 480.
        Bitmap saved = ImgUtil.scaleBitmap(photo, 960);
        assertEquals(960, saved.getWidth());
        assertEquals(480, saved.getHeight());

        // With a 150 by 150 bound, the width is the tighter side: 150/2000 = 0.075, which gives
        // 150 by 75.
        Bitmap thumb = ImgUtil.scaleBitmap(photo, 150, 150);
        assertEquals(150, thumb.getWidth());
        assertEquals(75, thumb.getHeight());

        // Callers recycle the source after scaling, so even an unchanged size is a new bitmap.
        Bitmap small = filled(300, 400, Color.BLUE);
        // At 300 by 400 the image already fits within 960, so its size is kept.
        Bitmap same = ImgUtil.scaleBitmap(small, 960);
        assertNotSame(small, same);
        assertEquals(400, same.getHeight());
        // Zero bounds still yield a bitmap rather than null.
        assertNotNull(ImgUtil.scaleBitmap(small, 0, 0));
    }
}
