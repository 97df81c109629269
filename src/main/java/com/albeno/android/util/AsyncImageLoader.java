package com.albeno.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from the server: from memory, else from the disk cache folder under external
 * storage, else downloaded in the background into that folder and handed to the callback on the
 * UI thread.
 */
public class AsyncImageLoader {

	private static AsyncImageLoader instance;
	private final LruCache<String, Bitmap> memory;
	private final File cacheDir;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);

	public interface ImageCallbackForBitmap {
		void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

	private AsyncImageLoader(float memoryShare, String cacheFolder) {
		int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 * memoryShare);
		memory = new LruCache<String, Bitmap>(Math.max(kb, 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024;
			}
		};
		cacheDir = new File(Environment.getExternalStorageDirectory(), cacheFolder);
	}

	/**
	 * The one loader; memoryShare is the share of the heap its memory cache may take.
	 */
	public static synchronized AsyncImageLoader getInstance(Context context, float memoryShare, String cacheFolder) {
		File dir = new File(Environment.getExternalStorageDirectory(), cacheFolder);
		if (instance == null || !instance.cacheDir.equals(dir)) {
			instance = new AsyncImageLoader(memoryShare, cacheFolder);
		}
		return instance;
	}

	/**
	 * Returns the bitmap when it is cached, and hands it to the callback at once too; else returns
	 * null and later calls back with it.
	 * width is the width to decode to (the picture is not enlarged), fileName the cache file's
	 * name; saveToDisk keeps the download in the cache folder.
	 */
	public Bitmap loadBitmap(final String url, final ImageCallbackForBitmap callback, final int width,
			final String fileName, final boolean saveToDisk) {
		Bitmap cached = memory.get(url);
		if (cached != null) {
			callback.imageLoaded(cached, url);
			return cached;
		}
		final File file = new File(cacheDir, fileName);
		if (file.exists()) {
			Bitmap bitmap = decode(file, width);
			if (bitmap != null) {
				memory.put(url, bitmap);
				callback.imageLoaded(bitmap, url);
				return bitmap;
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url, file, width, saveToDisk);
				if (bitmap == null) {
					return;
				}
				memory.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(bitmap, url);
					}
				});
			}
		});
		return null;
	}

	private Bitmap download(String url, File file, int width, boolean saveToDisk) {
		File target = saveToDisk ? file : new File(file.getPath() + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return null;
			}
			target.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			Bitmap bitmap = decode(target, width);
			if (!saveToDisk) {
				target.delete();
			}
			return bitmap;
		} catch (Exception e) {
			target.delete();
			return null;
		}
	}

	private static Bitmap decode(File file, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = 1;
		while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
