// Stand-in for the Dropbox SDK (see README): one entry of a listed folder.
package com.dropbox.core.v2.files;

public class Metadata {
    private final String mName;
    private final String mPathLower;

    Metadata(String name, String pathLower) {
        mName = name;
        mPathLower = pathLower;
    }

    public String getName() {
        return mName;
    }

    public String getPathLower() {
        return mPathLower;
    }
}
