/*
 * Turns playlist XML into PlaylistItems with a pull parser and hands them to a PlaylistHandler.
 * parse replaces the handler's playlist only after the whole document was read, and changes its
 * position only when the feed gives a selectedIndex of zero or more. parsePlaylist is also called
 * on its own to read a saved XML playlist. The current item and media element are carried from tag
 * to tag.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.util.StringUtil;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an XML playlist feed into a PlaylistHandler. The format mirrors the JSON one:
 * <pre>
 * &lt;playlist selectedIndex="0"&gt;
 *   &lt;item title="..." subtitle="..." appTitle="..." date="2019-05-01T10:00:00Z" playPosition="-1"&gt;
 *     &lt;extraSubtitle&gt;...&lt;/extraSubtitle&gt;
 *     &lt;media url="..." format="mp3" duration="1800" sapid="..."&gt;
 *       &lt;image url="..." width="600" color="#223344"/&gt;
 *     &lt;/media&gt;
 *   &lt;/item&gt;
 * &lt;/playlist&gt;
 * </pre>
 * duration is in seconds (negative for a live stream).
 */
public class PlaylistParser implements ContentParser
{
	private static final String TAG = PlaylistParser.class.getSimpleName();


	@Override
	public void parse(String content, BaseHandler handler) throws SAXException
	{
		// The cast assumes a PlaylistHandler; any other type throws ClassCastException.
		PlaylistHandler playlistHandler = (PlaylistHandler) handler;
		ArrayList<PlaylistItem> list = new ArrayList<>();
		try
		{
			// If parsePlaylist throws, for example on a bad duration, neither the position nor the
			// playlist is touched, since both are set only after it returns.
			int selectedIndex = parsePlaylist(content, list);
			if (selectedIndex >= 0)
				playlistHandler.playlistPosition = selectedIndex;
		}
		catch (Exception e)
		{
			throw new SAXException(e);
		}
		playlistHandler.playlist = list;
	}


	/**
	 * Adds the items of the XML to list and returns the playlist's selectedIndex, or -1 when it
	 * has none.
	 */
	static int parsePlaylist(String xml, List<PlaylistItem> list) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		int selectedIndex = -1;
		PlaylistItem item = null;
		MediaSet.MediaItem mediaItem = null;

		// Only start tags are handled; end tags do not close item or mediaItem, so a nested tag
		// attaches to the most recently opened item or media element.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
		{
			if (event != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if ("playlist".equals(name))
			{
				// A playlist tag without selectedIndex leaves -1, which parse treats as no
				// selection.
				String index = parser.getAttributeValue(null, "selectedIndex");
				if (index != null)
					selectedIndex = StringUtil.toInt(TAG, index);
			}
			else if ("item".equals(name))
			{
				// Each item gets an empty MediaSet, so media tags below it always have a set to
				// add to.
				item = new PlaylistItem();
				item.title = parser.getAttributeValue(null, "title");
				item.artist = parser.getAttributeValue(null, "subtitle");
				item.appTitle = parser.getAttributeValue(null, "appTitle");
				item.date = StringUtil.parseDate(TAG, parser.getAttributeValue(null, "date"));
				String position = parser.getAttributeValue(null, "playPosition");
				if (position != null)
					item.lastPlayedPosition = StringUtil.toInt(TAG, position);
				item.media = new MediaSet();
				list.add(item);
			}
			else if ("extraSubtitle".equals(name) && item != null)
			{
				if (item.alternativeRows == null)
					item.alternativeRows = new ArrayList<>();
				// nextText reads the element's text and moves to its end tag, so the loop
				// continues after it.
				item.alternativeRows.add(parser.nextText());
			}
			else if ("media".equals(name) && item != null)
			{
				mediaItem = item.media.CreateMediaItem();
				mediaItem.url = StringUtil.parseUrl(TAG, parser.getAttributeValue(null, "url"));
				mediaItem.formatString = parser.getAttributeValue(null, "format");
				mediaItem.sapId = parser.getAttributeValue(null, "sapid");
				String duration = parser.getAttributeValue(null, "duration");
				// duration is a float of seconds; text that is not a number throws and fails the
				// whole parse.
				if (duration != null)
					mediaItem.duration = Float.parseFloat(duration);
				mediaItem.resolveFormat();
				item.media.add(mediaItem);
			}
			else if ("image".equals(name) && mediaItem != null)
			{
				// The image set is created on a media item's first image; each image then adds its
				// url, width and color.
				if (mediaItem.images == null)
					mediaItem.images = new ImageSet();
				mediaItem.images.addItem(StringUtil.parseUrl(TAG, parser.getAttributeValue(null, "url")),
						StringUtil.toInt(TAG, parser.getAttributeValue(null, "width")), parser.getAttributeValue(null, "color"));
			}
		}
		return selectedIndex;
	}
}
