package com.sollario.subscriptionsdk.managers.legacy;

import android.content.Context;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.LinkedHashMap;

/**
 * Subscriptions bought before in-app billing, keyed by lower-cased publication guid; an entry is
 * added only when the API has verified the legacy subscription of this device.
 */
public class PS_LegacyManager extends LinkedHashMap<String, PS_SubscriptionPurchase>
{
	private static final long serialVersionUID = 1L;
	private Context mContext;
	private String mBundleID;

	public PS_LegacyManager(Context context, String bundleID)
	{
		mContext = context;
		mBundleID = bundleID;
	}

	public void destroy() {
		mContext = null;
	}

	/**
	 * Each call adds at most one entry, and existing entries stay.
	 */
	public void doLegacyCheck(final PS_Misc.SubscriptionsVerifiedListener listener) {
		API_Helper.checkLegacySubscription(mBundleID, mContext, new API_Helper.VerifySubscriptionListener() {

			@Override
			public void onVerified(PS_SubscriptionPurchase subscription) {
				// A null subscription or empty publication_guid adds nothing. Keys are
				// lower-cased, so lookups must lower-case too, and a later verification for the
				// same guid replaces the earlier one.
				if (subscription != null && subscription.publication_guid.length() > 0)
					put(subscription.publication_guid.toLowerCase(), subscription);
				// Called whether or not an entry was added.
				listener.onSubscriptionsVerified();
			}
		});
	}
}
