// Stand-in for the Dropbox SDK (see README): the client's settings, which the local folder needs none of.
package com.dropbox.core;

import com.dropbox.core.http.OkHttp3Requestor;

public class DbxRequestConfig {

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The requestor is ignored here, while the SDK's builder keeps it.
         */
        public Builder withHttpRequestor(OkHttp3Requestor requestor) {
            return this;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig();
        }
    }
}
