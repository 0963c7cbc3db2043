/*
 * Plain data holder for a subscription product: its ids, names, store product id, one boolean per
 * billing-period name, and a display price string.
 */
package com.sollario.subscriptionsdk.models;

public class PS_SubscriptionProduct {

	public int id;
	public int publication_id;
	public int application_id;
	public int platform_id;	
	public String Name;
	public String Guid;
	public String BundleID;
	public String publication_name;
	public String platform_name;
	public String product_id;
	public boolean is_parent;
	public boolean weekly;
	public boolean bi_weekly;
	public boolean monthly;
	public boolean quarterly;
	public boolean semi_annually;
	public boolean annually;
	public boolean bi_monthly;
	public String display_price;
}
