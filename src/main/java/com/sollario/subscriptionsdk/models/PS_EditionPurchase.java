/*
 * Models an edition purchase; its constructor accepts a product id and the class keeps no fields.
 */
package com.sollario.subscriptionsdk.models;

public class PS_EditionPurchase {

	public PS_EditionPurchase(String product_id)
	{
	}
}
