/*
 * Plain record for one stored subscription purchase. PS_SubsDataSource fills every field from a
 * tblsubscriptions row, and PS_IAPSubManager keys it by publication_guid.
 */
package com.sollario.subscriptionsdk.models;

public class PS_SubscriptionPurchase {

	public long id;
	public String product_id;
	public String google_token;
	public String publication_name;
	public String publication_guid;
	public String expiry;
	public String user_id;
	
	public PS_SubscriptionPurchase()
	{
	}
	
	public PS_SubscriptionPurchase(String publication_guid, String expiry)
	{
		this.publication_guid = publication_guid;
		this.expiry = expiry;
	}
}
