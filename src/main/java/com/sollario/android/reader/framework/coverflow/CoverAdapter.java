package com.sollario.android.reader.framework.coverflow;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

/**
 * Adapter for a cover flow: each item is ps_carousel_item showing the cover image of its position,
 * marked when that edition was purchased.
 */
public abstract class CoverAdapter extends BaseAdapter
{
	protected Context context;
	protected PS_Application replicApplication;
	protected PS_SubscriptionManager subsManager;

	/**
	 * Height in pixels of the cover images, set by initialize()
	 */
	protected int coverHeight;

	public CoverAdapter(Context context, PS_Application replicApplication, PS_SubscriptionManager subsManager)
	{
		this.context = context;
		this.replicApplication = replicApplication;
		this.subsManager = subsManager;
	}

	/**
	 * Covers take half of the screen's shorter side, so they fit in either orientation.
	 */
	protected void initialize()
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// For example, a 1080×1920 screen gives covers 540 pixels high.
		coverHeight = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
	}

	/**
	 * This clears the references so the adapter no longer holds the screen's context. getView
	 * needs context and replicApplication, so call this only once the adapter is out of use.
	 */
	public void destroy()
	{
		context = null;
		replicApplication = null;
		subsManager = null;
	}

	protected abstract String getThumbUrl(int position);

	protected abstract boolean checkIfEditionPurchased(int position);

	protected void loadImage(ImageView iv, String thumbnail)
	{
		replicApplication.getImageManager().loadImage(iv, thumbnail);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view comes back as it was left, so every per-position property below must be
		// set on each call.
		if(convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.ps_carousel_item, parent, false);

		ImageView iv = (ImageView) convertView.findViewById(R.id.carousel_image);
		// coverHeight stays 0 until initialize() has run.
		iv.getLayoutParams().height = coverHeight;

		loadImage(iv, getThumbUrl(position));

		// The foreground is cleared in the other case because a recycled view may still show the
		// mark from an earlier position.
		if(checkIfEditionPurchased(position))
			((FrameLayout) convertView).setForeground(context.getResources().getDrawable(R.drawable.ipad_purchased));
		else
			((FrameLayout) convertView).setForeground(null);

		return convertView;
	}
}
