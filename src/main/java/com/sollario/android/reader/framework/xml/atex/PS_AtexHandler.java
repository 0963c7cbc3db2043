/*
 * Reads one atex feed string and returns its objects in document order. The walk carries the page
 * number from the last page element that has a pnum, and stamps it on each following object along
 * with the three values given to the constructor. Each object's box is read as floats. Any missing
 * or unparsable number aborts the whole parse with an XmlPullParserException, so no partial list
 * is returned.
 */
package com.sollario.android.reader.framework.xml.atex;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses an atex page feed (<page pnum=".."><object type=".." xpos=".." .../></page>) into the
 * objects PS_AtexLoader places on that page of the edition.
 */
public class PS_AtexHandler
{
	private String eid, pid, pubName;

	public PS_AtexHandler(String eid, String pid, String pubName)
	{
		this.eid = eid;
		this.pid = pid;
		this.pubName = pubName;
	}

	public List<AtexObject> parse(String text) throws UnsupportedEncodingException, XmlPullParserException, IOException
	{
		List<AtexObject> objects = new ArrayList<AtexObject>();
		XmlPullParser parser = Xml.newPullParser();
		// The string is encoded to UTF-8 bytes and the parser is given the same encoding, so the
		// two always agree.
		parser.setInput(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8");
		// Objects that come before any page element get page 0.
		int pnum = 0;
		int event = parser.getEventType();
		while(event != XmlPullParser.END_DOCUMENT)
		{
			if(event == XmlPullParser.START_TAG)
			{
				if(parser.getName().equals("page") && parser.getAttributeValue(null, "pnum") != null)
				{
					// The cast drops any fraction, so pnum="3.7" becomes page 3. A page element
					// without pnum keeps the previous number.
					pnum = (int)number(parser, "pnum");
				}
				else if(parser.getName().equals("object"))
				{
					AtexObject object = new AtexObject();
					object.eid = eid;
					object.pid = pid;
					object.pubName = pubName;
					object.pnum = pnum;
					object.type = parser.getAttributeValue(null, "type");
					object.xpos = number(parser, "xpos");
					object.ypos = number(parser, "ypos");
					object.width = number(parser, "width");
					object.height = number(parser, "height");
					object.source = parser.getAttributeValue(null, "source");
					object.file = parser.getAttributeValue(null, "file");
					object.fileExt = parser.getAttributeValue(null, "fileExt");
					object.url = parser.getAttributeValue(null, "url");
					objects.add(object);
				}
			}
			event = parser.next();
		}
		return objects;
	}

	private static float number(XmlPullParser parser, String name) throws XmlPullParserException
	{
		String value = parser.getAttributeValue(null, name);
		try
		{
			// A missing attribute passes null, which throws just as bad text does and is rethrown
			// with the attribute's name and value.
			return Float.parseFloat(value);
		}
		catch(Exception e)
		{
			throw new XmlPullParserException("Bad " + name + " in atex feed: " + value);
		}
	}

	/**
	 * One object placed on a page: its box in page percentages from the top left, its image
	 * (source/file/fileExt) and the address its link opens.
	 */
	public static class AtexObject
	{
		public String eid, pid, pubName;
		public String type;
		public float xpos, ypos, width, height;
		public String source, file, fileExt, url;
		public int pnum;
		public String bitmapFile;
		public boolean readyToRender = false;

		@Override
		public String toString()
		{
			return url;
		}
	}
}
