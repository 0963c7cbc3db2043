/*
 * A publication from the settings or the edition list; editions is filled only by the edition list
 * parse.
 */
package com.sollario.android.reader.framework.xml.editions;

import java.io.Serializable;
import java.util.ArrayList;

public class PS_Publication implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String guid;
	public String name;
	public String psintegration;
	public ArrayList<PS_Edition> editions = new ArrayList<PS_Edition>();
}
