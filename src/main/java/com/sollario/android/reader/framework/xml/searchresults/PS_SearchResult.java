/*
 * One search hit, parsed from a result element and its summary.
 */
package com.sollario.android.reader.framework.xml.searchresults;

public class PS_SearchResult
{
	public String eid;
	public int pnum;
	public String name;
	public String summary;
}
