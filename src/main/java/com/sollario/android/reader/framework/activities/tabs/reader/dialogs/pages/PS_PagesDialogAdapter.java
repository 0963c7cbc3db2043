/*
 * Supplies the page thumbnail grid, one cell per page, each with a "Page n" label and an image
 * loaded from a remote thumbnail URL. The constructor stores its inputs and then picks a thumbnail
 * height from the screen size and density. getView combines that height, the edition id and the
 * cell position into a URL. It hands the URL to the application's image manager through the
 * overridable loadImage.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

public class PS_PagesDialogAdapter extends BaseAdapter
{

	protected Context context;
	protected String eid;
	protected int count;
	protected PS_Application application;
	
	/**
	 * Pixel height requested from the thumbnail service, set once by setupDeviceVariables.
	 */
	protected int imageHeight;
	
	private static final String EDITION_THUMB_INDEXURL = "http://edition.reader-service.example/get_image.aspx";
	/**
	 * The position argument is 0-based. With reverseReader set to "yes" and count 10,
	 * position 0 requests page 10 and position 9 requests page 1. Otherwise position 0 requests
	 * page 1.
	 */
	private String getThumbUrl(String eid, int position, int imageHeight)
	{
		if(application.getAppSettingsManager().getAppSettings().reverseReader.equalsIgnoreCase("yes"))
		{
			int number = this.count-position;
			return EDITION_THUMB_INDEXURL + "?h=" + imageHeight + "&eid=" + eid + "&pnum=" + number;
		}
		else
		{
			return EDITION_THUMB_INDEXURL + "?h=" + imageHeight + "&eid=" + eid + "&pnum=" + (position+1);
		}
	}
	
    public PS_PagesDialogAdapter(Context context, PS_Application application, String eid, int count)
    {
    	this.context = context;
    	this.application = application;
    	this.eid = eid;
    	this.count = count;

    	// Runs after context is stored, because it reads the context's configuration and window
    	// service.
    	setupDeviceVariables();
    }
    
    protected void setupDeviceVariables()
    {
    	// Masking keeps only the size bits of screenLayout and drops the other flags packed into
    	// the same int.
    	int screenLayout = context.getResources().getConfiguration().screenLayout &   
				Configuration.SCREENLAYOUT_SIZE_MASK;
    	
		switch (screenLayout) 
		{
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
					this.imageHeight = 170;
					break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL: 
				DisplayMetrics metrics = new DisplayMetrics();
				Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
				display.getMetrics(metrics);
				
				// Example: a normal-size screen at extra-high density asks for 250-pixel
				// thumbnails, while the same size at any other density asks for 150.
				if(metrics.densityDpi==DisplayMetrics.DENSITY_XHIGH)
					this.imageHeight = 250;
				else
					this.imageHeight = 150;
				break;
			default:
				// Small, extra-large and undefined sizes all fall through to 150.
				this.imageHeight = 150;
				break;
		}			
    }
    
	@Override
	public int getCount() 
	{
		return count;
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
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
        
        // A row is inflated only when the grid has none to recycle; a recycled row keeps its views
        // and gets new text and a new image below.
        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.ps_pages_gv_item, parent, false);
        }
        
		TextView tv = (TextView) row.findViewById(R.id.tv_page);
		// The label uses position+1 regardless of reverseReader, so position 0 always reads "Page
		// 1".
		tv.setText("Page " + (position+1));
		
        ImageView iv = (ImageView) row.findViewById(R.id.thumb);
        String thumb = getThumbUrl(eid, position, imageHeight);
        Log.i("imageManager", "Adapter, getView: Position: " +position+ " , thumb:" +thumb);
        loadImage(iv, thumb);
        
        return row;
	}
	
	protected void loadImage(ImageView iv, String thumb)
	{
        application.getImageManager().loadImage(iv, thumb, true);
	}

}
