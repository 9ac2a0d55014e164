/*
 * Fills a MediaDetailHandler from the XML form of a detail. parse first clears the handler, then
 * registers android.sax listeners on the children of data/content, and each listener writes one
 * handler field or one local. Xml.parse fires those listeners in document order, and nothing is
 * read back until it returns. The images are gathered in a local set, and the handler takes that
 * set only when it is valid once parsing ends. The buttons come last, from a second pass over the
 * same XML by FieldItemsParser.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.net.URL;

/**
 * Reads the XML form of a media detail into a MediaDetailHandler (the JSON form is read by Gson):
 * <pre>
 * &lt;data&gt;&lt;content&gt;
 *   &lt;apptitle/&gt; &lt;title/&gt; &lt;subtitle/&gt; &lt;description/&gt; (or &lt;body/&gt;) &lt;date/&gt;
 *   &lt;image/&gt; &lt;posterimage/&gt; &lt;albumart/&gt;   image URLs
 *   &lt;audio format="mp3"&gt;URL&lt;/audio&gt;     played as is
 *   &lt;video&gt;URL&lt;/video&gt;                 a page or redirect, resolved to a playable URL
 *   &lt;alternativerows&gt;&lt;row/&gt;...&lt;/alternativerows&gt;
 *   &lt;otherfields&gt;&lt;field&gt;...&lt;/field&gt;&lt;/otherfields&gt;   the buttons (FieldItemsParser)
 * &lt;/content&gt;&lt;/data&gt;
 * </pre>
 */
public class DetailParser implements ContentParser {
    private static final String TAG = "DetailParser";

    @Override
    public void parse(String xml, BaseHandler baseHandler) throws SAXException {
        // The caller must pass a MediaDetailHandler; any other handler fails this cast with a
        // ClassCastException.
        final MediaDetailHandler handler = (MediaDetailHandler) baseHandler;
        // The image, posterimage and albumart elements fill this local set. It reaches the handler
        // only if isValid holds after the parse.
        final ImageResourceSet imageResourceSet = new ImageResourceSet();
        // A one-element array, so the anonymous listeners can write it. It holds the format of the
        // latest audio start tag. An audio element without the attribute sets it back to null,
        // because getValue returns null for a missing attribute.
        final String[] audioFormat = new String[1];
        // Cleared before any listener runs, so values from an earlier parse of this handler are
        // not mixed with this one.
        handler.clearData();

        RootElement root = new RootElement("data");
        // requireChild makes android.sax fail the parse with a SAXException when data has no
        // content child.
        Element content = root.requireChild("content");

        content.getChild("apptitle").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handler.appTitle = StringUtil.clean(TAG, body);
            }
        });
        content.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handler.title = StringUtil.clean(TAG, body);
            }
        });
        content.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handler.subtitle = StringUtil.clean(TAG, body);
            }
        });
        // description and body share this listener, so if both appear, the one that ends later in
        // the document wins.
        EndTextElementListener description = new EndTextElementListener() {
            public void end(String body) {
                handler.description = StringUtil.clean(TAG, body);
            }
        };
        content.getChild("description").setEndTextElementListener(description);
        content.getChild("body").setEndTextElementListener(description);
        content.getChild("date").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handler.date = StringUtil.parseDate(TAG, body);
            }
        });
        content.getChild("image").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                imageResourceSet.image = FileUtil.toUrl(StringUtil.clean(TAG, body));
            }
        });
        content.getChild("posterimage").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                imageResourceSet.posterImage = FileUtil.toUrl(StringUtil.clean(TAG, body));
            }
        });
        content.getChild("albumart").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                imageResourceSet.albumArt = FileUtil.toUrl(StringUtil.clean(TAG, body));
            }
        });

        Element audio = content.getChild("audio");
        // For one element, the start listener runs before its end-text listener, so the format is
        // already set when the URL below is added.
        audio.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                audioFormat[0] = attributes.getValue("format");
            }
        });
        audio.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                URL url = FileUtil.toUrl(StringUtil.clean(TAG, body));
                // A body that gives no URL adds nothing and creates no MediaSet. Each readable
                // audio element adds its own item, so two audio elements with "mp3" and "m4a" give
                // two items.
                if (url != null) {
                    if (handler.media == null) {
                        handler.media = new MediaSet();
                    }
                    handler.media.addItem(url, audioFormat[0]);
                }
            }
        });
        content.getChild("video").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Only one video URL is kept; a later video element overwrites an earlier one.
                handler.unresolvedVideoUrl = FileUtil.toUrl(StringUtil.clean(TAG, body));
                // The resolved URL is added to this set.
                if (handler.unresolvedVideoUrl != null && handler.media == null) {
                    handler.media = new MediaSet();
                }
            }
        });
        content.getChild("alternativerows").getChild("row").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Rows are appended in document order and only trimmed, not cleaned, so an empty
                // row adds an empty string.
                handler.alternativeRows.add(body.trim());
            }
        });

        // Listeners run synchronously inside this call, so the steps below see the fully filled
        // handler.
        Xml.parse(xml, root.getContentHandler());

        if (imageResourceSet.isValid()) {
            handler.imageResourceSet = imageResourceSet;
        }
        // The XML is parsed a second time here. Each otherfields entry becomes a button in the
        // pre-buttons group, in the order the parser returns them.
        for (FieldItem field : FieldItemsParser.parse(xml)) {
            handler.addButtonItem(ItemGroupList.GROUP_INDEX_PREBUTTONS, field);
        }
    }
}
