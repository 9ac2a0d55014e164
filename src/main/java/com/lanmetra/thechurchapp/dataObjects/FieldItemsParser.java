/*
 * Turns an XML string into FieldItem objects, one for each field element anywhere in the document.
 * Each direct child of a field fills one property, chosen by the child's element name. A parse
 * failure is logged and gives an empty list instead of an exception.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;

import com.lanmetra.util.StringUtil;
import com.lanmetra.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FieldItemsParser {

	private static final String TAG = "FieldItemsParser";
	
	private static final String FIELD = "field";
	
	private static final String NAME = "name";
	private static final String LABEL = "label";
	private static final String VALUE = "value";
	private static final String HANDLER = "handler";
	private static final String LINK = "link";
	private static final String PARAM = "param";
	private static final String PARAMS = "params";
	private static final String OTHER_FIELDS = "otherfields";
	
	/**
	 * Returns a new list that is never null; a document with no field elements gives an empty
	 * list.
	 */
	public static List<FieldItem> parse(String xmlStr) {		
		
		List<FieldItem> fieldItems = new ArrayList<>();
		
		Document doc;
		try {
			doc = XmlUtils.parseDocument(xmlStr);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return fieldItems;
		}
		
		NodeList fieldNodes = doc.getElementsByTagName(FIELD);

		for (int i = 0; i < fieldNodes.getLength(); i++) {

			// Only direct children are examined, so tags nested deeper are ignored, except for the
			// children of params.
			NodeList nodes = fieldNodes.item(i).getChildNodes();
            FieldItem fieldItem = new FieldItem();

			for (int j = 0; j < nodes.getLength(); j++) {
				
				Node node = nodes.item(j);
				String nodeName = node.getNodeName();
				
				// Both name and label set the title; if both appear, the one later in document
				// order wins.
				if (NAME.equals(nodeName)
					|| LABEL.equals(nodeName)) 
				{
					fieldItem.title = StringUtil.clean(TAG, node.getTextContent());
				} else if (VALUE.equals(nodeName)) {
					
					fieldItem.subtitle = StringUtil.clean(TAG, node.getTextContent());
										
				} else if (HANDLER.equals(nodeName)) {
					fieldItem.handlerName = StringUtil.clean(TAG, node.getTextContent());
				} else if (LINK.equals(nodeName)) {
					fieldItem.uri = StringUtil.toUri(TAG, node.getTextContent());
				} else if (PARAM.equals(nodeName)) {
                    // A single param element is stored under the key "param" itself, so a later
                    // param element replaces an earlier one.
                    String param = node.getTextContent();
                    if (StringUtil.hasText(param)) {
                        fieldItem.params.put(PARAM, param);
                    }
                }

                // Each child of params becomes an entry keyed by its own element name; children
                // whose text fails StringUtil.hasText are skipped.
                if (PARAMS.equals(nodeName)) {
                    NodeList paramNodes = node.getChildNodes();
                    for (int n = 0; n < paramNodes.getLength(); n++) {
                        Node paramNode = paramNodes.item(n);
                        String paramValue = paramNode.getTextContent();

                        if (StringUtil.hasText(paramValue)) {
                            fieldItem.putParam(paramNode.getNodeName(), paramValue);
                        }
                    }
                }
			}

            // A field with neither a title nor a subtitle is dropped, even if it has a handler, a
            // link or params.
            if (fieldItem.title != null || fieldItem.subtitle != null) {
                fieldItems.add(fieldItem);
            }
        }

        return fieldItems;
	}
}
