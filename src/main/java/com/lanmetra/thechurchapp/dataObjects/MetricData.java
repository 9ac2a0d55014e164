package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * One metric event sent to a metrics URL, e.g. type "notification_event", action "displayed".
 */
public class MetricData {
    @Expose public String type;
    @Expose public String subtype;
    @Expose public String action;
    @Expose public String id;

    public MetricData() {
    }
}
