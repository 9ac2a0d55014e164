/*
 * An insertion-ordered map from palette key to palette. getTemplateMapping links each key to an
 * earlier key whose palette has the same hash.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.support.v4.util.SparseArrayCompat;

import com.lanmetra.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColorPaletteMap extends LinkedHashMap<String, ColorPalette> {
    public ColorPaletteMap() {

    }

    public Map<String, String> getTemplateMapping() {
        //maps a color palette key to the "root" template key (this will just be the first one found)
        HashMap<String, String> output = new HashMap<String, String>();
        // Entries are indexed by hashCode alone, in insertion order, so the first key seen for a
        // given hash becomes the root.
        SparseArrayCompat<String> hashIndex = new SparseArrayCompat<String>();
        for (Map.Entry<String, ColorPalette> entry : this.entrySet()) {
            String key = entry.getKey();
            int hash = entry.getValue().hashCode();
            String mappedKey = hashIndex.get(hash);
            // Example: {a:P, b:P2, c:Q}, where P and P2 have equal hashes, gives {b→a}. Root keys
            // and unique palettes are not put in the output.
            if (StringUtil.isNotEmpty(mappedKey))
                output.put(key, mappedKey);
            else
                hashIndex.put(hash, key);
        }

        return output;
    }
}
