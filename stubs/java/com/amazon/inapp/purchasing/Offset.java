// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing): a position in the user's
// purchase updates (here: how many receipts have been handed out).
package com.amazon.inapp.purchasing;

public class Offset {

	public static final Offset BEGINNING = new Offset(0);

	final int index;

	Offset(int index) {
		this.index = index;
	}

	public static Offset fromString(String offset) {
		return new Offset(Integer.parseInt(offset));
	}

	@Override
	public String toString() {
		return String.valueOf(index);
	}
}
