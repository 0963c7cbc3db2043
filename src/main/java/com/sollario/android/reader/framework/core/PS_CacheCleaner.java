package com.sollario.android.reader.framework.core;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the viewer's shared cache file once the reader closes. The per-edition copies the
 * reader keeps while ps_use_cache is true are not touched.
 */
public class PS_CacheCleaner extends AsyncTask<Void, Void, Void>
{
	private Context context;

	public PS_CacheCleaner(Context context)
	{
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// The result of delete is ignored, so a missing file or one that cannot be removed is left
		// as it is.
		new File(context.getCacheDir(), "cache.pdf").delete();
		return null;
	}
}
