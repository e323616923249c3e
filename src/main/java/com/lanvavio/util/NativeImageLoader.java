package com.lanvavio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads photos of the device, sampled down to the size of the cell that shows them, on worker
 * threads, and keeps them in a memory cache.
 */
public class NativeImageLoader {
	private static final NativeImageLoader instance = new NativeImageLoader();
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private final ExecutorService pool = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface NativeImageCallBack {
		void onImageLoader(Bitmap bitmap, String path);
	}

	public static NativeImageLoader getInstance() {
		return instance;
	}

	/** The cached bitmap, or null while it loads; callback gets it on the main thread. */
	public Bitmap loadNativeImage(final String path, final Point point, final NativeImageCallBack callback) {
		Bitmap bitmap = memoryCache.get(path);
		if (bitmap != null) {
			return bitmap;
		}
		pool.execute(new Runnable() {
			public void run() {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				int w = point == null || point.x <= 0 ? 200 : point.x;
				int h = point == null || point.y <= 0 ? 200 : point.y;
				opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / w, opts.outHeight / h));
				opts.inJustDecodeBounds = false;
				final Bitmap loaded = BitmapFactory.decodeFile(path, opts);
				if (loaded != null) {
					memoryCache.put(path, loaded);
				}
				handler.post(new Runnable() {
					public void run() {
						callback.onImageLoader(loaded, path);
					}
				});
			}
		});
		return null;
	}
}
