/*
 * Fills an AppDetailHandler from XML rooted at "data", using Android SAX listeners that each store
 * one element's text on the handler or on its app content. Whitespace between tags is collapsed
 * first, the listeners are registered, and then the XML is parsed. Other fields are read from the
 * same collapsed XML only when parsing succeeds.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsParser;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;

public class AppDetailParser implements ContentParser
{
	@Override
	public void parse(String xml, BaseHandler handler)
	{

		// Strips whitespace-only gaps between tags, so "<a>\n  <b>" becomes "<a><b>"; text
		// containing other characters is kept.
		String collapsedXml = xml.replaceAll(">\\s*<", "><");

		// Any handler that is not an AppDetailHandler throws ClassCastException here, before any
		// parsing.
		final AppDetailHandler detailHandler = (AppDetailHandler) handler;

		RootElement root = new RootElement("data");
		Element header = root.getChild("header");
		// With requireChild, a document lacking content or content/alternativerows fails during
		// parsing and ends in the catch below.
		Element content = root.requireChild("content");
		Element alternaterows = content.requireChild("alternativerows");

		// Header
		Element iconprerendered = header.getChild("iconprerendered");

		iconprerendered.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				detailHandler.iconPreRendered = Boolean.parseBoolean(body);
			}
		});

		// Content
		Element title = content.getChild("title");
		title.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.title = body;
			}
		});

		Element image = content.getChild("image");
		image.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.image = body;
			}
		});

		Element appkey = content.getChild("appkey");
		appkey.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.appKey = body;
			}
		});

		Element description = content.getChild("description");
		description.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.description = body;
			}
		});

		// deal with alternate rows
		Element alternaterow = alternaterows.getChild("row");
		alternaterow.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
                // Each row element appends, so rows collect in document order.
                detailHandler.app.alternateRows.add(body);
			}
		});

		// Both description and summary write app.description, so whichever of the two closes later
		// in the document wins.
		Element summary = content.getChild("summary");
		summary.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				detailHandler.app.description = body;
			}
		});

		try {
			Xml.parse(collapsedXml, root.getContentHandler());
			Log.i("AppDetailParser", "Parsed");
		} catch (Exception e) {
			Log.e("AppDetailParser", e.toString());
			return;
		}

		detailHandler.app.otherFields = OtherFieldsParser.getOtherFields(collapsedXml);
	}
}
