/*
 * Binds a list of search hits to rows that show a thumbnail, the edition name, the page number and
 * an optional summary. Rows are recycled, and every field is reset on each bind so that no row
 * keeps an earlier hit's content. The result list can be swapped with setResults. After that the
 * owner must call notifyDataSetChanged for the list to redraw.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.misc.RichTextHelper;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

public class PS_SearchAdapter extends BaseAdapter
{

	private Context context;
	
	private PS_Application application;

	private static String getThumbUrl(String eid, int pnum)
	{
		// Thumbnails here are always requested at height 90. For example, eid "E1" and page 4 give
		// a URL ending in "eid=E1&pnum=4".
		return "http://edition.reader-service.example/get_image.aspx?h=90&eid=" + eid + "&pnum=" + pnum;
	}
	
	private ArrayList<PS_SearchResult> results;
	
	public PS_SearchAdapter(ArrayList<PS_SearchResult> results, Context context, PS_Application application)
	{
		this.results = results;
		this.context = context;
		this.application = application;
	}
	
	@Override
	public int getCount() 
	{
		return results.size();
	}

	@Override
	public PS_SearchResult getItem(int position) 
	{
		// Returns the hit itself, which the search dialog's click listener reads for its eid and
		// page.
		return results.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        View row = convertView;
        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.ps_search_box_lv_item, parent, false);
        }
        PS_SearchResult result = results.get(position);

        ImageView iv = (ImageView) row.findViewById(R.id.thumb);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String thumb = getThumbUrl(result.eid, result.pnum);
        loadImage(iv, thumb);
        
		TextView tvName = (TextView) row.findViewById(R.id.tv_name);
		tvName.setText(result.name);

		TextView tvPnum = (TextView) row.findViewById(R.id.tv_pnum);
		tvPnum.setText(application.getResources().getString(R.string.str_page) + " " + result.pnum);
		
		TextView tvSummary = (TextView) row.findViewById(R.id.tv_summary);
		// A recycled row whose new result has no summary is cleared of the previous row's summary.
		if(result.summary != null)
		{
			setSummaryText(tvSummary, result.summary);
		}
		else
		{
			tvSummary.setText("");
		}
		
        return row;
	}
	
	protected void loadImage(ImageView iv, String thumb)
	{
        application.getImageManager().loadImage(iv, thumb, true);
	}
	
	protected void setSummaryText(TextView tv, String summary)
	{
		Log.d("Alex", "Summary: " + summary);
		// Escaped angle brackets are turned back into literal ones before rich-text parsing, so
		// "&lt;b&gt;" becomes "<b>"; other entities are left as they are.
		SpannableStringBuilder builder = RichTextHelper.getRichText(summary.replace("&lt;", "<").replace("&gt;", ">"), Color.BLACK);
		tv.setText(builder, TextView.BufferType.SPANNABLE);
	}

	public ArrayList<PS_SearchResult> getResults()
	{
		return this.results;
	}
	
	public void setResults(ArrayList<PS_SearchResult> results)
	{
		// Replaces only the list reference; getCount and getView use the new list from their next
		// call.
		this.results = results;
	}
}
