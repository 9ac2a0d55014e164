/*
 * Parses structure XML into the ApplicationStructure passed as the handler, filling in the header
 * tint colour and the navigation item list. It uses android.sax: text listeners store child values
 * in instance fields, and end-element listeners on header, tab and tabs combine those values.
 * Because the values live in instance fields, a parser instance handles one document at a time.
 * The tab fields are reset after each tab, but the colour fields are not.
 */
package com.lanmetra.thechurchapp;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class XmlStructureParser implements ContentParser {

	// Placeholders for xml parsing
	private String blueValue, greenValue, redValue;
	/**
	 * Values for the tab being parsed, reset when each tab element ends.
	 */
	private String handlerName = null;
	private String itemName = null;
	private String iconName = null;
	private String linkUrl = null;
	/**
	 * Header tint as hex; when it is absent, the red, green and blue fields supply it.
	 */
	private String tintHex;

	@Override
	public void parse(String xmlString, BaseHandler handler) throws SAXException {
		// The handler must be an ApplicationStructure; any other type fails with a
		// ClassCastException.
		final ApplicationStructure structure = (ApplicationStructure) handler;

		// prepare collection for navigation items
		final List<NavigationItem> items = new ArrayList<>();

		RootElement root = new RootElement("structure");
		Element headerNode = root.getChild("header");
		// Because of requireChild, a document without tabs, or with tabs but no tab, fails with a
		// SAXException.
		Element tabsNode = root.requireChild("tabs");
		Element colorNode = headerNode.getChild("color");
		Element itemNode = tabsNode.requireChild("tab");

		// Init header
		headerNode.getChild("color").getChild("hex").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				tintHex = StringUtil.clean("Structure", body);
			}
		});

		// Color nodes
		colorNode.getChild("red").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				redValue = StringUtil.clean("Structure", body);
			}
		});
		colorNode.getChild("green").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				greenValue = StringUtil.clean("Structure", body);
			}
		});
		colorNode.getChild("blue").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				blueValue = StringUtil.clean("Structure", body);
			}
		});

		headerNode.setEndElementListener(new EndElementListener() {
			@Override public void end() {
				// Old Format
				if( structure.header == null ) {
					structure.header = new Header();

					// Format using rgb
					if( tintHex == null && redValue != null ) {
						// An explicit hex wins over RGB. For example, red 255, green 128 and blue
						// 0 become 1.0, about 0.502 and 0.0 before conversion to hex.
						tintHex = ColorUtil.rgbToHex(StringUtil.toInt("Structure", redValue) / 255.0, StringUtil.toInt("Structure", greenValue) / 255.0, StringUtil.toInt("Structure", blueValue) / 255.0);
					}

					// Assign tint color
					structure.header.tintColorHex = tintHex;
				}
			}
		});

		// Init navigation items
		itemNode.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				itemName = StringUtil.clean("Structure", body);
			}
		});
		itemNode.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				iconName = StringUtil.clean("Structure", body);
			}
		});

		itemNode.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				// The body is stored raw, not cleaned like the name and icon.
				handlerName = body;
			}
		});

		// Old format (fallback)
		itemNode.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				// handlerandroid always wins: it overwrites a value set from handler, and handler
				// is ignored once handlerandroid has been set.
				if( handlerName == null ) {
					handlerName = body;
				}
			}
		});

		itemNode.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				linkUrl = body;
			}
		});

		// Old format (fallback)
		itemNode.getChild("url").setEndTextElementListener(new EndTextElementListener() {
			@Override public void end(String body) {
				// linkandroid takes precedence over url in the same way.
				if( linkUrl == null ) {
					linkUrl = body;
				}
			}
		});

		itemNode.setEndElementListener(new EndElementListener() {
			@Override public void end() {
				// Build nav item from params
				if( handlerName != null && linkUrl != null ) {
					Uri uri = Uri.parse(linkUrl);
					NavigationHandler nav = NavigationHandler.CreateHandler(handlerName, uri);

					if( nav != null ) {
						NavigationItem item = new NavigationItem(nav);
						item.icon = iconName;
						item.setName(itemName);
						items.add(item);

						Log.i("Structure", "Nav item found: " + itemName);
					}
				}

				// Clear values
				handlerName = null;
				itemName = null;
				iconName = null;
				linkUrl = null;
			}
		});

		tabsNode.setEndElementListener(new EndElementListener() {
			@Override public void end() {
				// Items are assigned only when tabs closes, so a parse that fails earlier leaves
				// navigationItems unchanged.
				structure.navigationItems = items;
			}
		});

		// Parsing runs synchronously and fires the listeners above; malformed XML throws a
		// SAXException.
		Xml.parse(xmlString, root.getContentHandler());
	}
}
