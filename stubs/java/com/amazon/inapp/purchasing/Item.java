// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing).
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType {
		SUBSCRIPTION
	}

	private final String sku;

	public Item(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
