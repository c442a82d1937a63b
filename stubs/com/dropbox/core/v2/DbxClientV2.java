// Stand-in for the Dropbox SDK (see README): a client whose Dropbox is a local folder, named by the
// system property dropbox.folder (default: dropbox under the temp folder).
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;

public class DbxClientV2 {
    private final File mRoot = new File(System.getProperty("dropbox.folder",
            new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));

    /**
     * Ignores the config and token; in the SDK every call sends the token, but here any token
     * works.
     */
    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        mRoot.mkdirs();
    }

    public DbxUserFilesRequests files() {
        return new DbxUserFilesRequests(mRoot);
    }

    public Users users() {
        return new Users();
    }

    public static class Users {
        /** The account's name comes from the system property dropbox.account, else the machine user's. */
        public FullAccount getCurrentAccount() throws DbxException {
            return new FullAccount(System.getProperty("dropbox.account", System.getProperty("user.name")));
        }
    }
}
