package de.evlabex.accept.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import de.evlabex.accept.sdk.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    private final static String TAG = ImageUtils.class.getSimpleName();

    /**
     * Save a bitmap to the cache directory of the application
     *
     * @param ctx    the application context
     * @param bitmap the bitmap to save to cache
     * @param format the compression format, which also selects the file extension
     * @return the absolute path of the file
     */
    public static String saveBitmapToFile(Context ctx, Bitmap bitmap, CompressFormat format) {
        // Files go to the app cache, which the system may clear.
        File outputDir = ctx.getCacheDir();
        try {
            String ext = ".jpg";
            // Only PNG changes the extension; every other format keeps ".jpg".
            if (format.equals(CompressFormat.PNG)) {
                ext = ".png";
            }
            // createTempFile adds a unique part to the name, so each call makes a new file and
            // older ones remain.
            File file = File.createTempFile("mobile-android-photo", ext, outputDir);
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 100, which PNG ignores. A failed encode returns an empty string.
                boolean res = bitmap.compress(format, 100, out);
                L.d(TAG, "Picture saved ? :" + res + " filename:" + file.getAbsolutePath());
                out.flush();
                if (!res) {
                    return "";
                }
                return file.getAbsolutePath();
            } finally {
                out.close();
            }
        } catch (FileNotFoundException fnfe) {
            L.e(TAG, "Error while saving bitmap to cache, file not found", fnfe);
        } catch (IOException ioe) {
            L.e(TAG, "Error while saving bitmap to cache", ioe);
        }
        // An empty string, not null, signals failure.
        return "";
    }

    public static Bitmap getBitmapFromFile(String imagePath) {
        // Returns null if the file is missing or cannot be decoded.
        return  BitmapFactory.decodeFile(imagePath);
    }

    /**
     * Convert a bitmap to base 64
     *
     * @param picture the bitmap to convert to base 64
     * @return The base 64 string built from bitmap content
     */
    @SuppressLint("NewApi")
    public static String bitmapToBase64(Bitmap picture) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        picture.compress(CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // NO_WRAP gives a single line with no line breaks.
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Convert a drawable to base 64
     *
     * @param icon the icon to convert
     * @return The base 64 string built from bitmap content
     */
    public static String drawableToBase64(Drawable icon) {
        // Any drawable that is not a BitmapDrawable throws ClassCastException.
        final BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
        final Bitmap bitmap = bitmapDrawable.getBitmap();
        return bitmapToBase64(bitmap);
    }

}
