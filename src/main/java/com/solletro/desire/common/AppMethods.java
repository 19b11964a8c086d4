/*
 * Supplies the device push token that XMLParser adds to requests, and it is always the empty
 * string here.
 */
package com.solletro.desire.common;

import android.content.Context;

/**
 * Device helpers for the requests that XMLParser builds.
 */
public class AppMethods {

    /**
     * The push token that XMLParser sends as deviceToken. This build registers with no push
     * service, so there is none and the token is "".
     */
    public static String getRegistrationId(Context context) {
        return "";
    }
}
