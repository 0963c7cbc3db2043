package com.sollario.android.reader.framework.sql.models;

/**
 * Row of tblpages: one saved page, stored as its own PDF at PS_Application.getPagePath(eguid, page).
 */
public class PS_PageModel {

	public String guid;
	/**
	 * Stored in edition_guid. With page, it locates the saved PDF.
	 */
	public String eguid;
	public String pubGuid;
	public int page;
	public String name;

}
