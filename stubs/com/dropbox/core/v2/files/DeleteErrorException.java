// Stand-in for the Dropbox SDK (see README): a delete of a path that is not there.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class DeleteErrorException extends DbxException {
    public DeleteErrorException(String message) {
        super(message);
    }
}
