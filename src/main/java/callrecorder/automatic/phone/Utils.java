/*
 * Static helpers: debug logging under a fixed tag, a folder on external storage that is created on
 * demand, and a Picasso transformation that turns contact photos into circles.
 */
package callrecorder.automatic.phone;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;

import com.squareup.picasso.Transformation;

import java.io.File;

/**
 * Logging, the app's folder on external storage and the circle crop for contact photos.
 */
public class Utils {

    public static void Log(String message) {
        // The one-argument form always logs under the same tag.
        Log("ABCD", message);
    }

    public static void Log(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    /**
     * The app's folder on external storage, created with its parents when missing.
     */
    public static File getExternalFolder() {
        // The folder is created on any call that finds it missing, so callers can write into it
        // without checking.
        File folder = new File(Environment.getExternalStorageDirectory(), "CallRecordings");
        if (!folder.exists())
            folder.mkdirs();
        return folder;
    }

    /**
     * Crops a bitmap to the largest centred circle.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Example: a 200 by 100 image gives a size of 100, cut from x 50 and y 0.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            // createBitmap can return the source itself when the cut covers the whole bitmap; only
            // a new copy lets the source be recycled.
            if (squared != source)
                source.recycle();

            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            // Radius and centre are both half the side, so the circle touches all four edges.
            float r = size / 2f;
            new Canvas(result).drawCircle(r, r, r, paint);
            squared.recycle();
            return result;
        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key, which keeps circled images apart from plain
            // ones.
            return "circle";
        }
    }
}
