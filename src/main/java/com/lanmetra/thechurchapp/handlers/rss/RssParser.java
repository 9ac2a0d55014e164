package com.lanmetra.thechurchapp.handlers.rss;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.util.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Turns RSS 2.0 or Atom feed text into FeedItem copies that replace the RssHandler's messages list.
 * It also sets the handler's title from the RSS channel title.
 */
public class RssParser implements ContentParser {

    public String getTag() {
	return "RssParser";
    }

    /**
     * The format is picked by substring, and "<rss" is checked first. Text with neither marker
     * adds nothing and raises no error. commonHandler must be an RssHandler or the cast below
     * fails.
     */
    @Override
    public void parse(String response, BaseHandler commonHandler) throws SAXException {
	((RssHandler) commonHandler).messages.clear();
	if (response.contains("<rss")) {
	    parseRss(response, commonHandler);
	} else if (response.contains("<feed")) {
	    parseAtom(response, commonHandler);
	}
    }

    private void parseRss(String response, BaseHandler commonHandler) throws SAXException {
	final String TAG = this.getTag();

	final RssHandler handler = (RssHandler) commonHandler;
	// One FeedItem is reused for every item: a copy is taken at each item's end, and it is then
	// cleared, so each item starts from empty values.
	final FeedItem item = new FeedItem();

	RootElement root = new RootElement("rss");
	Element channel = root.getChild("channel");
	Element channelItem = channel.getChild("item");

	// Only the channel-level title lands here. Item titles go through the channelItem child below.
	// An empty title leaves the handler's title unchanged.
	channel.getChild("title").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		// Save the channel title to the handler
		if (StringUtil.isNotEmpty(body)) {
		    handler.title = body;
		}
	    }
	});

	// Add a copy of the finished item to the handler's messages
	channelItem.setEndElementListener(new EndElementListener() {
	    public void end() {
		handler.messages.add(item.copy());
		item.clear();
	    }
	});

	// Pass the title over to the item
	channelItem.getChild("title").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setTitle(body);
	    }
	});

	// Pass the link over to the item
	channelItem.getChild("link").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setLink(body);
	    }
	});

	// Pass the description over to the item
	channelItem.getChild("description").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setDescription(body);
	    }
	});

	// Pass the content over to the item
	channelItem.getChild("content").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setContent(body);
	    }
	});

	// Pass the encoded content over to the item
	channelItem.getChild("http://purl.org/rss/1.0/modules/content/", "encoded")
		.setEndTextElementListener(new EndTextElementListener() {
		    public void end(String body) {
			item.setEncodedContent(body);
		    }
		});

	// Pass the author over to the item
	channelItem.getChild("http://purl.org/dc/elements/1.1/", "creator").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setAuthor(body);
	    }
	});

	// Pass the date over to the item
	channelItem.getChild("pubDate").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setDateString(body);
	    }
	});

	// Do the parsing
	try {
	    // Listeners fire while parsing. Any exception fails the parse, so the feed's load fails.
	    Xml.parse(response, root.getContentHandler());
	    Log.i(TAG, "RSS parsed");
	} catch (Exception e) {
	    throw new SAXException(e);
	}	
    }
    
    
    private void parseAtom(String response, BaseHandler commonHandler) throws SAXException {
	final String TAG = this.getTag();

	final RssHandler handler = (RssHandler) commonHandler;
	final FeedItem item = new FeedItem();

	// Only elements in the Atom namespace are matched, including entry and its children below.
	RootElement root = new RootElement("http://www.w3.org/2005/Atom", "feed");
	Element entryItem = root.getChild("http://www.w3.org/2005/Atom", "entry");

	// Add a copy of the finished entry to the handler's messages
	entryItem.setEndElementListener(new EndElementListener() {
	    public void end() {
		handler.messages.add(item.copy());
		item.clear();
	    }
	});

	// Pass the title over to the item
	entryItem.getChild("http://www.w3.org/2005/Atom", "title").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setTitle(body);
	    }
	});

	// Pass the alternate link from the attributes over to the item
	entryItem.getChild("http://www.w3.org/2005/Atom", "link").setStartElementListener(new StartElementListener() {
	    public void start(Attributes attributes) {
		if (attributes != null) {
		    int relIndex = attributes.getIndex("rel"); 
		    if (relIndex < 0 || "alternate".equals(attributes.getValue("rel"))) {
			int index = attributes.getIndex("href");
			if (index >= 0) {
			    item.setLink(attributes.getValue(index));
			}
		    }
		}
	    }
	});
	
	// For the same link element this fires after the start listener. Non-empty text therefore
	// overrides the href, while empty text keeps it.
	entryItem.getChild("http://www.w3.org/2005/Atom", "link").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		if (body != null && !"".equals(body)) {
		    item.setLink(body);
		}
	    }
	});

	// Pass the summary over to the item as its description
	entryItem.getChild("http://www.w3.org/2005/Atom", "summary").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setDescription(body);
	    }
	});

	// Pass the content over to the item
	entryItem.getChild("http://www.w3.org/2005/Atom", "content").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setContent(body);
	    }
	});

	// Pass the encoded content over to the item
	entryItem.getChild("http://purl.org/rss/1.0/modules/content/", "encoded")
		.setEndTextElementListener(new EndTextElementListener() {
		    public void end(String body) {
			item.setEncodedContent(body);
		    }
		});

	// Pass the author over to the item
	entryItem.getChild("http://purl.org/dc/elements/1.1/", "creator").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setAuthor(body);
	    }
	});

	// Pass the author name over to the item
	entryItem.getChild("http://www.w3.org/2005/Atom", "author").getChild("http://www.w3.org/2005/Atom", "name")
		.setEndTextElementListener(new EndTextElementListener() {
		    public void end(String body) {
			item.setAuthor(body);
		    }
		});

	// Pass the date over to the item
	entryItem.getChild("http://www.w3.org/2005/Atom", "published").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setDateString(body);
	    }
	});

	// Pass the date over to the item
	entryItem.getChild("http://www.w3.org/2005/Atom", "pubDate").setEndTextElementListener(new EndTextElementListener() {
	    public void end(String body) {
		item.setDateString(body);
	    }
	});

	// Do the parsing
	try {
	    Xml.parse(response, root.getContentHandler());
	    Log.i(TAG, "ATOM parsed");
	} catch (Exception e) {
	    throw new SAXException(e);
	}
    }
}
