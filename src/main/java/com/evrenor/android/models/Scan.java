package com.evrenor.android.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A scan or an enrichment: stored by Cupboard in the local DB and sent as JSON to the app API.
 */
public class Scan implements Serializable {
    public Long _id;
    public String onPrintId;
    public String brandName;
    public String productLabel;
    public String thumbnailUrl;
    public String sessionId;
    public String receiverName;
    public String receiverEmail;
    public Date creationDate;
    public Date scanDate;
    public boolean isEnrichment;
    public boolean notify;
    public double latitude;
    public double longitude;
}
