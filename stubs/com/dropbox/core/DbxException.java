// Stand-in for the Dropbox SDK (see README): the checked error of every Dropbox call.
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }
}
