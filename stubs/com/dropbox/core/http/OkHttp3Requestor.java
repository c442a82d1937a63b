// Stand-in for the Dropbox SDK (see README): no HTTP is spoken, the client works on a local folder.
package com.dropbox.core.http;

public class OkHttp3Requestor {
    public OkHttp3Requestor(Object client) {
    }

    /**
     * Returns null here, while the SDK returns an OkHttpClient.
     */
    public static Object defaultOkHttpClient() {
        return null;
    }
}
