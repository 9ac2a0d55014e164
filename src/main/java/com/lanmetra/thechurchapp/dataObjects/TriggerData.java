package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.StringUtil;

import java.util.Date;

/**
 * A condition under which a handler is run later instead of now. The plain trigger is a time
 * trigger: it is due once its date has passed (no date means due at once). Subclasses are picked
 * by the "type" key (see TriggerDataTypeAdapter).
 */
public class TriggerData {
    private static final String TAG = "TriggerData";

    @Expose public String type;
    @Expose
    @SerializedName("id")
    public String identifier;
    /** ISO 8601 date at which the trigger becomes due. */
    @Expose public String date;

    public TriggerData() {
    }

    /**
     * Must not register TriggerDataTypeAdapter.FACTORY: the adapter uses this builder to read and
     * write the trigger itself.
     */
    public GsonBuilder createBaseGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    public boolean isDue() {
        Date dueDate = StringUtil.parseDate(TAG, date);
        return dueDate == null || !dueDate.after(new Date());
    }
}
