/*
 * Turns three XML responses into model objects with a pull parser that walks every event from the
 * start to the end of the document. Each method matches start tags by name alone, so an element is
 * picked up at any depth, except the settings fields, which must be direct children of the root.
 * Settings and search results are built up during the walk and kept when a later part fails. The
 * publication walk keeps its last publication, attaches editions to it and attaches supplements to
 * the most recent edition.
 */
package com.sollario.android.reader.framework.xml;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResult;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResults;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.lang.reflect.Field;

/**
 * Parses the settings, search results and edition list responses. A response that stops parsing
 * gives what was read up to that point (the edition list gives null).
 */
public class PS_XmlParser
{
	/**
	 * A new parser is made for each call and reads the whole string. Namespace processing stays
	 * off, so attributes are read with a null namespace.
	 */
	private XmlPullParser newParser(String xml) throws Exception
	{
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}

	/**
	 * Each element under the root sets the String field of the same name; isDynamic is true for
	 * "yes" or "true"; publications lists the titles.
	 */
	public PS_AppSettings parseAppSettingsResponse(String xml)
	{
		PS_AppSettings appSettings = new PS_AppSettings();
		try
		{
			XmlPullParser parser = newParser(xml);
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT)
			{
				if(event == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					// publication elements are read wherever they appear, before the depth test
					// below.
					if(name.equals("publication"))
					{
						PS_Publication publication = new PS_Publication();
						publication.guid = parser.getAttributeValue(null, "guid");
						publication.name = parser.getAttributeValue(null, "name");
						publication.psintegration = parser.getAttributeValue(null, "psintegration");
						appSettings.publications.add(publication);
					}
					else if(name.equals("isDynamic"))
					{
						String value = parser.nextText().trim();
						// The text is trimmed and compared without case, so " TRUE " counts; any
						// other text, including an empty one, gives false.
						appSettings.isDynamic = value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
					}
					else if(parser.getDepth() == 2 && !name.equals("publications"))
					{
						// Depth 2 is a direct child of the root. getField finds only public
						// fields. A non-String field is left unset and the walk steps over its
						// text, and an element with no matching field is ignored.
						try
						{
							Field field = PS_AppSettings.class.getField(name);
							if(field.getType() == String.class)
							{
								// nextText() leaves the parser on the end tag, so the next() below
								// moves past the element.
								field.set(appSettings, parser.nextText().trim());
							}
						}
						catch(NoSuchFieldException e)
						{
						}
					}
				}
				event = parser.next();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return appSettings;
	}

	public PS_SearchResults parseSearchResultsResponse(String xml)
	{
		PS_SearchResults results = new PS_SearchResults();
		try
		{
			XmlPullParser parser = newParser(xml);
			PS_SearchResult result = null;
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT)
			{
				if(event == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					if(name.equals("result"))
					{
						result = new PS_SearchResult();
						result.eid = parser.getAttributeValue(null, "eid");
						// A missing or non-numeric pnum throws here; the catch ends the walk, and
						// the results gathered so far are returned.
						result.pnum = Integer.parseInt(parser.getAttributeValue(null, "pnum"));
						result.name = parser.getAttributeValue(null, "name");
						results.results.add(result);
					}
					else if(name.equals("summary") && result != null)
					{
						// The summary goes to the most recent result and is kept untrimmed; a
						// summary before any result is ignored.
						result.summary = parser.nextText();
					}
				}
				event = parser.next();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * The edition list of one publication; each edition and supplement gets the publication's guid
	 * and name. Null when the response does not parse.
	 */
	public PS_Publication parsePublicationResponse(String xml)
	{
		try
		{
			XmlPullParser parser = newParser(xml);
			PS_Publication publication = null;
			PS_Edition edition = null;
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT)
			{
				if(event == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					if(name.equals("publication"))
					{
						// A later publication element replaces the one being built, together with
						// the editions already added to it.
						publication = new PS_Publication();
						publication.guid = parser.getAttributeValue(null, "guid");
						publication.name = parser.getAttributeValue(null, "name");
						publication.psintegration = parser.getAttributeValue(null, "psintegration");
					}
					else if(name.equals("edition"))
					{
						edition = readEdition(parser, publication);
						publication.editions.add(edition);
					}
					else if(name.equals("supplement"))
					{
						// Supplements attach to the edition read most recently.
						edition.supplements.add(readEdition(parser, publication));
					}
				}
				event = parser.next();
			}
			return publication;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private PS_Edition readEdition(XmlPullParser parser, PS_Publication publication)
	{
		PS_Edition edition = new PS_Edition();
		edition.editionguid = parser.getAttributeValue(null, "editionguid");
		edition.name = parser.getAttributeValue(null, "name");
		edition.pages = parser.getAttributeValue(null, "pages");
		edition.pubguid = publication.guid;
		edition.pubName = publication.name;
		return edition;
	}
}
