/*
 * Archive tab that shows the selected publication's editions in a cover flow. On create, load
 * fetches the selected publication, and initialise wires up the title, the selection listener and
 * the refresh button. onResume and refresh call load again when the publication changes or its XML
 * is reloaded. An edition opens from a cover tap, from the list picker or through the supplements
 * overlay, and the picker and overlay answers come back through onActivityResult. The editions
 * list is shared by the adapter, the listeners and the button handlers, so every index they use
 * refers to that list.
 */
package com.sollario.android.reader.framework.activities.tabs.archive;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.coverflow.CoverAdapter;
import com.sollario.android.reader.framework.coverflow.CoverFlowTab;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;

import java.util.ArrayList;

public class PS_ArchiveTab extends CoverFlowTab
{
	protected static String TAG = "ArchiveTab";
	
	protected TextView title;
	
	protected PS_Publication publication;
	
	protected PS_ArchiveCoverAdapter adapter;
	
	protected ArrayList<PS_Edition> editions;
	
	/**
	 * Cleared on each tap and set again 300 ms later, so taps inside that window are ignored.
	 */
	protected boolean clickable = true;
	
	/**
	 * Request code for the supplements overlay
	 */
	protected int SUPPLEMENTS_INT = 1989;
	
	/**
	 * Index of the last selected cover, written by the selection listener.
	 */
	protected int editionPosition;

	
	protected void doCreate()
	{
		super.doCreate();
		
		// Clamped to 0 before load so that a negative selection index is never left in place.
		if(application.selectedPublication < 0)
		{
			application.selectedPublication = 0;
		}
		
		load();
		
		// The tile is applied only when background images are enabled and a tile image name is
		// set.
		if(appSettings.useBackgroundImage.equalsIgnoreCase("yes") && !appSettings.backgroundTileImage.equals(""))
		{
			setBackgroundTile();
		}
	}
	private void setBackgroundTile()
	{
		View rootView=findViewById(R.id.archive_root);
		
		
		// The tile is read from the app's private files directory. On phones it is scaled to 125
		// by 125 before it is repeated in both directions across the archive root view.
		String fileUri=getFilesDir()+"/resources/background_tile.png";
		
		Bitmap tileimg = BitmapFactory.decodeFile(fileUri);
		
		if(!application.isTab)
			   tileimg =Bitmap.createScaledBitmap(tileimg, 125, 125, true);
		
		    BitmapDrawable bmpdwb = new BitmapDrawable(tileimg);
		    bmpdwb.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		    rootView.setBackgroundDrawable(bmpdwb);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		editions = null;
		publication = null;
		// With no publication selected, initialise never ran and there is no adapter.
		if(adapter != null)
		{
			adapter.destroy();
		}
		adapter = null;
	}
	
	protected void load()
	{
		publication = application.getSelectedPublication();
		
		
		// With no selected publication nothing is initialised, so the title, adapter and listeners
		// stay unset.
		if(publication != null)
		{
			editions = publication.editions;
			
			initialise();
		}
	}
	
	protected void initialise()
	{
		title = (TextView) findViewById(R.id.cover_flow_header);
    	title.setTextColor(application.getTextColor());  
        
    	// The header shows the first edition's name until the selection listener replaces it.
    	if(editions.size() > 0)
    	{
    		setTitleText(editions.get(0).name);
    	}
        
		super.initialise();
		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				setTitleText(editions.get(position).name);
				editionPosition = position;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				//Empty method implemented to satisfy requirements
			}
		}); 
		
		setUpRefreshButton();
	}

	/**
	 * 
	 * @param titleText
	 */
	protected void setTitleText(String titleText)
	{
		// Guards against an empty list, in which case the header text is left unchanged.
		if(editions.size() > 0)
    	{
    		title.setText(titleText);
    	}
	}
	
	protected void setUpButtons()
	{
		super.setUpButtons();
	}
	
	
	
	protected void setUpRefreshButton()
	{
		
		TextView tv = (TextView) findViewById(R.id.archive_refresh_button);

		// Any value other than "YES", compared without regard to case, hides the button. Otherwise
		// a rounded border drawable is tinted with the configured background colour and the text
		// takes the configured text colour.
		if (!appSettings.showRefreshButton.equalsIgnoreCase("YES")) {
			tv.setVisibility(View.GONE);

		} else 
		{
			GradientDrawable roundedShape =(GradientDrawable)getResources().getDrawable(R.drawable.roundedborder);
			roundedShape.setColor(PS_Sollario.getColourCode(appSettings.refreshButtonBackgroundColour));
			tv.setBackgroundDrawable(roundedShape);
			tv.setTextColor(PS_Sollario.getColourCode(appSettings.refreshButtonTextColour));

		}
	}
	
	protected void onResume()
	{
		super.onResume();
		// Reloads only when a publication was loaded earlier and the selected one now has a
		// different guid. If the first load found no publication, resume does not retry.
		if(publication != null && !publication.guid.equals(application.getSelectedPublication().guid))
		{
			load();
		}
	}
	
	protected AdapterView.OnItemClickListener getOnItemClickListener()
	{
		return new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3)
            {
            	// The flag is lowered on the tap and a handler post raises it again 300 ms later,
            	// whether or not an edition was launched.
            	if(clickable)
            	{
            		clickable = false;
            		PS_Edition edition = editions.get(position);
            		if(edition != null)
                    {
            			if(application.isDetectSupplements())
                		{
                			// Editions with supplements open the overlay, passing the tapped index
                			// as editionPos, and the answer returns under SUPPLEMENTS_INT.
                			// Otherwise, or when supplement detection is off, the edition launches
                			// directly.
                			if(edition.supplements.size() > 0)
                            {
                                Intent newIntent = new Intent(PS_ArchiveTab.this, PS_SupplementsOverlay.class);
                                newIntent.putExtra("editionPos", position);
                                startActivityForResult(newIntent, SUPPLEMENTS_INT);
                            }else{
                            	application.launchEdition(PS_ArchiveTab.this, edition);
                            }
                		}else{            			
                			application.launchEdition(PS_ArchiveTab.this, edition);
                		}
                    }
            		
            		handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            clickable = true;
                        }
                    }, 300);
            	}
            }
        };
	}

	@Override
	protected CoverAdapter getAdapter()
	{
		// Any previous adapter is destroyed before a new one is built on the current editions
		// list, so a reload does not leave the old adapter holding data.
		if(adapter != null)
		{
			adapter.destroy();
		}
		adapter = new PS_ArchiveCoverAdapter(this, application, editions, application.getSubscriptionManager());
		return adapter;
	}
	
	/**
	 * Open the list view
	 * @param view
	 */
	public void openListView(View view)
	{
		// The picker receives only the edition names, in list order, so the index it returns maps
		// straight back into editions.
		String[] strings = new String[editions.size()];
		for(int i = 0 ; i < editions.size(); i++)
		{
			strings[i] = editions.get(i).name;
		}
		Intent intent = new Intent(this, PS_Picker.class); 
		intent.putExtra("mode", PS_Picker.EDITION_MODE);
		intent.putExtra("strings", strings);
		startActivityForResult(intent, 1986);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1986)
		{
			// The picker's result code is used as the edition index, and negative values mean
			// nothing was chosen. The chosen edition then follows the same supplements rule as a
			// cover tap.
			if(resultCode > -1)
	    	{
	    		PS_Edition edition = editions.get(resultCode);
	    		if(edition != null)
                {
                	if(application.isDetectSupplements())
            		{
            			if(edition.supplements.size() > 0)
                        {
                            Intent newIntent = new Intent(PS_ArchiveTab.this, PS_SupplementsOverlay.class);
                            newIntent.putExtra("editionPos", resultCode);
                            startActivityForResult(newIntent, SUPPLEMENTS_INT);
                        }else{
                        	application.launchEdition(PS_ArchiveTab.this, edition);
                        }
            		}else{            			
            			application.launchEdition(PS_ArchiveTab.this, edition);
            		}
                }
	    	}
		}else if(requestCode == SUPPLEMENTS_INT)
        {
            if(resultCode == RESULT_OK)
            {
                // The overlay returns RESULT_OK even when it is closed, with position -1, which
                // this check ignores. A supplement choice without an index falls back to the first
                // supplement; otherwise the main edition at pos is launched.
                int pos = data.getIntExtra("position", -1);
                int supplementPos = data.getIntExtra("supplementPos", -1);
                boolean supplement = data.getBooleanExtra("supplement", false);

                if(pos > -1)
                {
                    if(supplement)
                    {
                        if(supplementPos > -1)
                        {
                            application.launchEdition(PS_ArchiveTab.this, editions.get(pos).supplements.get(supplementPos));
                        }else{
                            application.launchEdition(PS_ArchiveTab.this, editions.get(pos).supplements.get(0));
                        }
                    }else{
                        application.launchEdition(PS_ArchiveTab.this, editions.get(pos));
                    }
                }
            }
        }
		
	}

	public void download(View view)
	{
		// Downloads the edition under the current cover-flow selection. The downloads tab opens at
		// once only when the showDownloadsTabImmediately string resource is "true".
		application.getDownloadManager().downloadEdition(editions.get(coverFlow.getSelectedItemPosition()), PS_ArchiveTab.this);

        if(getString(R.string.showDownloadsTabImmediately).equalsIgnoreCase("true"))
        {
            application.getTabActivity().openDownloadsTab();
        }
	}
	
	public void read(View view)
	{
		// Reads through the adapter, which holds the same editions list that getAdapter passed to
		// it.
		application.launchEdition(PS_ArchiveTab.this, adapter.getItem(coverFlow.getSelectedItemPosition()));
	}
	
	
	public void refresh(View view){
		
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.str_loading));
		progressDialog.show();
		
		// The dialog is dismissed on both outcomes. On success, load runs before the dismissal so
		// the refreshed publication's editions are rebuilt first.
		application.refreshPublicationXml( new PS_Sollario.GenericListener() {
			
			@Override
			public void finished() {
				
				load();
				progressDialog.dismiss();
				
			}
			
			@Override
			public void cancelled()
			{
				progressDialog.dismiss();
				
			}
		});
	}
}
