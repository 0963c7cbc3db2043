/*
 * Shared helpers: a listener type with finished and cancelled callbacks, a parser for settings
 * colours, and a builder of share links for one edition page.
 */
package com.sollario.android.reader.framework.core;

import android.graphics.Color;

public class PS_Sollario
{
	private static final String SHARE_URL = "http://edition.reader-service.example/share.aspx";

	public interface GenericListener
	{
		void finished();
		void cancelled();
	}

	/**
	 * Parses a settings colour, given as "#RRGGBB" or "RRGGBB".
	 */
	public static int getColourCode(String colour)
	{
		// A "#" is added only when missing, so "FF0000" and "#FF0000" parse alike;
		// Color.parseColor throws on any other form.
		if(!colour.startsWith("#"))
			colour = "#" + colour;
		return Color.parseColor(colour);
	}

	public static String generateShareUrl(String eid, int page)
	{
		return SHARE_URL + "?eid=" + eid + "&pnum=" + page;
	}
}
