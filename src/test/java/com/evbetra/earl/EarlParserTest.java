/*
 * Parses fixed RSS 2.0 and Atom documents with EarlParser.parseOrThrow and checks the feed title,
 * the order of items, and each item's title, link, description and image link. A maxItems of 0
 * returns every item, and a positive value keeps only that many from the start. A plain HTML page
 * fails in the pull parser with the message LinkNode searches for. A well-formed document whose
 * root is neither a feed nor rss is refused with DataFormatException.
 */
package com.evbetra.earl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.DataFormatException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class EarlParserTest {
  /**
   * The first item has an audio enclosure before an image one, and the image link must skip the
   * audio. The second takes its image from the media thumbnail, not from the mp4 content or the
   * embed. The third has neither a description nor media, so both come back null.
   */
  private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\""
      + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
      + "<title>Town news</title><link>http://localhost/</link>\n"
      + "<itunes:category text=\"News\"><itunes:category text=\"Local\"/></itunes:category>\n"
      + "<item><title>Fair</title><link>http://localhost/fair</link>"
      + "<description><![CDATA[<b>Saturday</b>]]></description><category>Events</category>"
      + "<enclosure url=\"http://localhost/fair.mp3\" type=\"audio/mpeg\" length=\"1\"/>"
      + "<enclosure url=\"http://localhost/fair.png\" type=\"image/png\" length=\"1\"/></item>\n"
      + "<item><title>Match</title><link>http://localhost/match</link><description>Won</description>"
      + "<media:embed url=\"http://localhost/player\"><media:param name=\"type\">video</media:param>"
      + "</media:embed><media:group><media:content url=\"http://localhost/m.mp4\" type=\"video/mp4\">"
      + "<media:thumbnail url=\"http://localhost/match.jpg\"/></media:content></media:group></item>\n"
      + "<item><title>Plain</title><link>http://localhost/plain</link></item>\n"
      + "</channel></rss>";

  /**
   * The first entry's link must be the one without rel, not rel="self". Its description comes from
   * summary rather than content, and its image from the enclosure link. The second entry has only
   * xhtml content, whose markup is stripped to "All won", and takes its image from the media
   * thumbnail.
   */
  private static final String ATOM = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
      + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\""
      + " xml:lang=\"en\"><title type=\"text\">Club blog</title>"
      + "<generator uri=\"http://localhost/gen\" version=\"1\">Gen</generator>"
      + "<category term=\"sport\"/><author><name>Club</name></author>\n"
      + "<entry><title>Opening</title><link rel=\"self\" href=\"http://localhost/self/1\"/>"
      + "<link href=\"http://localhost/opening\"/><category term=\"news\"/>"
      + "<link rel=\"enclosure\" type=\"image/jpeg\" href=\"http://localhost/opening.jpg\"/>"
      + "<summary>Doors open</summary><content type=\"html\">&lt;p&gt;Long&lt;/p&gt;</content></entry>\n"
      + "<entry><title>Results</title><link rel=\"alternate\" href=\"http://localhost/results\"/>"
      + "<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">All <b>won</b></div>"
      + "</content><media:thumbnail url=\"http://localhost/results.png\"/></entry>\n"
      + "</feed>";

  private static Feed parse(String document, int maxItems) throws Exception {
    // The document is encoded as UTF-8 to match the encoding its XML declaration names.
    return EarlParser.parseOrThrow(
        new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), maxItems);
  }

  private static void assertItem(Item item, String title, String link, String description,
      String imageLink) {
    assertEquals(title, item.getTitle());
    assertEquals(link, item.getLink());
    assertEquals(description, item.getDescription());
    assertEquals(imageLink, item.getImageLink());
  }

  @Test
  public void rssGivesTitleAndItemsInOrderAndMaxItemsCapsThem() throws Exception {
    Feed feed = parse(RSS, 0);
    assertEquals("Town news", feed.getTitle());
    List<? extends Item> items = feed.getItems();
    assertEquals(3, items.size());
    assertItem(items.get(0), "Fair", "http://localhost/fair", "<b>Saturday</b>",
        "http://localhost/fair.png");
    assertItem(items.get(1), "Match", "http://localhost/match", "Won",
        "http://localhost/match.jpg");
    assertItem(items.get(2), "Plain", "http://localhost/plain", null, null);

    // A cap of 2 keeps the first two items in document order, so Match is last.
    items = parse(RSS, 2).getItems();
    assertEquals(2, items.size());
    assertEquals("Match", items.get(1).getTitle());
  }

  @Test
  public void atomGivesTitleAndEntriesInOrderAndMaxItemsCapsThem() throws Exception {
    Feed feed = parse(ATOM, 0);
    assertEquals("Club blog", feed.getTitle());
    List<? extends Item> items = feed.getItems();
    assertEquals(2, items.size());
    assertItem(items.get(0), "Opening", "http://localhost/opening", "Doors open",
        "http://localhost/opening.jpg");
    assertItem(items.get(1), "Results", "http://localhost/results", "All won",
        "http://localhost/results.png");

    items = parse(ATOM, 1).getItems();
    assertEquals(1, items.size());
    assertEquals("Opening", items.get(0).getTitle());
  }

  @Test
  public void redirectPageThrowsWhatLinkNodeLooksForAndOtherXmlIsRefused() throws Exception {
    try {
      // A doctype with a public identifier stops the pull parser at DOCDECL, before any root
      // element is read.
      parse("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\n<html><head>"
          + "<title>301 Moved Permanently</title></head><body><h1>Moved</h1></body></html>", 0);
      fail();
    } catch (XmlPullParserException e) {
      assertTrue(e.getMessage(),
          e.getMessage().contains("Expected a quoted string (position:DOCDECL"));
    }
    try {
      // The document is well-formed XML, but an opml root is not a feed.
      parse("<?xml version=\"1.0\"?><opml version=\"2.0\"><body/></opml>", 0);
      fail();
    } catch (DataFormatException expected) {
    }
  }
}
