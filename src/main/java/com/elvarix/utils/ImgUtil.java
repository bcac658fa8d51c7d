package com.elvarix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Images: decoding, Base64 strings (the form they travel to and from the server in), scaling, and
 * the camera, gallery and crop intents.
 */
public class ImgUtil {

	/** Request code of takePicture(Activity, Uri). */
	public static final int REQUEST_CODE_TAKE_PICTURE = 222;
	/** Request code of takeGallery(Activity, int, int). */
	public static final int REQUEST_CODE_TAKE_GALLERY = 333;

	private static final int JPEG_QUALITY = 90;

	/** Null when the Uri can't be opened or holds no image. */
	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Lg.e("decodeUriAsBitmap: " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public static Bitmap decodeFileAsBitmap(Context context, File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** The image in a Base64 string (JPEG); null when the string is empty or no image. */
	public static Bitmap stringToBitmap(String base64) {
		if (TextUtils.isEmpty(base64)) {
			return null;
		}
		try {
			byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			Lg.e("stringToBitmap: " + e);
			return null;
		}
	}

	/** The bitmap as JPEG in one Base64 line; null for a null bitmap. */
	public static String bitmapToString(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static Drawable BitmapToDrawable(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * A new bitmap fitting within width x height, keeping the aspect ratio. A bound that is not
	 * positive (a view not laid out yet) leaves the size as it is. Never the source itself, so the
	 * source may be recycled after.
	 */
	public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
		if (source == null) {
			return null;
		}
		if (width <= 0 || height <= 0) {
			return resize(source, source.getWidth(), source.getHeight());
		}
		float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
		return resize(source, Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale));
	}

	/** A new bitmap whose longest side is at most maxSide, keeping the aspect ratio. */
	public static Bitmap scaleBitmap(Bitmap source, int maxSide) {
		if (source == null) {
			return null;
		}
		int longest = Math.max(source.getWidth(), source.getHeight());
		if (longest <= maxSide || maxSide <= 0) {
			return resize(source, source.getWidth(), source.getHeight());
		}
		float scale = (float) maxSide / longest;
		return resize(source, Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale));
	}

	private static Bitmap resize(Bitmap source, int width, int height) {
		width = Math.max(1, width);
		height = Math.max(1, height);
		if (width == source.getWidth() && height == source.getHeight()) {
			Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
			return source.copy(config, false);
		}
		return Bitmap.createScaledBitmap(source, width, height, true);
	}

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/** Camera into the file out; the result comes back with requestCode. */
	public static void takePicture(Activity activity, File out, int requestCode) {
		takePicture(activity, Uri.fromFile(out), requestCode);
	}

	/** Camera into the Uri out; the result comes back with request code 222. */
	public static void takePicture(Activity activity, Uri out) {
		takePicture(activity, out, REQUEST_CODE_TAKE_PICTURE);
	}

	private static void takePicture(Activity activity, Uri out, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Pick an image; its Uri comes back as the result data with requestCode. */
	public static void takeGallery(Activity activity, int requestCode) {
		activity.startActivityForResult(galleryIntent(), requestCode);
	}

	/**
	 * Pick an image cropped to width x height; the result (the bitmap in the "data" extra, or a
	 * Uri) comes back with request code 333.
	 */
	public static void takeGallery(Activity activity, int width, int height) {
		Intent intent = galleryIntent();
		putCropExtras(intent, width, height);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, REQUEST_CODE_TAKE_GALLERY);
	}

	private static Intent galleryIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		return intent;
	}

	/** A Uri for a new picture file in the app's picture folder. */
	public static Uri getOutputMediaFileUri(int type) {
		File file = FileUtil.generatePicFile();
		return file == null ? null : Uri.fromFile(file);
	}

	/** Crop the image at uri to width x height, written back to uri. */
	public static void cropImageUri(Activity activity, Uri uri, int width, int height, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		putCropExtras(intent, width, height);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, requestCode);
	}

	/** Crop the image file at path to width x height, written back to the same file. */
	public static void cropImageFile(Activity activity, String path, int width, int height, int requestCode) {
		cropImageUri(activity, Uri.fromFile(new File(path)), width, height, requestCode);
	}

	private static void putCropExtras(Intent intent, int width, int height) {
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
	}
}
