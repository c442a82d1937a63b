// Stand-in for the Dropbox SDK (see README): the one write mode the app uses.
package com.dropbox.core.v2.files;

public enum WriteMode {
    OVERWRITE
}
