/*
 * Decodes asset images into BitmapDrawables. Every public method goes through loadDrawable, and
 * the variants only add tiling, caching or setting the result on an ImageView. The static cache is
 * shared by all callers for the life of the process.
 */
package app.speedtest.hecarim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads images from the app's assets by file name. filter turns on bitmap filtering when the
 * image is scaled.
 */
public class ImageLoader {
	/**
	 * Keyed by asset name only, so the filter flag of the first load for a name is kept for all
	 * later calls with that name.
	 */
	private static final HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

	public static Drawable loadDrawable(Context context, String name, boolean filter) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream returns null for data it cannot decode; turning that into an
			// IOException gives callers one failure path.
			if (bitmap == null)
				throw new IOException("not an image: " + name);
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
			drawable.setFilterBitmap(filter);
			return drawable;
		} finally {
			// Closed in finally so the asset stream is released even when decoding fails.
			in.close();
		}
	}

	public static Drawable loadBackground(Context context, String name, boolean filter) throws IOException {
		return loadDrawable(context, name, filter);
	}

	/**
	 * The classic skin's backgrounds are tiles repeated over the view.
	 */
	public static Drawable loadClassicBackground(Context context, String name, boolean filter) throws IOException {
		// The cast holds because loadDrawable always returns a BitmapDrawable.
		BitmapDrawable drawable = (BitmapDrawable) loadDrawable(context, name, filter);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}

	/**
	 * Loads each name once and keeps it, so switching tab icons does not decode them again.
	 */
	public static void setImageFromCache(Context context, String name, boolean filter, ImageView view) throws IOException {
		Drawable drawable;
		// Decoding inside the lock stops two threads from loading the same name twice; if loading
		// throws, nothing is cached and the next call tries again.
		synchronized (cache) {
			drawable = cache.get(name);
			if (drawable == null) {
				drawable = loadDrawable(context, name, filter);
				cache.put(name, drawable);
			}
		}
		view.setImageDrawable(drawable);
	}

	public static void loadImageInto(Context context, String name, boolean filter, ImageView view) throws IOException {
		view.setImageDrawable(loadDrawable(context, name, filter));
	}
}
