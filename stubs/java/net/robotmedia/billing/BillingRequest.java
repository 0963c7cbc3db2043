// Stand-in for the Google Play in-app billing library (net.robotmedia.billing): response codes.
package net.robotmedia.billing;

public class BillingRequest {

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
