/*
 * Converts between org.json objects and the SDK's subscription and product models.
 * parseSubscription writes a purchase under the key constants below, and parseJSONSubscription
 * reads those same keys back. The product helpers read arrays of product objects. Missing keys
 * come back as default values rather than causing errors.
 */
package com.sollario.subscriptionsdk.json;

import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON_Helper {
    /**
     * The key names are shared by the writer and the reader, so renaming one changes both
     * directions.
     */
    public static String ID = "id";
    public static String PRODUCT_ID = "product_id";
    public static String GOOGLE_TOKEN = "google_token";
    public static String PUBLICATION_GUID = "publication_guid";
    public static String PUBLICATION_NAME = "publication_name";
    public static String EXPIRY = "expiry";
    public static String USER_ID = "user_id";

    public static JSONObject parseSubscription(PS_SubscriptionPurchase thisSub){
        try{
            JSONObject purchaseJSON = new JSONObject();
            // id is written here but parseJSONSubscription does not read it back, so after a round
            // trip id keeps whatever default PS_SubscriptionPurchase gives it.
            purchaseJSON.put(ID, thisSub.id);
            purchaseJSON.put(PRODUCT_ID, thisSub.product_id);
            purchaseJSON.put(GOOGLE_TOKEN, thisSub.google_token);
            purchaseJSON.put(PUBLICATION_GUID, thisSub.publication_guid);
            purchaseJSON.put(PUBLICATION_NAME, thisSub.publication_name);
            purchaseJSON.put(EXPIRY, thisSub.expiry);
            purchaseJSON.put(USER_ID, thisSub.user_id);
            return purchaseJSON;
        }catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    public static PS_SubscriptionPurchase parseJSONSubscription(JSONObject thisSub){
        PS_SubscriptionPurchase thisSubsciption = new PS_SubscriptionPurchase();
        // optString yields an empty string for a missing key, so a partial object still produces a
        // purchase instead of throwing.
        thisSubsciption.product_id = thisSub.optString(PRODUCT_ID);
        thisSubsciption.google_token = thisSub.optString(GOOGLE_TOKEN);
        thisSubsciption.expiry = thisSub.optString(EXPIRY);
        thisSubsciption.publication_guid = thisSub.optString(PUBLICATION_GUID);
        thisSubsciption.publication_name = thisSub.optString(PUBLICATION_NAME);
        thisSubsciption.user_id = thisSub.optString(USER_ID);
        return thisSubsciption;
    }

    /**
     * Reads only the first element. With an empty array getJSONObject throws, the exception is
     * caught and null is returned; a missing product_id yields an empty string.
     */
    public static String parseJSONProduct(JSONArray products){
        try{
            JSONObject thisProduct = products.getJSONObject(0);
            if(thisProduct != null){
                return thisProduct.optString("product_id");
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<PS_SubscriptionProduct> parseJSONProducts(JSONArray json) {
        ArrayList<PS_SubscriptionProduct> products = new ArrayList<>();

        // Same bounds as i < length(); an empty array leaves the loop unentered and returns an
        // empty list.
        for(int i = 0 ; i <= json.length()-1 ; i++){
            try{
                PS_SubscriptionProduct product = new PS_SubscriptionProduct();
                // A non-object element throws here, and only that element is skipped while the
                // loop goes on with the rest.
                JSONObject jsonProduct = json.getJSONObject(i);
                if(jsonProduct!= null){
                    product.BundleID = jsonProduct.optString("BundleID");
                    product.Guid = jsonProduct.optString("Guid");
                    product.Name = jsonProduct.optString("Name");
                    // optInt defaults to 0 and optBoolean to false, so a product without period
                    // flags has every flag false.
                    product.application_id = jsonProduct.optInt("application_id");
                    product.id = jsonProduct.optInt("id");
                    product.platform_id = jsonProduct.optInt("platform_id");
                    product.platform_name = jsonProduct.optString("platform_name");
                    product.product_id = jsonProduct.optString("product_id");
                    product.publication_id = jsonProduct.optInt("publication_id");
                    product.publication_name = jsonProduct.optString("publication_name");
                    product.is_parent = jsonProduct.optBoolean("is_parent");
                    product.weekly = jsonProduct.optBoolean("weekly");
                    product.bi_weekly = jsonProduct.optBoolean("bi_weekly");
                    product.monthly = jsonProduct.optBoolean("monthly");
                    product.bi_monthly = jsonProduct.optBoolean("bi_monthly");
                    product.quarterly = jsonProduct.optBoolean("quarterly");
                    product.semi_annually = jsonProduct.optBoolean("semi_annually");
                    product.annually = jsonProduct.optBoolean("annually");
                    product.display_price = jsonProduct.optString("display_price");
                    products.add(product);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return products;
    }
}
