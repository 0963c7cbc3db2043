/*
 * One edition or supplement from the edition list. pages is kept as the attribute text,
 * unconverted, and supplements holds those read under it.
 */
package com.sollario.android.reader.framework.xml.editions;

import java.io.Serializable;
import java.util.ArrayList;

public class PS_Edition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String editionguid;
	public String pubguid;
	public String pubName;
	public String name;
	public String pages;
	public ArrayList<PS_Edition> supplements = new ArrayList<PS_Edition>();
}
