// Stand-in for the Google Play in-app billing library (net.robotmedia.billing): purchase states.
package net.robotmedia.billing.model;

public class Transaction {

	public enum PurchaseState {
		PURCHASED,
		CANCELLED,
		REFUNDED,
		EXPIRED
	}
}
