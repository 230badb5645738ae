package com.evrenor.android.models;

import java.io.Serializable;

/**
 * Reply of the recognition API: the packaging's id, the scan session and its enrichment (null when
 * the packaging has none).
 */
public class ScanResult implements Serializable {
    public String id;
    public String sessionId;
    public Enrichment enrichment;

    public static class Enrichment implements Serializable {
        public String brandName;
        public String brandLogoUrl;
        public String productLabel;
        public boolean isPersonalisation;
    }
}
