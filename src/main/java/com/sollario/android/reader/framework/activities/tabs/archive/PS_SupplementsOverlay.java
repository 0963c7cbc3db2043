/*
 * Overlay activity that lets the user choose between an edition and its supplements. onCreate
 * reads the edition index from the editionPos extra and looks it up in the selected publication's
 * editions. It then builds the views, the large edition cover and one tappable thumbnail per
 * supplement. Each exit goes through finishTheActivity, which returns the edition index, the
 * supplement index and the supplement flag as extras with RESULT_OK.
 */
package com.sollario.android.reader.framework.activities.tabs.archive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;

import java.util.ArrayList;

public class PS_SupplementsOverlay extends Activity
{

    protected PS_Application application;
    /**
     * Index into the selected publication's editions; it stays 0 when the intent carries no
     * extras.
     */
    protected int position;

    protected ImageView editionImage;
    private LinearLayout scrollerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        overridePendingTransition(R.anim.animation_enterup, R.anim.animation_leaveup);
        setContentView(R.layout.ps_supplements);
        application = (PS_Application)getApplication();
        if(getIntent().getExtras() != null)
        {
            position = getIntent().getExtras().getInt("editionPos");
        }
        ArrayList<PS_Edition> editions = application.getSelectedPublication().editions;
        PS_Edition edition = editions.get(position);
        // setUpViews runs first because the cover and scroller steps use the editionImage and
        // scrollerContainer it assigns.
        setUpViews();
        setUpTopImage(edition);
        generateScrollerContent(edition);
    }

    protected void setUpViews()
    {
        ImageView close = (ImageView) findViewById(R.id.supplements_close);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing returns -1 for both indices, which the archive tab treats as no choice.
                finishTheActivity(-1, -1, false);
            }
        });

        editionImage = (ImageView) findViewById(R.id.supplements_edition);
        editionImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the main cover returns the edition index with the supplement flag false.
                finishTheActivity(position, -1, false);
            }
        });

        scrollerContainer = (LinearLayout) findViewById(R.id.supplements_edition_scroller_container);
    }

    protected void setUpTopImage(PS_Edition edition)
    {
        int editionHeight = 0;
        // Mid-size tablets request a cover height of 250 and other devices 355, and the height
        // goes into the image request together with the edition guid.
        if(application.isMidTab)
        {
            editionHeight = 250;
        }else{
            editionHeight = 355;
        }
        String editionThumb = "http://images.example/get_image.aspx?h=" + editionHeight + "&eid=" + edition.editionguid;
        loadImage(editionImage, editionThumb, true);
    }

    private void generateScrollerContent(PS_Edition edition)
    {
        int supplementHeight = 0;
        // Supplement thumbnails use a height of 150 on mid-size tablets and 200 otherwise. Each
        // one is inflated, padded by 20 on the left and right, and appended to the scroller in
        // supplement order.
        if(application.isMidTab)
        {
            supplementHeight = 150;
        }else{
            supplementHeight = 200;
        }
        for(int i = 0; i < edition.supplements.size(); i++)
        {
            View v = LayoutInflater.from(this).inflate(R.layout.ps_supplements_image, null);
            v.setPadding(20, 0, 20, 0);
            ImageView supplementImage = (ImageView) v.findViewById(R.id.supplements_edition_supplement);
            // The tag holds the supplement index for the click handler
            supplementImage.setTag(i);
            supplementImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int pos = (Integer)v.getTag();
                    finishTheActivity(position, pos, true);
                }
            });
            String supplementThumb = "http://images.example/get_image.aspx?h=" + supplementHeight + "&eid=" + edition.supplements.get(i).editionguid;
            loadImage(supplementImage, supplementThumb, true);

            scrollerContainer.addView(v);
        }
    }

    protected void loadImage(ImageView imageView, String thumbnail, boolean useSmall)
    {
        application.getImageManager().loadImage(imageView, thumbnail, useSmall);
    }

    protected void finishTheActivity(int position, int supplementPosition, boolean supplement)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("position", position);
        returnIntent.putExtra("supplement", supplement);
        returnIntent.putExtra("supplementPos", supplementPosition);
        // When the activity is hosted inside a parent activity, the result is set on the parent so
        // it reaches the caller. The closing transition runs after finish.
        if(getParent() == null)
        {
            setResult(RESULT_OK, returnIntent);
        }else{
            getParent().setResult(RESULT_OK, returnIntent);
        }
        finish();
        overridePendingTransition(R.anim.animation_leaveup_back, R.anim.animation_enterup_back);
    }
    @Override
    public void onBackPressed()
    {
        // Back behaves like the close button.
        finishTheActivity(-1, -1, false);
    }
}
