/*
 * Uses Android's SAX helpers on a "data" root to fill BibleHandler with the organization id and
 * name, the book and chapter taken from a chapter path, an optional audio display URL, and the
 * language and version codes. Each listener writes its field when its element ends. Only after the
 * whole document parses is the handler flagged to reload text, and any parse failure is rethrown
 * unchecked.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.util.StringUtil;

/**
 * Parses the Bible XML data into a BibleHandler
 */
public class BibleXmlParser implements ContentParser
{
	@Override
	public void parse(String xml, final BaseHandler handlerBase)
	{
		// The cast assumes a BibleHandler is passed; any other handler throws ClassCastException.
		final BibleHandler handler = (BibleHandler)handlerBase;
		
		RootElement dataRoot = new RootElement("data");
		
		// requireChild makes the parse fail when the element is absent; only audiodisplayurl below
		// uses getChild and is optional.
		dataRoot.requireChild("organizationid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				handler.organizationId = StringUtil.toInt("BibleParser", body);
			}
		});
		
		dataRoot.requireChild("organization").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				handler.organization = StringUtil.clean("BibleParser", body);
			}
		});
		
		dataRoot.requireChild("chaptertoload").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				String chapterUrl = StringUtil.clean("BibleParser", body);
				parseChapterPath(handler, chapterUrl);
			}
		});
		
		// Being optional, an absent element leaves audioDisplayUrl at whatever value it already
		// had.
		dataRoot.getChild("audiodisplayurl").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				handler.audioDisplayUrl = StringUtil.clean("BibleParser", body);
			}
		});
		
		dataRoot.requireChild("languagetoload").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				handler.language = StringUtil.clean("BibleParser", body);
			}
		});
		
		dataRoot.requireChild("versiontoload").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				handler.version = StringUtil.clean("BibleParser", body);
			}
		});
		
		try
		{
			Xml.parse(xml, dataRoot.getContentHandler());
			
			// Set only after a full parse. On failure the flag is untouched, but fields from
			// elements that had already ended may already have been written.
			handler.shouldReloadBibleText = true;
			
			Log.i("BibleParser", "Parsed");
		}
		catch (Exception e)
		{
			// Wrapping lets parse keep a signature with no checked exceptions, so callers see a
			// RuntimeException carrying the cause.
			throw new RuntimeException(e);
		}
	}
	
	// Book and chapter are the 6th and 7th path segments; fall back to Mark 1
	private void parseChapterPath(BibleHandler handler, String chapterUrl)
	{
		String[] parts = chapterUrl.split("\\/");
		
		if (parts == null || parts.length == 0 || parts.length < 7)
		{
			handler.book = "Mark";
			handler.chapter = "1";
		}
		else
		{
			handler.book = parts[5];
			handler.chapter = parts[6];
		}
	}
}
