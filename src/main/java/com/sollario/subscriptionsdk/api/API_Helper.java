/*
 * Static helpers for a billing backend reached over HTTPS: verifying a subscription for Google or
 * Amazon, checking a legacy subscription by a derived device id, and fetching product lists. Every
 * call builds its URL from the production base, or from the stage base when
 * PS_SubscriptionManager.SANDBOX is set. It then runs an asynchronous PS_HttpRetriever, or a
 * PS_HttpPoster carrying a JSON body for Amazon verification. JSON_Helper parses the reply. A
 * parse error or a cancelled request gives the listener null or onFail, so in the paths shown the
 * listener is called once per request.
 */
package com.sollario.subscriptionsdk.api;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sollario.httputils.PS_HttpPoster;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.json.JSON_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API_Helper {

    /**
     * Base for production requests; each method adds its own path.
     */
    public static final String API_URL = "https://mobileapi.billing-host.example/api";
    /**
     * Same paths as API_URL, used instead when the sandbox flag is true.
     */
    public static final String STAGE_API_URL = "https://stage.mobileapi.billing-host.example/api";


    /**
     * Declared here but not used by any method in this class.
     */
    public interface APIListener {
        public void onFinished();
    }

    public static interface VerifySubscriptionListener{
        /**
         * Receives the parsed subscription, or null when the request was cancelled or the reply
         * was not a JSON object.
         */
        public void onVerified(PS_SubscriptionPurchase subscription);
    }

    public static void verifySubscription(PS_SubscriptionPurchase subscription, int platform, Context context, VerifySubscriptionListener listener) {
        // The google_token field is passed as the purchase token whatever the platform is.
        verifySubscription(subscription.product_id,subscription.user_id,subscription.google_token, platform, context, listener);
    }

    public static void verifySubscription(String product_id, String user_id, String purchase_token, int platform, Context context, VerifySubscriptionListener listener) {
        String bundle_id = context.getApplicationContext().getPackageName();
        // 0: Google, 1: Amazon
        switch(platform) {
            case 0:
                verifyGoogleSubscription(product_id, user_id, purchase_token, bundle_id, context, listener);
                break;
            case 1:
                verifyAmazonSubscription(product_id, user_id, purchase_token, bundle_id, context, listener);
                break;
        }
    }

    public static void verifyGoogleSubscription(String product_id, String user_id, String purchase_token, String bundle_id, Context context, VerifySubscriptionListener listener) {
        // Each value becomes a path segment in this order: bundle id, product id, user id, token.
        String url = API_URL+"/google/subscription/bundleid/"+bundle_id+"/productid/"+product_id+"/user_id/"+user_id+"/token/"+purchase_token;
        // In sandbox mode the whole URL is rebuilt on the stage host with the same path.
        if(PS_SubscriptionManager.SANDBOX){
            url = STAGE_API_URL+"/google/subscription/bundleid/"+bundle_id+"/productid/"+product_id+"/user_id/"+user_id+"/token/"+purchase_token;
        }
        TXLogger.recordActivity(context,"verifyGoogleSubscription, url:"+url);
        new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                try {
                    TXLogger.recordActivity(context,"verifyGoogleSubscription:finished, result:"+result);
                    // The reply must be a JSON object; anything else throws JSONException and the
                    // listener gets null.
                    JSONObject jsonObj = new JSONObject(result);
                    PS_SubscriptionPurchase verifiedSubscription = JSON_Helper.parseJSONSubscription(jsonObj);
                    listener.onVerified(verifiedSubscription);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVerified(null);
                }
            }
            @Override
            public void cancelled() {
                TXLogger.recordActivity(context,"verifyGoogleSubscription:cancelled");
                listener.onVerified(null);
            }
        }).execute();
    }

    public static void verifyAmazonSubscription(String product_id, String user_id, String purchase_token, String bundle_id, Context context, VerifySubscriptionListener listener) {
        // The Amazon path is fixed; the identifying values travel in the POST body built below.
        String url = API_URL+"/amazon/subscription";
        if(PS_SubscriptionManager.SANDBOX){
            url = STAGE_API_URL+"/amazon/subscription";
        }
        TXLogger.recordActivity(context,"verifyAmazonSubscription, url:"+url);
        try {
            // Keys sent to the server: bundle_id, user_id, product_id, purchase_token.
            JSONObject postObject = new JSONObject();
            postObject.put("bundle_id", bundle_id);
            postObject.put("user_id", user_id);
            postObject.put("product_id", product_id);
            postObject.put("purchase_token", purchase_token);
            TXLogger.recordActivity(context,"verifyAmazonSubscription, postObject:"+postObject.toString());
            new PS_HttpPoster(url, postObject, new PS_HttpPoster.HttpPosterListener() {
                @Override
                public void finished(String result) {
                    try {
                        TXLogger.recordActivity(context,"verifyAmazonSubscription:finished, result:"+result);
                        JSONObject jsonObj = new JSONObject(result);
                        PS_SubscriptionPurchase verifiedSubscription = JSON_Helper.parseJSONSubscription(jsonObj);
                        listener.onVerified(verifiedSubscription);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onVerified(null);
                    }
                }
                @Override
                public void cancelled() {
                    TXLogger.recordActivity(context,"verifyAmazonSubscription:cancelled");
                    listener.onVerified(null);
                }
            }).execute();
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onVerified(null);
        }
    }

    public static void checkLegacySubscription(String bundle_id, Context context, VerifySubscriptionListener listener) {
        // The legacy lookup identifies the install by the derived device id instead of a user or
        // token.
        String url = API_URL+"/legacy/bundleid/"+bundle_id+"/deviceid/"+getDeviceID(context);
        if(PS_SubscriptionManager.SANDBOX){
            url = STAGE_API_URL+"/legacy/bundleid/"+bundle_id+"/deviceid/"+getDeviceID(context);
        }

        new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    PS_SubscriptionPurchase verifiedSubscription = JSON_Helper.parseJSONSubscription(jsonObj);
                    listener.onVerified(verifiedSubscription);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onVerified(null);
                }
            }
            @Override
            public void cancelled() {
                listener.onVerified(null);
            }
        }).execute();
    }

    protected static String getDeviceID(Context context){
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null value into the text "null", so the hashCode calls
        // below cannot fail on null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The most significant bits come from the Android id's hash, and the least from the device
        // id's hash shifted into the upper 32 bits ORed with the SIM serial's hash, so the same
        // three inputs always give the same id.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    /**
     * Expects a JSON array in reply but passes it to parseJSONProduct and a single-product
     * listener, unlike getGoogleProducts.
     */
    public static void getAmazonProduct(String bundle_id, Context context, PS_Misc.GetProductListener listener) {
        String url = API_URL+"/amazon/products/bundleid/"+bundle_id;
        if(PS_SubscriptionManager.SANDBOX){
            url = STAGE_API_URL+"/amazon/products/bundleid/"+bundle_id;
        }
        new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // Any JSONException, including a reply that is not an array, ends in onFail.
                    listener.onSuccess(JSON_Helper.parseJSONProduct(jsonArray));
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFail();
                }
            }
            @Override
            public void cancelled() {
                listener.onFail();
            }
        }).execute();

    }

    /**
     * Same flow as getAmazonProduct, but the array goes to parseJSONProducts and the listener
     * takes a list of products.
     */
    public static void getGoogleProducts(String bundle_id, Context context, PS_Misc.GetProductsListener listener) {
        String url = API_URL+"/google/products/bundleid/"+bundle_id;
        if(PS_SubscriptionManager.SANDBOX){
            url = STAGE_API_URL+"/google/products/bundleid/"+bundle_id;
        }
        new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    listener.onSuccess(JSON_Helper.parseJSONProducts(jsonArray));
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFail();
                }
            }
            @Override
            public void cancelled() {
                listener.onFail();
            }
        }).execute();
    }
}
