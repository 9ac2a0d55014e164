package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A pending update of one favorite resource (e.g. when it was last opened). The id names the
 * favorite on the server and goes into the request URL, not the body.
 */
public class ResourceRequestData {
    @Expose
    @SerializedName(Constants.KEY_RESOURCE_ID)
    public String resourceId;
    @Expose public String type;
    @Expose
    @SerializedName(Constants.KEY_LAST_ACCESSED_AT)
    public String lastAccessedAt;
    public String id;

    public String toJson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
    }
}
