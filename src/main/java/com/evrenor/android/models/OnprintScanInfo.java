/*
 * Packs a recognised packaging's id, session and brand details into one Serializable object, built
 * either from a recognition reply or from separately known values.
 */
package com.evrenor.android.models;

import java.io.Serializable;

public class OnprintScanInfo implements Serializable {
    public String onprintId;
    public String sessionId;
    public String brandName;
    public String brandLogoUrl;
    public String productLabel;
    public boolean isPersonalisation;

    public OnprintScanInfo(ScanResult scanResult) {
        // A null enrichment means the packaging has none, so such a result is rejected before any
        // field is set.
        if (scanResult == null || scanResult.id == null || scanResult.enrichment == null) {
            throw new IllegalArgumentException("The scan result names no enrichment");
        }
        onprintId = scanResult.id;
        sessionId = scanResult.sessionId;
        brandName = scanResult.enrichment.brandName;
        brandLogoUrl = scanResult.enrichment.brandLogoUrl;
        productLabel = scanResult.enrichment.productLabel;
        isPersonalisation = scanResult.enrichment.isPersonalisation;
    }

    /**
     * In this form sessionId stays null and isPersonalisation stays false.
     */
    public OnprintScanInfo(String onprintId, String logoUrl, String brandName, String productRef) {
        this.onprintId = onprintId;
        this.brandLogoUrl = logoUrl;
        this.brandName = brandName;
        this.productLabel = productRef;
    }
}
