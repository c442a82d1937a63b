// Stand-in for the Dropbox SDK's sign-in (see README): a sign-in service is not rebuilt; starting it
// hands out a new token that the next getOAuth2Token() returns once.
package com.dropbox.core.android;

import android.content.Context;

import java.util.UUID;

public class Auth {
    private static String sToken;

    /**
     * Starts no activity, unlike the SDK, which opens its sign-in screen.
     */
    public static void startOAuth2Authentication(Context context, String appKey) {
        sToken = UUID.randomUUID().toString();
    }

    public static String getOAuth2Token() {
        String token = sToken;
        sToken = null;
        return token;
    }
}
