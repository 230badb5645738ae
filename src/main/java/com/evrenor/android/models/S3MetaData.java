/*
 * Holds a personalised packaging's text and media links. Only the identifier is set at
 * construction, and every other field starts null.
 */
package com.evrenor.android.models;

import java.io.Serializable;

/**
 * The content of a personalised packaging, stored as record.json beside its media on S3.
 */
public class S3MetaData implements Serializable {
    public String identifier;
    public String title;
    public String text;
    public String imageUrl;
    public String videoUrl;
    public String videoExt;
    public String audioUrl;
    public String audioExt;
    public String pdfUrl;
    public String pdfExt;
    public String vCardUrl;
    public String vCardExt;
    public String url;

    public S3MetaData(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        // The four extension fields (videoExt, audioExt, pdfExt, vCardExt) are left out of this
        // text.
        return "S3MetaData{identifier=" + identifier + ", title=" + title + ", text=" + text
                + ", imageUrl=" + imageUrl + ", videoUrl=" + videoUrl + ", audioUrl=" + audioUrl
                + ", pdfUrl=" + pdfUrl + ", vCardUrl=" + vCardUrl + ", url=" + url + "}";
    }
}
