// Stand-in for the Dropbox SDK (see README): the entries of a listed folder.
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {
    /**
     * Holds only the entries; the SDK's result also carries a cursor and a hasMore flag.
     */
    private final List<Metadata> mEntries;

    ListFolderResult(List<Metadata> entries) {
        mEntries = entries;
    }

    public List<Metadata> getEntries() {
        return mEntries;
    }
}
