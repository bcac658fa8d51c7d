package com.elvarix.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blur by three passes of a box blur in each direction (close to a Gaussian blur).
 */
public class Blur {

	private static final int PASSES = 3;

	/** A blurred copy of the bitmap; the source is left as it is. */
	public static Bitmap fastblur(Context context, Bitmap source, int radius) {
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] buffer = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < PASSES; i++) {
			boxBlur(pixels, buffer, w, h, radius, 1, w);
			boxBlur(buffer, pixels, h, w, radius, w, 1);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * One box blur along lines of length len (count lines): the pixel at (line, i) is
	 * in[line * lineStep + i * step]. Edges repeat the border pixel.
	 */
	private static void boxBlur(int[] in, int[] out, int len, int count, int radius, int step, int lineStep) {
		int window = radius * 2 + 1;
		for (int line = 0; line < count; line++) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + clamp(i, len) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = (avg(a, window) << 24) | (avg(r, window) << 16) | (avg(g, window) << 8) | avg(b, window);
				int leaving = in[base + clamp(i - radius, len) * step];
				int entering = in[base + clamp(i + radius + 1, len) * step];
				a += (entering >>> 24) - (leaving >>> 24);
				r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
				g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
				b += (entering & 0xff) - (leaving & 0xff);
			}
		}
	}

	/** The rounded mean, so repeated passes don't darken the image. */
	private static int avg(int sum, int window) {
		return (sum + window / 2) / window;
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
