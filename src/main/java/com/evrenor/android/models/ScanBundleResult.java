/*
 * Groups a scan with its recognition info and S3 content so they can travel as one Serializable
 * value.
 */
package com.evrenor.android.models;

import java.io.Serializable;

public class ScanBundleResult implements Serializable {
    public Scan scan;
    public OnprintScanInfo onprintScanInfo;
    public S3MetaData s3MetaData;
}
