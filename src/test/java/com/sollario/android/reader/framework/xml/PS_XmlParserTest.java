/*
 * Feeds literal XML strings to PS_XmlParser's three entry points and checks the model objects they
 * build. In app settings, the isDynamic text becomes a boolean, element text is trimmed and
 * entity-decoded, an empty element gives an empty string while a missing one stays null, unknown
 * elements are skipped, and the publications block yields one entry per publication without
 * stopping the read of later elements. Search results keep their attributes, with pnum as an int,
 * and decode the escaped summary. Edition lists nest supplements under their edition and copy the
 * publication's id and name into every edition. A feed that is cut off, is HTML or is not XML
 * gives null.
 */
package com.sollario.android.reader.framework.xml;

import static org.junit.Assert.*;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResult;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResults;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(stubs.host.HostRunner.class)
public class PS_XmlParserTest {

    private final PS_XmlParser parser = new PS_XmlParser();

    @Test
    public void settingsFieldsFlagAndPublications() {
        // One document covers many cases: the True flag, padding around the colour, an element the
        // model lacks, an escaped ampersand, the self-closed showlogo and an element after the
        // publications list.
        PS_AppSettings s = parser.parseAppSettingsResponse("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<appsettings>"
                + "<isDynamic>True</isDynamic><bgColour> #1F3A5F\n</bgColour><unknownSetting>x</unknownSetting>"
                + "<LogoPortPhone>http://images.example/get.aspx?a=1&amp;b=2</LogoPortPhone><showlogo/>"
                + "<publications><publication guid=\"morningpost\" name=\"Morning Post\" psintegration=\"0\"/>"
                + "<publication guid=\"eveningnews\" name=\"Evening News\" psintegration=\"1\"/></publications>"
                + "<nametitles>Titles</nametitles></appsettings>");
        assertTrue(s.isDynamic);
        // The leading space and trailing newline around the colour are trimmed.
        assertEquals("#1F3A5F", s.bgColour);
        assertEquals("http://images.example/get.aspx?a=1&b=2", s.LogoPortPhone);
        assertEquals("", s.showlogo);
        assertEquals("element after the publications read", "Titles", s.nametitles);
        assertNull(s.brandlogo);
        assertEquals(2, s.publications.size());
        assertEquals("eveningnews", s.publications.get(1).guid);
        assertEquals("Evening News", s.publications.get(1).name);
        assertEquals("1", s.publications.get(1).psintegration);
        // The text no gives false.
        assertFalse(parser.parseAppSettingsResponse("<appsettings><isDynamic>no</isDynamic></appsettings>").isDynamic);
    }

    @Test
    public void searchResultsAndNoHits() {
        PS_SearchResults r = parser.parseSearchResultsResponse("<searchresults>"
                + "<result eid=\"mp-20261212\" pnum=\"3\" name=\"12 December 2026\"><summary>the &lt;b&gt;harbour&lt;/b&gt; wall</summary></result>"
                + "<result eid=\"en-20261211\" pnum=\"2\" name=\"11 December 2026\"><summary>x</summary></result></searchresults>");
        assertEquals(2, r.results.size());
        PS_SearchResult first = r.results.get(0);
        assertEquals("mp-20261212", first.eid);
        // pnum is parsed to an int, unlike pages in edition lists, which stays a string.
        assertEquals(3, first.pnum);
        assertEquals("12 December 2026", first.name);
        // The summary is decoded once, so the escaped markup becomes real tags in the string.
        assertEquals("the <b>harbour</b> wall", first.summary);
        assertEquals(2, r.results.get(1).pnum);
        // No hits gives an empty list, not null.
        assertTrue(parser.parseSearchResultsResponse("<searchresults/>").results.isEmpty());
    }

    @Test
    public void editionListWithSupplementsAndFeedsThatDoNotParse() {
        PS_Publication p = parser.parsePublicationResponse("<publication guid=\"morningpost\" name=\"Morning Post\">"
                + "<edition editionguid=\"mp-20261212\" name=\"12 December 2026\" pages=\"6\">"
                + "<supplement editionguid=\"mp-20261212-s\" name=\"Weekend\" pages=\"4\"/></edition>"
                + "<edition editionguid=\"mp-20261211\" name=\"11 December 2026\" pages=\"5\"/></publication>");
        assertEquals("morningpost", p.guid);
        assertEquals(2, p.editions.size());
        PS_Edition first = p.editions.get(0), second = p.editions.get(1);
        assertEquals("6", first.pages);
        assertEquals(1, first.supplements.size());
        PS_Edition supplement = first.supplements.get(0);
        assertEquals("mp-20261212-s", supplement.editionguid);
        assertEquals("Weekend", supplement.name);
        assertEquals("4", supplement.pages);
        // Supplements inherit the publication's guid and name even though the supplement element
        // carries neither.
        assertEquals("morningpost", supplement.pubguid);
        assertEquals("Morning Post", supplement.pubName);
        assertEquals("mp-20261211", second.editionguid);
        assertEquals("Morning Post", second.pubName);
        // An edition with no supplement elements gets an empty list rather than null.
        assertTrue("no supplements: empty list", second.supplements.isEmpty());

        // Each bad input yields null rather than an exception or a partly filled publication.
        assertNull("truncated feed", parser.parsePublicationResponse("<publication guid=\"x\" name=\"X\"><edition editionguid=\"e\""));
        assertNull("error page", parser.parsePublicationResponse("<html><body>Service unavailable</body></html>"));
        assertNull("not xml", parser.parsePublicationResponse("Service unavailable"));
    }
}
