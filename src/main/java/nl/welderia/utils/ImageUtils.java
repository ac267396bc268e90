/*
 * Loads a downscaled Bitmap in two passes over the same Uri: the first reads only the image size,
 * the second reads the pixels with a sample size picked from that size.
 */
package nl.welderia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Bitmap helpers.
 */
public class ImageUtils {

	/**
	 * Decodes a file:// or content:// image reduced to fit width x height, so a full size photo is
	 * never loaded. The first pass reads only the bounds; the sample size is the larger of the two
	 * rounded-up ratios, or 2 when the image already fits.
	 */
	public static Bitmap ShrinkBitmap(Context context, Uri uri, int width, int height) throws Exception {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;

		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, bmpFactoryOptions);
		} finally {
			in.close();
		}

		// Example: a 4000x3000 image into 800x600 gives ceil(3000/600)=5 and ceil(4000/800)=5, so
		// 5; a 1000x500 image into 300x300 gives 2 and 4, so 4. width and height must be positive,
		// because 0 turns the ratio into Integer.MAX_VALUE.
		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) height);
		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) width);

		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		} else
			bmpFactoryOptions.inSampleSize = 2;

		bmpFactoryOptions.inJustDecodeBounds = false;
		// A second stream is opened because the bounds pass has consumed the first one.
		in = context.getContentResolver().openInputStream(uri);
		try {
			// decodeStream returns null when the data cannot be decoded.
			return BitmapFactory.decodeStream(in, null, bmpFactoryOptions);
		} finally {
			in.close();
		}
	}
}
