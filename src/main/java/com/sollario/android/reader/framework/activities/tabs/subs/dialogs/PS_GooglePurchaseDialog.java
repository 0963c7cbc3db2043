/*
 * Loads the available Google subscription products through the application's subscription manager
 * behind a non-cancelable progress dialog, then fills a monthly box and an annual box with the
 * matching product's price and id. The layout is only inflated once products arrive, so the
 * purchase buttons exist only after doStart runs. A tapped button's tag carries the product id
 * into requestSubscriptionPurchase, which closes the activity on success or shows an alert on
 * failure. The window lets outside touches through and reports them, so tapping outside it
 * finishes the activity.
 */
package com.sollario.android.reader.framework.activities.tabs.subs.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

public class PS_GooglePurchaseDialog extends Activity{
	
	private PS_Application mApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mApplication = (PS_Application) getApplication();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not touch modal lets touches outside the window reach what lies beneath, and watching
		// outside touches delivers them to onTouchEvent as ACTION_OUTSIDE, which closes the
		// activity.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		
		// Tablets get a floating window sized to its content; phones are locked to portrait and
		// span the full screen width.
		if(mApplication.isTab){
			getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		
		// The progress dialog cannot be cancelled, so it stays until one of the product callbacks
		// dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
		progressDialog.setCancelable(false);
		progressDialog.show();

		if(mApplication.isNetworkAvailable()){
			mApplication.getSubscriptionManager().getGoogleProducts(new PS_Misc.GetProductsListener() {
				@Override
				public void onSuccess(ArrayList<PS_SubscriptionProduct> products) {
					progressDialog.dismiss();
					// An empty product list is treated like a failed fetch: an error alert is
					// shown and the activity finishes.
					if( products.size() > 0 ) {
						doStart(products);
		        	} else {
		        		showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_error));
		        		finish();
		        	}
				}
		        
	        	@Override
				public void onFail() {
		        	progressDialog.dismiss();
		        	showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_error));
		        	finish();
				}
			});
		}else{
			progressDialog.dismiss();
			showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_no_network_available));
		}
	
	}
	
	/**
	 * A product with both monthly and annually set only fills the monthly box because of the
	 * else-if. If two monthly products arrive, the second overwrites the first's tag and price on
	 * the same button. A box with no matching product keeps the layout's own visibility.
	 */
	private void doStart(ArrayList<PS_SubscriptionProduct> products){
        setContentView(R.layout.ps_google_purchase_dialog);
        
        /* show the matching purchase box for each monthly or annual product */
        for( PS_SubscriptionProduct product : products) {
        	
        	if( product.monthly ) {
        		
        		View v = findViewById(R.id.ps_monthly_box);
        		v.setVisibility(View.VISIBLE);
        		
        		Button btn = (Button) v.findViewById(R.id.btn_purchase);
        		// The tag is the only link between the button and its product; purchase reads it
        		// back as a String.
        		btn.setTag(product.product_id);
        		btn.setText(product.display_price);
        		
        	}else if( product.annually ) {
        		
        		View v = findViewById(R.id.ps_annual_box);
        		v.setVisibility(View.VISIBLE);
        		
        		Button btn = (Button) v.findViewById(R.id.btn_purchase);
        		btn.setTag(product.product_id);
        		btn.setText(product.display_price);
        		
        	}
        	
        }
        
	}
	
	/**
	 * A view without a tag does nothing. Otherwise the id is sent to the subscription manager. A
	 * failed purchase leaves the activity open with an alert, so the user can try again.
	 */
	public void purchase(View v) {
		if (mApplication != null) {
			
			String product_id = (String)v.getTag();
			
            if (product_id != null) {
            	
            	final ProgressDialog progressDialog = new ProgressDialog(PS_GooglePurchaseDialog.this);
            	progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
            	progressDialog.setCancelable(false);
            	progressDialog.show();
            	
        		mApplication.getSubscriptionManager().requestSubscriptionPurchase(product_id, new PS_Misc.PurchaseListener() {
					@Override
					public void onPurchaseSuccess() {
						progressDialog.dismiss();
						finish();
					}

					@Override
					public void onPurchaseFail() {
						progressDialog.dismiss();
						
						showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_purchase_failed));
					}
        			
        		});
            	
            }
            
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
    {
        // ACTION_OUTSIDE only arrives because FLAG_WATCH_OUTSIDE_TOUCH was set in onCreate.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) 
        {
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }


    /**
     * The alert cannot be dismissed with back; its single OK button has no listener, so tapping it
     * just dismisses the dialog.
     */
    private void showMessage(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(mApplication.getString(R.string.str_ok), null);
        AlertDialog alert = builder.create();
        alert.show();
    }
	
}
