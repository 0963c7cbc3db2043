package com.sollario.subscriptionsdk.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * LinkedHashMap whose values can also be read by position, in insertion order.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Copies every value on each call, so a lookup takes linear time; an index outside 0..size()-1
	 * throws IndexOutOfBoundsException.
	 */
	public V getByIndex(int index) {
		return new ArrayList<V>(values()).get(index);
	}
}
