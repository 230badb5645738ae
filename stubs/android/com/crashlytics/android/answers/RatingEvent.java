/*
 * Stand-in for Fabric Answers' com.crashlytics.android.answers.RatingEvent: a rating event with
 * its content attributes.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike Answers' RatingEvent, there is no rating or content name.
 */
public class RatingEvent {

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public RatingEvent putContentType(String contentType) {
        attributes.put("contentType", contentType);
        return this;
    }

    public RatingEvent putContentId(String contentId) {
        attributes.put("contentId", contentId);
        return this;
    }

    @Override
    public String toString() {
        return "rating:" + attributes;
    }
}
