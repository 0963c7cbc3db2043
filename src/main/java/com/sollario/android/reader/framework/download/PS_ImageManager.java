/*
 * Looks an image up in two caches before fetching it: a memory LruCache keyed by url, plus a
 * "#small" suffix for half-size decodes, then a file in the cache folder named by the url's MD5.
 * requested keeps the last key asked for by each view, and a finished task sets its bitmap only
 * when that key still matches.
 */
package com.sollario.android.reader.framework.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.sollario.android.reader.framework.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into views: the placeholder at once, then the image, downloaded once to the cache
 * folder and kept in memory. A view reused for another url before its image arrives keeps the
 * newer one.
 */
public class PS_ImageManager
{
	private static final String IMAGE_FOLDER = "images";

	private Context context;
	private LruCache<String, Bitmap> memoryCache;
	/**
	 * Weak keys let views that are gone be collected without being removed here.
	 */
	private Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();

	public PS_ImageManager(Context context)
	{
		this.context = context.getApplicationContext();
		// The limit is an eighth of the heap maximum in bytes; a 256 MB heap gives 32 MB.
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8))
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// Counting bytes, not entries, makes the limit above a memory size.
				return bitmap.getByteCount();
			}
		};
	}

	public void loadImage(ImageView imageView, String url)
	{
		loadImage(imageView, url, false);
	}

	/**
	 * @param useSmall decodes the image at half its size
	 */
	public void loadImage(final ImageView imageView, final String url, final boolean useSmall)
	{
		// Full-size and half-size decodes of one url, "u" and "u#small", get separate memory
		// entries but share one file on disk.
		final String key = url + (useSmall ? "#small" : "");
		// Recorded before the cache check, so an older task that ends later sees a different key
		// and leaves the view alone.
		requested.put(imageView, key);

		Bitmap cached = memoryCache.get(key);
		if(cached != null)
		{
			imageView.setImageBitmap(cached);
			return;
		}
		// The placeholder stays if the task fails, since a null bitmap changes nothing.
		imageView.setImageResource(R.drawable.placeholder);

		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				try
				{
					File file = getFile(url);
					if(!file.exists())
					{
						download(url, file);
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size of 2 halves width and height, so about a quarter of the
					// pixels.
					options.inSampleSize = useSmall ? 2 : 1;
					return BitmapFactory.decodeFile(file.getPath(), options);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				if(bitmap != null)
				{
					// Cached even when the view has moved on, so the next request for this key is
					// served from memory.
					memoryCache.put(key, bitmap);
					if(key.equals(requested.get(imageView)))
					{
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private File getFile(String url) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("MD5");
		// The digest as a positive number in hex; leading zeros are dropped, so names may be
		// shorter than 32 characters, but one url always gives the same name.
		String name = new BigInteger(1, digest.digest(url.getBytes("UTF-8"))).toString(16);
		return new File(new File(context.getCacheDir(), IMAGE_FOLDER), name);
	}

	/**
	 * Writes to a temporary file first, so a broken download never stands as the cached copy.
	 * PS_AtexBitmapRetriever stores the atex images with it too.
	 */
	static void download(String url, File file) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.connect();
		int code = connection.getResponseCode();
		// Throwing here sends callers to their catch blocks, and nothing is written.
		if(code >= 400)
		{
			connection.disconnect();
			throw new Exception("HTTP " + code + " for " + url);
		}
		file.getParentFile().mkdirs();
		File part = new File(file.getPath() + ".part");
		InputStream is = connection.getInputStream();
		FileOutputStream fos = new FileOutputStream(part);
		byte[] buffer = new byte[8192];
		int read;
		while((read = is.read(buffer)) != -1)
		{
			fos.write(buffer, 0, read);
		}
		fos.close();
		is.close();
		connection.disconnect();
		// Renaming is the last step, so the target name appears only after the whole body is on
		// disk.
		part.renameTo(file);
	}
}
