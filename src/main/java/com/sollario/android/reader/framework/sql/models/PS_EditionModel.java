package com.sollario.android.reader.framework.sql.models;

/**
 * Row of tbleditions. download_state is 0 queued, 1 paused, 2 downloading, 4 complete;
 * downloadProgress is 0 to 100, or -1 while unknown. lastModified is the server's Last-Modified of
 * the partial file, kept so a paused download can resume.
 */
public class PS_EditionModel {

	/**
	 * updateEdition finds its row by this value.
	 */
	public String guid;
	public String pubGuid;
	public String name;
	public int pageCount;
	public int download_state;
	public int downloadProgress;
	public String lastModified;

}
