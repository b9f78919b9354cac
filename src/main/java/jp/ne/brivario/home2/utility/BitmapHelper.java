/*
 * Loads an image from a content URI and, when it exceeds about 1.2 million pixels, shrinks it to
 * roughly that pixel count while keeping its aspect ratio. It reads the stream twice: first for
 * the dimensions only, then for the pixels, subsampling first and then scaling exactly to the
 * target area. It returns null on an I/O failure or when the pixels cannot be decoded.
 */
package jp.ne.brivario.home2.utility;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {

    /**
     * The limit is a pixel count (width times height), not bytes.
     */
    private static final int IMAGE_MAX_SIZE = 1200000; // 1.2MP

    /**
     * Gets the bitmap.
     *
     * @param cr  the cr
     * @param uri the uri
     * @return the bitmap
     */
    public static Bitmap getBitmap(ContentResolver cr, Uri uri) {
        Bitmap bitmap = null;
        InputStream in;
        try {
            in = cr.openInputStream(uri);
            BitmapFactory.Options option = new BitmapFactory.Options();
            // This pass decodes only the bounds and allocates no pixel memory. The stream is
            // consumed by the pass, so it is closed and reopened for the real decode.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, option);
            in.close();
            int scale = 1;
            // Finds the smallest integer scale whose area divided by scale squared fits the limit.
            // For 4000x3000, which is 12,000,000 pixels, scales 1 to 3 are still too large, and
            // the loop stops at 4.
            while ((option.outWidth * option.outHeight) * (1 / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
                scale++;
            }
            in = cr.openInputStream(uri);
            if (scale > 1) {
                // Stepping back to 3 keeps the subsampled image larger than the target, so the
                // exact resize below only shrinks it.
                scale--;
                // scale to max possible inSampleSize that still yields an image
                // larger than target
                option = new BitmapFactory.Options();
                option.inSampleSize = scale;
                bitmap = BitmapFactory.decodeStream(in, null, option);
                if (bitmap == null) {
                    // The pixel data could not be decoded.
                    in.close();
                    return null;
                }
                // resize to desired dimensions
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                // y is the square root of limit times height over width, and x is y times width
                // over height, so x*y is about the limit at the original ratio. A 4:3 image ends
                // near 1264x948, whatever size the subsampled decode produced.
                double y = Math
                        .sqrt(IMAGE_MAX_SIZE / (((double) width) / height));
                double x = (y / height) * width;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) x,
                        (int) y, true);
                // The subsampled bitmap is recycled at once, so only the scaled copy stays in
                // memory.
                bitmap.recycle();
                bitmap = scaledBitmap;
                System.gc();
            } else {
                // Images at or under the limit are decoded at full size.
                bitmap = BitmapFactory.decodeStream(in);
            }
            in.close();
        } catch (IOException e) {
            // This includes FileNotFoundException for a URI that cannot be opened.
            return null;
        }
        return bitmap;
    }
}
