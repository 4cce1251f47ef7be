/*
 * Null and emptiness tests shared by the app's utilities, plus an email check built on them. Each
 * isNotX returns the negation of the matching isX, so the two always agree. A BitmapDrawable
 * counts as empty when it or its bitmap is null, and an email must be non-empty and match
 * Android's address pattern.
 */
package in.co.dradatro.app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Patterns;

import java.util.Collection;

/**
 * Null and emptiness checks used across the app. Strings are not trimmed here: callers trim
 * where whitespace-only input must count as empty.
 */
public class NullChecker {

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNotEmpty(String string) {
        return !isEmpty(string);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Bitmap bitmap) {
        return bitmap == null;
    }

    public static boolean isNotEmpty(Bitmap bitmap) {
        return !isEmpty(bitmap);
    }

    public static boolean isEmpty(BitmapDrawable drawable) {
        // A drawable that exists but holds no bitmap is still empty.
        return drawable == null || isEmpty(drawable.getBitmap());
    }

    public static boolean isNotEmpty(BitmapDrawable drawable) {
        return !isEmpty(drawable);
    }

    public static boolean isValidEmail(String email) {
        // matches needs the whole string to fit the pattern, so surrounding spaces make it fail.
        return isNotEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
