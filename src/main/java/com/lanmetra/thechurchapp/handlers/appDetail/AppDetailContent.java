package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The directory entry of an app, as AppDetailParser reads it.
 */
public class AppDetailContent {
    public String title;
    public String image;
    public String appKey;
    public String description;
    public List<String> alternateRows = new ArrayList<String>();
    public List<FieldItem> otherFields;
}
