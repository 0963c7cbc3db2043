/*
 * Supplies the cover flow with archive editions. The constructor stores the edition list and then
 * starts the superclass initialisation, and getCount and getItem read that list. getThumbUrl
 * builds each cover's image request from the cover height and the edition's guid. Purchase checks
 * always report false for these covers, and destroy releases the list after the superclass
 * cleanup.
 */
package com.sollario.android.reader.framework.activities.tabs.archive;

import android.content.Context;
import android.widget.ImageView;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.coverflow.CoverAdapter;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.util.ArrayList;

public class PS_ArchiveCoverAdapter extends CoverAdapter
{
	protected ArrayList<PS_Edition> editions;

	/**
	 * 
	 * @param context
	 * @param replicApplication
	 * @param editions
	 * @param subsManager
	 */
	public PS_ArchiveCoverAdapter(Context context, PS_Application replicApplication, ArrayList<PS_Edition> editions, PS_SubscriptionManager subsManager)
    {
    	super(context, replicApplication, subsManager);
    	// Set before startInit so that the list getCount and getItem read is already in place when
    	// initialisation begins.
    	this.editions = editions;
    	
    	startInit();
    }

	protected void startInit()
	{
		initialize();  
	}

	public void destroy()
	{
		super.destroy();
		// After destroy, getCount and getItem must not be called, because both dereference this
		// list.
		editions = null;
	}
	
    /**
     * Cover thumbnail URL; for a reversed reader the last page is used as the cover
     * @param position
     * @return
     */
    protected String getThumbUrl(int position)
    {  
        // When reverseReader is "yes" in any letter case, the page count is added as pnum, so a
        // 48-page edition at cover height 300 requests h=300, its guid and pnum=48.
        if (replicApplication.getAppSettingsManager().getAppSettings().reverseReader.equalsIgnoreCase("yes"))
        {
            return"http://images.example/get_image.aspx?h="+this.coverHeight+"&eid="+editions.get(position).editionguid+"&pnum="+editions.get(position).pages;
        }else{
            return "http://images.example/get_image.aspx?h="+this.coverHeight+"&eid="+editions.get(position).editionguid;
        }  
        
    }

	@Override
	public int getCount()
	{
	    return editions.size();
	}

	@Override
	public PS_Edition getItem(int position)
	{
	    return editions.get(position);
	}
	
	@Override
	protected boolean checkIfEditionPurchased(int position)
	{
		//Archive editions are never marked as purchased
		return false;
	}

	/**
	 * 
	 * @param iv
	 * @param thumbnail
	 */
    protected void loadImage(ImageView iv, String thumbnail)
    {
    	super.loadImage(iv, thumbnail);
    }

}
